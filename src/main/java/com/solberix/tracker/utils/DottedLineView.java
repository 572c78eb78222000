package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

// A horizontal dashed line across the view, drawn at its top in half the view's height.
public class DottedLineView extends View
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DottedLineView(Context context)
	{
		super(context);
	}

	// dashLength is in dp; height is the view height in pixels.
	public void setAttributes(int color, int dashLength, int height)
	{
		float dash = dashLength * CommonUtils.getDensity();

		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(height / 2f);
		paint.setPathEffect(new DashPathEffect(new float[] { dash, dash / 2 }, 0));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float y = paint.getStrokeWidth() / 2;
		canvas.drawLine(0, y, getWidth(), y, paint);
	}
}
