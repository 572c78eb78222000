// Stand-in for the Millennial Media SDK (not served here): records initialisation and consent.
package com.millennialmedia;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public final class MMSDK
{
	private static boolean initialized;
	private static boolean consentRequired;
	private static final Map<String, String> consentData = new HashMap<>();

	public static void initialize(Application application) throws MMException
	{
		if (application == null)
			throw new MMException("No application");
		initialized = true;
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	public static void setConsentRequired(boolean required)
	{
		consentRequired = required;
	}

	public static void setConsentData(String key, String value)
	{
		consentData.put(key, value);
	}
}
