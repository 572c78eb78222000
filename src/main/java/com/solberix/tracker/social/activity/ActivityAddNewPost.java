/*
 * Composes a community post. onCreate fills in the group name and the preset message. It also
 * shows the chart preview, but only when the intent asks for it and SocialUtility holds a cropped
 * bitmap. postClick sends the token, message, group and, if the preview is visible, that bitmap as
 * a PUT_IMAGE request to new_post.php through a NetworkRequest whose PostHandler calls back
 * processPostResponse. The pending request is kept in postRequest so onDestroy can cancel it.
 * processPostResponse clears it, re-enables the send button, and then either finishes with
 * RESULT_OK on status 200 or shows an error dialog.
 */
package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SocialUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a post to the chosen group ("selected_group"), starting from "post_message"; from the TTC chart
 * ("for_ttc") the chart image goes with it. RESULT_OK once the community has it.
 */
public class ActivityAddNewPost extends SuperActivity
{
	private SocialGroup group;
	private NetworkRequest postRequest;

	/**
	 * Holds the activity only weakly, so a reply that arrives after the screen is gone is dropped
	 * instead of keeping the screen alive; a cancelled request is ignored as well.
	 */
	private static class PostHandler extends Handler
	{
		private final WeakReference<ActivityAddNewPost> parentReference;

		PostHandler(ActivityAddNewPost parent)
		{
			parentReference = new WeakReference<ActivityAddNewPost>(parent);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ActivityAddNewPost parent = parentReference.get();

			if (parent != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED)
				parent.processPostResponse(String.valueOf(((Map<?, ?>) msg.obj).get("input_stream")));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_new_post);

		group = (SocialGroup) getIntent().getSerializableExtra("selected_group");
		String backTitle = getIntent().getStringExtra("back_button_title");

		if (backTitle != null)
			((Button) findViewById(R.id.button_add_new_post_back)).setText(backTitle);
		((TextView) findViewById(R.id.textview_add_new_post_group)).setText(group == null ? "" : group.getName());
		((EditText) findViewById(R.id.edittext_add_new_post_message)).setText(getIntent().getStringExtra("post_message"));

		ImageView chart = findViewById(R.id.imageview_add_new_post_chart);
		// The chart shows only when the flag is set and a cropped bitmap exists; otherwise it is
		// hidden, and that visibility later decides whether postClick attaches the image.
		if (getIntent().getBooleanExtra("for_ttc", false) && SocialUtility.croppedBitmap != null)
			chart.setImageBitmap(SocialUtility.croppedBitmap);
		else
			chart.setVisibility(View.GONE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the pending request on the way out keeps its reply from being processed for a
		// finished screen.
		if (postRequest != null)
			postRequest.cancel(true);
		super.onDestroy();
	}

	public void postClick(View v)
	{
		Map<String, String> params = new HashMap<String, String>();
		// With no user, an empty token is sent instead of a null value.
		params.put("authentication_token", UserAccountEngine.userInfo == null ? "" : UserAccountEngine.userInfo.getToken());
		params.put("message", ((EditText) findViewById(R.id.edittext_add_new_post_message)).getText().toString());
		if (group != null)
			params.put("group", group.getName());

		Map<String, Object> images = new HashMap<String, Object>();
		// The preview's visibility is the only switch for attaching the image, so a hidden chart
		// is never uploaded.
		if (findViewById(R.id.imageview_add_new_post_chart).getVisibility() == View.VISIBLE)
			images.put("image", SocialUtility.croppedBitmap);

		GeneralHttpClient client = new GeneralHttpClient(CommonUtils.getWebSocialUrlStringWithMethod("new_post.php"), null, "PUT_IMAGE", "newPost");
		client.setUserParams(params);
		client.setImageParams(images);
		// The send button stays disabled until processPostResponse runs, which prevents a second
		// post while the first is pending.
		v.setEnabled(false);
		postRequest = new NetworkRequest(new PostHandler(this));
		postRequest.execute(client);
	}

	private void processPostResponse(String body)
	{
		postRequest = null;
		findViewById(R.id.button_add_new_post_send).setEnabled(true);

		// Starts as the generic message; a server error_message replaces it, and a parse failure
		// keeps it.
		String error = getString(R.string.social_new_post_error);
		try
		{
			JSONObject response = new JSONObject(body).getJSONObject("response");
			// Only status 200 inside the "response" object counts as success; any other status, or
			// a missing one (optInt gives 0), falls through to the error dialog.
			if (response.optInt("status") == 200)
			{
				setResult(RESULT_OK);
				finish();
				return;
			}
			error = response.optString("error_message", error);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		getDialogNeutral(getString(R.string.error), error, getString(R.string.button_ok), null).show();
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_add_new_post_titlebar);
		setBackgroundById(R.id.button_add_new_post_back);
		setBackgroundById(R.id.button_add_new_post_send);
	}
}
