package com.solberix.tracker.social.activity;

/**
 * Answer of a SocialWebServiceManager request, called on the main thread.
 */
public interface SocialWebServiceManagerCallback
{
	void requestComplete(Object obj, String requestType);

	void requestFailed(Object obj, String requestType);
}
