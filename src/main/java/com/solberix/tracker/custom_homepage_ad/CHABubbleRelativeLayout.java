package com.solberix.tracker.custom_homepage_ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

/**
 * Callout bubble: a rounded rectangle with a small arrow on its top edge near the right, wrapping
 * a TextView inflated from a layout. All sizes are dp scaled by density; at density 2 the arrow is
 * 18px, the radius 20px and the text margin 10px.
 */
public class CHABubbleRelativeLayout extends RelativeLayout
{
	private final float ARROW_HEIGHT;      // these values are set according to pixel density.
	private final float ARROW_WIDTH;
	private float arcRadius;
	private final float LINE_AFTER_ARROW_WIDTH;
	private final int TEXTVIEW_MARGIN;		// margin of messageTextView from the bubble edges, 5dp.
	private final float BUBBLE_XORIGIN = 0;		// The starting X point for bubble. Change this if you want the bubble to start from something
												// other than X=0
	private final int leftLayoutMargin, rightLayoutMargin;		// Being margin of layout from left/right screen edge.
	
	private float viewWidth, viewHeight;				// Complete width and height of this view.
	private float bubbleYOrigin;						// Y=0 for the bubble, below the arrow.
	
	private RectF arcTopLeft, arcBottomLeft, arcTopRight, arcBottomRight;
	private Path fillPath;			// path through which the filling color will be achieved.
	
	// Coordinates of the bubble
	private float bubbleFirstTopLineStartX, bubbleFirstTopLineStopX, bubbleTopLineY;
	private float bubbleSecondTopLineStartX, bubbleSecondTopLineStopX;
	private float bubbleBottomLineStopX, bubbleBottomLineY;
	private float arcLeftStartX, arcLeftStopX, arcLeftStopY;		// The arrow point
	private float arcRightStopX, arcRightStopY;
	
	private TextView messageTextView;
	
	private Paint paint;

	private int messageTextViewWidth;
	private int messageTextViewHeight;
	
	private int backgroundColor;
	
	LayoutInflater inflater;
	
	public CHABubbleRelativeLayout(Context context)
	{
		super(context);
		
		ARROW_HEIGHT = 9 * CommonUtils.getDensity();
		ARROW_WIDTH = 9 * CommonUtils.getDensity();
		
		arcRadius = 10 * CommonUtils.getDensity();
		
		LINE_AFTER_ARROW_WIDTH = 3 * CommonUtils.getDensity();

		TEXTVIEW_MARGIN = (int)(5 * CommonUtils.getDensity());

		leftLayoutMargin = (int)(7 * CommonUtils.getDensity());
		rightLayoutMargin = (int)(7 * CommonUtils.getDensity());
		
		inflater = LayoutInflater.from(context);
		init();
	}
	
	public CHABubbleRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		ARROW_HEIGHT = 9 * CommonUtils.getDensity();
		ARROW_WIDTH = 9 * CommonUtils.getDensity();
		
		arcRadius = 10 * CommonUtils.getDensity();
		
		LINE_AFTER_ARROW_WIDTH = 3 * CommonUtils.getDensity();
		
		TEXTVIEW_MARGIN = (int)(5 * CommonUtils.getDensity());
		
		leftLayoutMargin = (int)(7 * CommonUtils.getDensity());
		rightLayoutMargin = (int)(7 * CommonUtils.getDensity());

