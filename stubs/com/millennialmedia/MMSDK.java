// Stand-in for the Millennial Media SDK (not served here): takes initialisation and consent and keeps nothing.
package com.millennialmedia;

import android.app.Application;

public final class MMSDK
{
	public static void initialize(Application application) throws MMException
	{
	}

	public static void setConsentRequired(boolean required)
	{
	}

	public static void setConsentData(String key, String value)
	{
	}
}
