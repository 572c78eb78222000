// Stand-in for the AerServ SDK (not served here): takes the GDPR consent flag and keeps nothing.
package com.aerserv.sdk;

import android.content.Context;

public final class AerServSdk
{
	public static void setGdprConsentFlag(Context context, boolean consent)
	{
	}
}
