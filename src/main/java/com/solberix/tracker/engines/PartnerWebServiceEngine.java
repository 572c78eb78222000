package com.solberix.tracker.engines;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CommonUtils;

// The data-share and companion link, which runs over the account's Pusher connection.
public class PartnerWebServiceEngine
{
	private static final PartnerWebServiceEngine instance = new PartnerWebServiceEngine();

	public static PartnerWebServiceEngine getInstance()
	{
		return (instance);
	}

	public void processUserStateChange()
	{
		if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
			UserAccountEngine.connectToPusher();
		else
			UserAccountEngine.disConnectFromPusher();
	}

	/**
	 * Logs out of the account and back to the standard mode. A companion's copy of the partner's
	 * data goes with it; the screens then see an empty database.
	 */
	public void logoutCompanion()
	{
		if (ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.COMPANION_APP_MODE)
			ApplicationPeriodTrackerLite.getDatabaseUtilities().emptyUserData();

		UserAccountEngine.logoutFromAccount();
		ApplicationPeriodTrackerLite.setAppMode(ApplicationPeriodTrackerLite.STANDARD_APP_MODE);

		LocalBroadcastManager.getInstance(CommonUtils.getCommonContext()).sendBroadcast(new Intent("PTCompanionLoggedOut"));
	}
}
