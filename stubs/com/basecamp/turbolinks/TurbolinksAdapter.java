// Stand-in for Turbolinks Android (not served here): the callbacks a TurbolinksSession reports to.
package com.basecamp.turbolinks;

public interface TurbolinksAdapter
{
	void onPageFinished();

	void onReceivedError(int errorCode);

	void pageInvalidated();

	void requestFailedWithStatusCode(int statusCode);

	void visitCompleted();

	void visitProposedToLocationWithAction(String location, String action);
}
