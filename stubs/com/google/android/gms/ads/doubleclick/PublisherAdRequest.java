// Stand-in for the Google Mobile Ads SDK (not served here): an ad request; its network extras are not kept.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

public class PublisherAdRequest
{
	public static class Builder
	{
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras)
		{
			return this;
		}

		public PublisherAdRequest build()
		{
			return new PublisherAdRequest();
		}
	}
}
