// Stand-in for the InMobi mediation adapter (not served here): keeps the consent it is given.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public final class InMobiConsent
{
	private static JSONObject consent;

	public static void updateGDPRConsent(JSONObject consentObject)
	{
		consent = consentObject;
	}

	public static JSONObject getConsentObj()
	{
		return consent;
	}
}
