package com.solberix.tracker.social.activity;

import android.os.AsyncTask;

import com.solberix.tracker.utils.GeneralHttpClient;

import java.util.Map;

/**
 * Runs a GeneralHttpClient off the main thread and hands the body text to the callback: requestComplete
 * for status 200, requestFailed otherwise. A cancelled request calls back nothing.
 */
public class PerformNetworkRequest extends AsyncTask<GeneralHttpClient, Void, Map<String, Object>>
{
	private final SocialWebServiceManagerCallback callback;

	public PerformNetworkRequest(SocialWebServiceManagerCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Map<String, Object> doInBackground(GeneralHttpClient... clients)
	{
		return clients[0].execute();
	}

	@Override
	protected void onPostExecute(Map<String, Object> result)
	{
		String requestType = (String) result.get("request_name");
		if ((Integer) result.get("http_status") == 200)
		{
			callback.requestComplete(result.get("input_stream"), requestType);
		}
		else
		{
			callback.requestFailed(result.get("input_stream"), requestType);
		}
	}
}
