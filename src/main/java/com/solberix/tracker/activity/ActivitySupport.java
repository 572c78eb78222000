/*
 * Runs the support screen, whose buttons open the FAQ, the support web page, the store listing, a
 * share message, the blog and the about screen. The review, share, blog and about buttons first
 * log a named Firebase Analytics event. applySkin runs on every onResume to restyle the title bar
 * and back button.
 */
package com.solberix.tracker.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

public class ActivitySupport extends SuperActivity{
	
	private static final int REQ_CODE_TELL_A_FRIEND = 1333;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
    }

    public void emailClick(View v) {
        Intent i = new Intent(this, ActivityFAQ.class);
        i.putExtra("from_support", true);
        startActivity(i);
    }

    public void eulaClick(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.activity_support_webpage)));
        startActivity(i);
    }
    
    public void backClick(View v) {
        onBackPressed();
    }
    
    public void writeReviewClick(View v){
    	FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("view_settings_writereview", null);
    	try {
    		Intent intent;
    		// The market link targets the deluxe or the lite package to match the running build.
    		// If no app handles it, the ActivityNotFoundException is only printed and nothing
    		// opens.
    		if (ApplicationPeriodTrackerLite.isDeluxe()) {
	    		intent = new Intent(
	    					Intent.ACTION_VIEW,
	    					Uri.parse("market://details?id=com.solberix.tracker.deluxe")
	    				);
    		}
    		else {
    			intent = new Intent(
	    					Intent.ACTION_VIEW,
	    					Uri.parse("market://details?id=com.solberix.tracker.lite")
	    				);
    		}
    		startActivity(intent);
    	} catch (ActivityNotFoundException e) {
    		e.printStackTrace();
    	}
    }
    
    public void tellFriendClick(View v){
    	FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("view_settings_tellfriend", null);
    	
    	Intent email = new Intent(Intent.ACTION_SEND);
    	// The chooser offers apps that handle the message/rfc822 type. The body is the localized
    	// text followed by three store links, one per line.
    	email.setType("message/rfc822");
    	String periodTrackerLinks = "iOS: https://appstore.com/periodtrackerlite" + "\n" +
    								"Android: https://market.android.com/details?id=com.solberix.tracker.lite" + "\n" +
					    			"Amazon: https://store.example/period-tracker";
    	email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_tell_title));
        email.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\n%s", getString(R.string.support_tell_body), periodTrackerLinks));
        // Started for a result under REQ_CODE_TELL_A_FRIEND; the chooser is given an empty title.
        startActivityForResult(Intent.createChooser(email, ""), REQ_CODE_TELL_A_FRIEND);
    }
    
    public void blogClick(View v){
    	FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("view_settings_blog", null);
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/"));
    	startActivity(intent);
    }
    
    public void aboutClick(View v){
    	FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("view_settings_about", null);
    	Intent intent = new Intent(this, ActivityAbout.class);
    	startActivity(intent);
    }
    
    @Override
    protected void applySkin(){
    	// Reads the skin again on each resume, then restyles the title bar and back button.
    	skinName = ApplicationPeriodTrackerLite.getSkin();
    	setBackgroundById(R.id.layout_support_titlebar);
    	setBackgroundById(R.id.button_support_back);
    }
    
    @Override
	protected void onResume(){
    	super.onResume();
    	applySkin();
	}
    
    @Override
    public void onStart(){
    	super.onStart();
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    }
}
