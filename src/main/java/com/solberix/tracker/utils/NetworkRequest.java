package com.solberix.tracker.utils;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.Map;

/**
 * Runs a GeneralHttpClient off the main thread, then sends the handler (if any) a Message: what = the
 * HTTP status, obj = the client's result map; or what = REQUEST_CANCELLED once cancelled.
 */
public class NetworkRequest extends AsyncTask<GeneralHttpClient, Void, Map<String, Object>>
{
	private final Handler handler;

	public NetworkRequest(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	protected Map<String, Object> doInBackground(GeneralHttpClient... clients)
	{
		return clients[0].execute();
	}

	@Override
	protected void onPostExecute(Map<String, Object> result)
	{
		if (handler != null)
		{
			handler.sendMessage(handler.obtainMessage((Integer) result.get("http_status"), result));
		}
	}

	@Override
	protected void onCancelled(Map<String, Object> result)
	{
		if (handler != null)
		{
			handler.sendMessage(handler.obtainMessage(GeneralHttpClient.REQUEST_CANCELLED, result));
		}
	}
}
