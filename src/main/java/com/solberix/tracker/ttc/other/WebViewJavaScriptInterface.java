package com.solberix.tracker.ttc.other;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * The "Android" object of the chart page (assets/charts/chart.html). Chart events go to the
 * response handler as Message.obj maps; the share images of the TTC chart go out as local
 * broadcasts with the extra "response_data".
 */
public class WebViewJavaScriptInterface
{
	private final Context context;
	private Handler responseHandler;

	public WebViewJavaScriptInterface(Context context)
	{
		this.context = context;
	}

	public void setResponseHandler(Handler handler)
	{
		responseHandler = handler;
	}

	// type: chart_loaded, left_end_of_chart_reached or right_end_of_chart_reached
	@JavascriptInterface
	public void chartEvent(String type, String fromYyyymmdd, String toYyyymmdd)
	{
		if (responseHandler != null)
		{
			Map<String, String> responseData = new HashMap<>();
			responseData.put("type", type);
			responseData.put("from_yyyymmdd", fromYyyymmdd);
			responseData.put("to_yyyymmdd", toYyyymmdd);
			Message msg = responseHandler.obtainMessage();
			msg.obj = responseData;
			responseHandler.sendMessage(msg);
		}
	}

	@JavascriptInterface
	public void chartImageCount(String count)
	{
		broadcast("TTCChartImageCount", count);
	}

	// pngData: a data URL of one page of the chart
	@JavascriptInterface
	public void chartImageLoaded(String pngData)
	{
		broadcast("TTCChartImageLoaded", pngData);
	}

	private void broadcast(String action, String responseData)
	{
		Intent intent = new Intent(action);
		intent.putExtra("response_data", responseData);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
