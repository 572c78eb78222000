/*
 * Builds the FAQ request. The inner callback turns the raw reply into question/answer maps before
 * handing them to the caller's callback. The returned task can be collected with others and
 * cancelled together through cancelNetworkRequest.
 */
package com.solberix.tracker.social.activity;

import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the FAQ service.
 */
public class SocialWebServiceManager
{
	/**
	 * Calls back requestComplete with a list of maps holding "question" and "answer" (request type
	 * "getFAQInformation"), or requestFailed with the reply text.
	 */
	public static PerformNetworkRequest getFAQInformation(String lang, final SocialWebServiceManagerCallback callback)
	{
		PerformNetworkRequest request = new PerformNetworkRequest(new SocialWebServiceManagerCallback()
		{
			@Override
			public void requestComplete(Object obj, String requestType)
			{
				ArrayList<Map<String, String>> faqList = new ArrayList<Map<String, String>>();
				try
				{
					// A missing "faqs" array, or a missing question or answer key in any entry,
					// aborts the whole list; the caller then gets requestFailed with the original
					// reply instead of a partial list.
					JSONArray faqs = new JSONObject(obj.toString()).getJSONArray("faqs");
					for (int i = 0; i < faqs.length(); i++)
					{
						Map<String, String> faq = new HashMap<String, String>();
						faq.put("question", faqs.getJSONObject(i).getString("question"));
						faq.put("answer", faqs.getJSONObject(i).getString("answer"));
						faqList.add(faq);
					}
				}
				catch (JSONException e)
				{
					callback.requestFailed(obj, requestType);
					return;
				}
				callback.requestComplete(faqList, requestType);
			}

			@Override
			public void requestFailed(Object obj, String requestType)
			{
				callback.requestFailed(obj, requestType);
			}
		});
		// The request starts before the task is returned, so callers keep the task only to be able
		// to cancel it.
		request.execute(new GeneralHttpClient(CommonUtils.getFAQServer() + "questions.json?lang=" + lang, null, "GET", "getFAQInformation"));
		return request;
	}

	public static void cancelNetworkRequest(ArrayList<PerformNetworkRequest> requests)
	{
		for (PerformNetworkRequest request : requests)
		{
			// Null entries are skipped, so a slot for a request that was never started can stay in
			// the list.
			if (request != null)
			{
				request.cancel(true);
			}
		}
	}
}
