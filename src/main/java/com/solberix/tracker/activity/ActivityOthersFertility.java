/*
 * Edits one day's fertility observations: an ovulation switch, a cervical mucus choice from five
 * options, and three single-choice rows for cervical position, texture and opening. The
 * FertilityData passed in under "fertility_data" is restored into the views in onCreate, or a new
 * one is made when none came in. The public click methods change the selection. Position, texture,
 * opening and the switch are written into fertilityData at once, while the mucus choice stays in a
 * field until onBackPressed copies it in and returns the object as the activity result. New
 * selections are also logged as Firebase Analytics events.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.FertilityData;

public class ActivityOthersFertility extends SuperActivity {
	
	private FertilityData fertilityData;
	/**
	 * Selected mucus option, 1 to 5, or 0 for none; kept apart from fertilityData until
	 * onBackPressed.
	 */
	private int cervicalMucusSelectedValue;
	/**
	 * In each row's three flags, true means tapping that option will select it; selecting an
	 * option sets its flag false, and every tap in that row sets the row's other two flags back to
	 * true.
	 */
	private boolean isP1 = true;
	private boolean isP2 = true;
	private boolean isP3 = true;
	private boolean isT1 = true;
	private boolean isT2 = true;
	private boolean isT3 = true;
	private boolean is1 = true;
	private boolean is2 = true;
	private boolean is3 = true;
	private FirebaseAnalytics firebaseAnalyticsInstance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_others_fertility);
		
		firebaseAnalyticsInstance = FirebaseAnalytics.getInstance(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fertilityData = (FertilityData) extras.getSerializable("fertility_data");
		}
		
		// A throwaway view whose string tag replays a saved choice through the same click
		// handlers, so the row backgrounds and toggle flags match the stored values; each replay
		// also logs the add_cervicalobservations event.
		View v = new View(this);
		
		if(fertilityData != null) {
			((Switch)findViewById(R.id.toggle_ovulated_today)).setChecked(fertilityData.isOvulatedToday());
			// Cervical mucus
			cervicalMucusSelectedValue = fertilityData.getCervicalMucus();
			// 0 means no mucus was recorded, so there is no check image to show.
			if(cervicalMucusSelectedValue != 0) {
				updateCervicalMucusRows(true, cervicalMucusSelectedValue);
			}
			
			if(fertilityData.getCervicalPosition() != 0) {
				v.setTag(""+fertilityData.getCervicalPosition());
				onClickPosition(v);
			}
			if(fertilityData.getCervicalTexture() != 0) {
				v.setTag(""+fertilityData.getCervicalTexture());
				onClickTexture(v);
			}
			if(fertilityData.getCervicalOpening() != 0) {
				v.setTag(""+fertilityData.getCervicalOpening());
				onClickOpening(v);
			}
		} else {
			fertilityData = new FertilityData();
		}
		
		((Switch)findViewById(R.id.toggle_ovulated_today)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The listener is attached only after the saved state was restored above, so
				// restoring does not trigger it; an event is logged only when switched on, but
				// both directions update the data.
				if(isChecked) {
					logFirebaseAnalyticsEvent("add_ovulated", null);
				}
				fertilityData.setOvulatedToday(isChecked);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_about_titlebar);
		setBackgroundById(R.id.button_about_back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the current skin setting is read again each time the screen
		// comes back.
		applySkin();
	}

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
	
	@Override
	public void onBackPressed() {
		// Mucus is the only value not written during taps, so it must be copied in here before the
		// object is returned; the launching intent is reused to carry the result.
		fertilityData.setCervicalMucus(cervicalMucusSelectedValue);
		Intent intent = this.getIntent();
		intent.putExtra("fertility_data", fertilityData);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}
	
	public void backClick(View v) {
		onBackPressed();
	}
	
	public void onClickLayout(View v) {
		int select = 0;
		
		try{
			// A tag that is not a number leaves select at 0, and either branch below then ends
			// with no option selected.
			select = Integer.parseInt(v.getTag().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// Hide the current check mark first; e.g. with 2 selected, tapping 4 hides 2 and shows 4,
		// while tapping 2 again hides it and leaves 0.
		updateCervicalMucusRows(false, cervicalMucusSelectedValue);
		
		// Selecting the already selected option clears it.
		if(select != cervicalMucusSelectedValue) {
			cervicalMucusSelectedValue = select;
			updateCervicalMucusRows(true, select);
			logFirebaseAnalyticsEvent("add_cervicalmucus", null);
		} else {
			cervicalMucusSelectedValue = 0;
		}
	}
	
	private void updateCervicalMucusRows(boolean shouldCheck, int cmValue) {
		int imageId = 0;
		// Maps options 1 to 5 to their check images; any other value, including 0, matches none
		// and the method does nothing.
		switch (cmValue) {
		case 1:
			imageId = R.id.image_dry;
			break;
		case 2:
			imageId = R.id.image_sticky;
			break;
		case 3:
			imageId = R.id.image_creamy;
			break;
		case 4:
			imageId = R.id.image_watery;
			break;
		case 5:
			imageId = R.id.image_egg;
			break;

		default:
			break;
		}
		
		if (imageId != 0) {
			View imageView = findViewById(imageId);
			if (shouldCheck) {
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Toggles the cervical position from the view's string tag 1 to 3. Traced: with nothing
	 * chosen, tag 2 finds isP2 true, sets drawable position2 and value 2, then flips isP2 to
	 * false; tag 2 again first clears to position0 and 0 because a flag is false, skips the
	 * select, and flips isP2 back to true; tag 3 instead clears, selects 3 and resets isP2.
	 */
	public void onClickPosition(View v) {
		boolean hasAddedPosition = false;
		int tag = 0;
		LinearLayout layPosition = (LinearLayout)findViewById(R.id.layout_positions);
		
		try{
			// The cast needs a String tag, as onCreate supplies; an unparsable tag stays 0 and
			// matches no case.
			tag = Integer.parseInt((String) v.getTag());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// Any false flag means an option is selected, so it is cleared before the switch decides
		// whether to select the tapped option.
		if(!isP1 || !isP2 || !isP3){
			layPosition.setBackgroundResource(R.drawable.position0);
			fertilityData.setCervicalPosition(0);
		}
		switch(tag){
			case 1:
				if(isP1){
					layPosition.setBackgroundResource(R.drawable.position1);
					fertilityData.setCervicalPosition(1);
					hasAddedPosition = true;
				}
				isP1 = !isP1;
				isP2 = true;
				isP3 = true;
				break;
			case 2:
				if(isP2){
					layPosition.setBackgroundResource(R.drawable.position2);
					fertilityData.setCervicalPosition(2);
					hasAddedPosition = true;
				}
				isP2 = !isP2;
				isP1 = true;
				isP3 = true;
				break;
			case 3:
				if(isP3){
					layPosition.setBackgroundResource(R.drawable.position3);
					fertilityData.setCervicalPosition(3);
					hasAddedPosition = true;
				}
				isP3 = !isP3;
				isP1 = true;
				isP2 = true;
				break;
		}
		
		// Only a new selection logs, not a deselection.
		if(hasAddedPosition){
			logFirebaseAnalyticsEvent("add_cervicalobservations", null);
		}
	}
	
	/**
	 * Same toggle scheme as onClickPosition, applied to cervical texture with the isT flags and
	 * texture drawables.
	 */
	public void onClickTexture(View v) {
		boolean hasAddedTexture = false;
		int tag = 0;
		LinearLayout layTexture = (LinearLayout)findViewById(R.id.layout_texture);
		
		try{
			tag = Integer.parseInt((String) v.getTag());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		if(!isT1 || !isT2 || !isT3){
			layTexture.setBackgroundResource(R.drawable.texture0);
			fertilityData.setCervicalTexture(0);
		}
		switch(tag){
			case 1:
				if(isT1){
					layTexture.setBackgroundResource(R.drawable.texture1);
					fertilityData.setCervicalTexture(1);
					hasAddedTexture = true;
				}
				isT1 = !isT1;
				isT2 = true;
				isT3 = true;
				break;
			case 2:
				if(isT2){
					layTexture.setBackgroundResource(R.drawable.texture2);
					fertilityData.setCervicalTexture(2);
					hasAddedTexture = true;
				}
				isT2 = !isT2;
				isT1 = true;
				isT3 = true;
				break;
			case 3:
				if(isT3){
					layTexture.setBackgroundResource(R.drawable.texture3);
					fertilityData.setCervicalTexture(3);
					hasAddedTexture = true;
				}
				isT3 = !isT3;
				isT1 = true;
				isT2 = true;
				break;
		}
		
		if(hasAddedTexture){
			logFirebaseAnalyticsEvent("add_cervicalobservations", null);
		}
	}
	
	/**
	 * Same toggle scheme as onClickPosition, for cervical opening with the is1 to is3 flags and
	 * opening drawables.
	 */
	public void onClickOpening(View v) {
		boolean hasAddedOpening = false;
		int tag = 0;
		LinearLayout layOpening = (LinearLayout)findViewById(R.id.layout_opening);
		
		try{
			tag = Integer.parseInt((String) v.getTag());
		}catch (NumberFormatException e){
			e.printStackTrace();
		}
		
		if(!is1 || !is2 || !is3){
			layOpening.setBackgroundResource(R.drawable.opening0);
			fertilityData.setCervicalOpening(0);
		}
		switch(tag){
			case 1:
				if(is1){
					layOpening.setBackgroundResource(R.drawable.opening1);
					fertilityData.setCervicalOpening(1);
					hasAddedOpening = true;
				}
				is1 = !is1;
				is2 = true;
				is3 = true;
				break;
			case 2:
				if(is2){
					layOpening.setBackgroundResource(R.drawable.opening2);
					fertilityData.setCervicalOpening(2);
					hasAddedOpening = true;
				}
				is2 = !is2;
				is1 = true;
				is3 = true;
				break;
			case 3:
				if(is3){
					layOpening.setBackgroundResource(R.drawable.opening3);
					fertilityData.setCervicalOpening(3);
					hasAddedOpening = true;
				}
				is3 = !is3;
				is1 = true;
				is2 = true;
				break;
		}
		
		if(hasAddedOpening){
			logFirebaseAnalyticsEvent("add_cervicalobservations", null);
		}
	}
	
	/**
	 * Relies on firebaseAnalyticsInstance from onCreate; all callers here pass no event
	 * parameters.
	 */
	public void logFirebaseAnalyticsEvent(String eventName, Bundle eventBundle) {
		firebaseAnalyticsInstance.logEvent(eventName, eventBundle);
	}
}
