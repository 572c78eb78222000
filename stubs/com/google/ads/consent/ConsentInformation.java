// Stand-in for the Google consent SDK (not served here): consent is unknown and the user is not
// in the EEA.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation
{
	private static final ConsentInformation instance = new ConsentInformation();
	private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

	public static ConsentInformation getInstance(Context context)
	{
		return instance;
	}

	public ConsentStatus getConsentStatus()
	{
		return consentStatus;
	}

	public void setConsentStatus(ConsentStatus consentStatus)
	{
		this.consentStatus = consentStatus;
	}

	public boolean isRequestLocationInEeaOrUnknown()
	{
		return false;
	}
}
