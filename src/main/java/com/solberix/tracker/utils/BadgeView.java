/*
 * Draws a red circle with a white count in its top-left corner, sized from the text.
 * updateBadgeNumber stores the count and forces a redraw; a count of zero hides the badge.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

//Custom badge view for showing badge numbers
public class BadgeView extends View {
	
	//counting number
	private String badgeNumber;
	//drawing part
	private Paint paint;
	private Path badgeDrawingPath;
	private float centerX;
	private float centerY;
	private Rect textBounds;
	//constants
	private final int CIRCLE_FONT = 14;
	
	public BadgeView(Context context) {
		super(context);
		
		initialize();
	}
	
	public BadgeView (Context context,AttributeSet attrs) {
		super(context,attrs);
		
		initialize();
	}
	
	//create objects for drawing
	public void initialize() {
		paint = new Paint();
		badgeDrawingPath = new Path();
		badgeNumber = "";
		textBounds = new Rect(0, 0, 0, 0);
	}
	
	//update number
	public void updateBadgeNumber(int badgeNumber) {
		// Zero becomes the empty string that onDraw treats as hidden; negative counts are still
		// shown, for example "-3".
		if (badgeNumber == 0)
			this.badgeNumber = "";
		else
			this.badgeNumber = "" + badgeNumber;
		
		invalidate();
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
	
		if (badgeNumber.length() > 0) {
			
			//for font calculations
			float scaledPx = CIRCLE_FONT * CommonUtils.getDensity();
			paint.setTextSize(scaledPx);
			paint.getTextBounds(badgeNumber, 0, badgeNumber.length(), textBounds);
			int textHeight = textBounds.bottom - textBounds.top;
			float textWidth = paint.measureText(badgeNumber);
			
			//draw circle first
			float circleRadius = textHeight / 2 + 6 * CommonUtils.getDensity();
			centerX = centerY = circleRadius;
			
			paint.setStyle(Style.FILL);
			paint.setColor(Color.RED);
			paint.setStrokeWidth(5);
			paint.setShadowLayer(2+circleRadius,0,0,Color.WHITE);
			canvas.drawCircle(centerX, centerY, circleRadius, paint);
			
			//draw text centered on the circle
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2);
			paint.setFakeBoldText(true);
			float startX = centerX - textWidth / 2;
			float endX = centerX + textWidth / 2;
			// The text is laid along a horizontal path whose baseline is half the text height
			// below the center, so the number is centered both ways on the circle.
			float y = centerY + textHeight / 2;
			float endY = centerY + textHeight / 2;
			badgeDrawingPath.reset();
			badgeDrawingPath.moveTo(startX, y);
			badgeDrawingPath.lineTo(endX, endY);
			canvas.drawTextOnPath(badgeNumber, badgeDrawingPath, 0, 0, paint);
		}
		else
			canvas.drawColor(Color.TRANSPARENT);
	}

}
