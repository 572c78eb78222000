package com.solberix.tracker.social.activity;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge a social page calls as NativeAppInterface.postMessage(json). Calls arrive on the WebView's bridge
 * thread, so each message is handed to the handler as a JSONObject in Message.obj.
 */
public class NativeAppInterface
{
	private Handler responseHandler;

	public void setResponseHandler(Handler handler)
	{
		responseHandler = handler;
	}

	@JavascriptInterface
	public void postMessage(String message)
	{
		Handler handler = responseHandler;

		try
		{
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(0, new JSONObject(message)));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void destroy()
	{
		responseHandler = null;
	}
}
