// Stand-in for Turbolinks Android (not served here): the frame a TurbolinksSession puts its
// WebView into.
package com.basecamp.turbolinks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TurbolinksView extends FrameLayout
{
	public TurbolinksView(Context context)
	{
		super(context);
	}

	public TurbolinksView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
