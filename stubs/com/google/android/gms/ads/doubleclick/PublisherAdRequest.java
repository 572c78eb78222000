// Stand-in for the Google Mobile Ads SDK (not served here): an ad request with its network extras.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class PublisherAdRequest
{
	private final Map<Class<?>, Bundle> networkExtras;

	private PublisherAdRequest(Map<Class<?>, Bundle> networkExtras)
	{
		this.networkExtras = networkExtras;
	}

	public Bundle getNetworkExtrasBundle(Class<?> adapterClass)
	{
		return networkExtras.get(adapterClass);
	}

	public static class Builder
	{
		private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras)
		{
			networkExtras.put(adapterClass, extras);
			return this;
		}

		public PublisherAdRequest build()
		{
			return new PublisherAdRequest(new HashMap<>(networkExtras));
		}
	}
}