		inflater = LayoutInflater.from(context);
		init();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The text sits below the arrow, inset by the margin. At density 2 its top is 10 + 18 =
		// 28.
		if(changed)		// Acquire the dimensions of messageTextView and set the margin accordingly from the edges.
		{
			// Re-layout the textview
			messageTextView.layout(TEXTVIEW_MARGIN, (int)(TEXTVIEW_MARGIN+ARROW_HEIGHT), messageTextViewWidth+TEXTVIEW_MARGIN, messageTextViewHeight+(int)(TEXTVIEW_MARGIN+ARROW_HEIGHT));
		}
	}
	
	/**
	 * textColor must be a string Color.parseColor accepts, or it throws. The width is the measured
	 * text plus 5dp, capped to fit between the side margins. On a 1080px screen at density 2,
	 * maxWidth = 1080 - 14 - 14 = 1052; anything wider becomes 1052 - 20 = 1032.
	 */
	public void setMessageTextViewParameters(String messageString, String textColor, float textSize)		// Call this method BEFORE calling generateCoordinates()
	{
		messageTextView.setText(messageString);
		messageTextView.setTextColor(Color.parseColor(textColor));
		messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		messageTextView.setBackgroundColor(Color.TRANSPARENT);
		messageTextView.invalidate();
		
		Rect bounds = new Rect();
		paint.setTextSize(messageTextView.getTextSize());
		paint.getTextBounds(messageString, 0, messageString.length(), bounds);
		int textWidth = bounds.width();
		textWidth += CommonUtils.convertToPixels(5);
		
		int maxWidth = CommonUtils.getDeviceWidth()-leftLayoutMargin-rightLayoutMargin;
		
		if(textWidth > maxWidth)
			textWidth = maxWidth-(TEXTVIEW_MARGIN*2);
		messageTextView.setWidth(textWidth);
	}
	public void setBackgroundParameters(float cornerRadius, String bgColorString)
	{
		backgroundColor = Color.parseColor(bgColorString);
		// cornerRadius is given in dp.
		arcRadius = CommonUtils.getDensity() * cornerRadius;
	}
	/**
	 * Order matters: the text width must be set before measuring, and the dimensions measured
	 * before the coordinates are built. Until this runs, viewWidth and viewHeight are 0.
	 */
	public void setParameters(String messageString, String textColor, float textSize, float cornerRadius, String bgColorString)
	{
		setMessageTextViewParameters(messageString, textColor, textSize);
		
		setBackgroundParameters(cornerRadius, bgColorString);
		
		computeViewDimensions();
		generateCoordinates();
		invalidate();
	}
	
	public void init()     // only initialization of class will be done here.
	{
		backgroundColor = 0xFFCCCCCC;
		
		paint = new Paint();
		fillPath = new Path();
		
		arcTopLeft = new RectF();
		arcBottomLeft = new RectF();
		arcTopRight = new RectF();
		arcBottomRight = new RectF();
		
		// ViewGroups skip onDraw by default; without this the bubble would never be painted.
		setWillNotDraw(false);
		// With attachToRoot true the returned view is this layout, so the lookup searches the
		// inflated children.
		View bubbleView = inflater.inflate(R.layout.layout_cha_bubble_view, this, true);
		
		messageTextView = (TextView)bubbleView.findViewById(R.id.textview_cha_message);
	}
	/**
	 * arcRadius and backgroundColor are kept. paint.reset clears the style and colour, but onDraw
	 * sets both again.
	 */
	public void resetDrawingParams()      // Resets the drawing elements and the dimensions to 0.
	{
		arcTopLeft.setEmpty();
		arcBottomLeft.setEmpty();
		arcTopRight.setEmpty();
		arcBottomRight.setEmpty();
		fillPath.reset();
		paint.reset();
		
		viewWidth = 0;
		viewHeight = 0;
		messageTextViewWidth = 0;
		messageTextViewHeight = 0;
	}
	
	private void computeViewDimensions()       // height of "messageTextView" and "viewHeight/viewWidth" are being computed here.
	{
		// Measure the dimensions of messageTextView
		messageTextView.measure(0, 0);
		// A zero measure spec is UNSPECIFIED, so the TextView reports its natural size within the
		// width set earlier.
		messageTextViewHeight = messageTextView.getMeasuredHeight();
		messageTextViewWidth = messageTextView.getMeasuredWidth();
		
		// For text 200x40 at density 2: height = 40 + 18 + 20 = 78, width = 200 + 20 = 220.
		viewHeight = messageTextViewHeight +  ARROW_HEIGHT + (TEXTVIEW_MARGIN * 2);
		viewWidth = messageTextViewWidth + (TEXTVIEW_MARGIN * 2);
	}
	private void generateCoordinates()		// all the coordinates for the bubble/callout will be generated here.
	{
		// The bubble body starts under the arrow; the arrow tip is at y = 0.
		bubbleYOrigin = ARROW_HEIGHT;
		
		arcTopLeft.set(BUBBLE_XORIGIN, bubbleYOrigin, BUBBLE_XORIGIN+(arcRadius*2), bubbleYOrigin+(arcRadius*2));
		arcBottomLeft.set(BUBBLE_XORIGIN, viewHeight-(arcRadius*2), BUBBLE_XORIGIN+(arcRadius*2), viewHeight);
		arcTopRight.set(viewWidth-(arcRadius*2), bubbleYOrigin, viewWidth, bubbleYOrigin+(arcRadius*2));
		arcBottomRight.set(viewWidth-(arcRadius*2), viewHeight-(arcRadius*2), viewWidth, viewHeight);
		
		bubbleFirstTopLineStartX = BUBBLE_XORIGIN+arcRadius;
		// From the right edge, the arrow is preceded by the corner radius and a 3dp line. With
		// width 220 at density 2: 220 - 6 - 18 - 20 = 176, tip at 185, arrow ends at 194, line to
		// 200. That is exactly where the top-right arc (left edge 180) begins its 270° point.
		bubbleFirstTopLineStopX = viewWidth-LINE_AFTER_ARROW_WIDTH-ARROW_WIDTH-arcRadius;
		bubbleTopLineY = bubbleYOrigin;
		bubbleSecondTopLineStartX = bubbleFirstTopLineStopX+ARROW_WIDTH;
		bubbleSecondTopLineStopX = bubbleSecondTopLineStartX+LINE_AFTER_ARROW_WIDTH;
		bubbleBottomLineStopX = viewWidth-arcRadius;
		bubbleBottomLineY = viewHeight;
		
		arcLeftStartX = bubbleFirstTopLineStopX;
		arcLeftStopX = bubbleFirstTopLineStopX+(ARROW_WIDTH/2);
		arcLeftStopY = 0;
		arcRightStopX = arcLeftStartX+ARROW_WIDTH;
		arcRightStopY = bubbleTopLineY;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{	
		int desiredWidth = (int)viewWidth;
		int desiredHeight = (int)viewHeight; // viewHeight already holds the arrow
		
		setMeasuredDimension(desiredWidth, desiredHeight);
	}
    @Override
    protected void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
    	
    	paint.setStyle(Style.FILL_AND_STROKE);
    	
    	// FILL the CALLOUT.

    	paint.setColor(backgroundColor);
    	paint.setStrokeWidth(1);

    	// Traced clockwise: the top line, up to the arrow tip and down, a short line, then one 90°
    	// arc per corner joined by the straight sides.
    	fillPath.reset();
    	fillPath.moveTo(bubbleFirstTopLineStartX, bubbleTopLineY);
    	fillPath.lineTo(bubbleFirstTopLineStopX, bubbleTopLineY);
     	fillPath.lineTo(arcLeftStopX, arcLeftStopY);
    	fillPath.lineTo(arcRightStopX, arcRightStopY);
    	fillPath.lineTo(bubbleSecondTopLineStopX, bubbleTopLineY);
    	fillPath.arcTo(arcTopRight, 270.0f, 90.0f);
    	fillPath.lineTo(viewWidth, viewHeight-arcRadius);
    	fillPath.arcTo(arcBottomRight, 0.0f, 90.0f);
    	fillPath.lineTo(bubbleBottomLineStopX, bubbleBottomLineY);
    	fillPath.arcTo(arcBottomLeft, 90.0f, 90.0f);
    	// Up the left edge to where the top-left arc starts.
    	fillPath.lineTo(0, bubbleTopLineY+arcRadius);
    	fillPath.arcTo(arcTopLeft, 180.0f, 90.0f);
    	fillPath.close();
    	fillPath.setFillType(FillType.EVEN_ODD);
    	canvas.drawPath(fillPath, paint);
    }
}
