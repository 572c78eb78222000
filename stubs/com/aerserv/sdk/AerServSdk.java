// Stand-in for the AerServ SDK (not served here): keeps the GDPR consent flag.
package com.aerserv.sdk;

import android.content.Context;

public final class AerServSdk
{
	private static boolean gdprConsent;

	public static void setGdprConsentFlag(Context context, boolean consent)
	{
		gdprConsent = consent;
	}
}
