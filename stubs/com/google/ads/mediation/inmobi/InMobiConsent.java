// Stand-in for the InMobi mediation adapter (not served here): takes the consent and keeps nothing.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public final class InMobiConsent
{
	public static void updateGDPRConsent(JSONObject consentObject)
	{
	}
}
