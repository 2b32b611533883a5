/*
 * Provides a touch-driven virtual stick drawn as a rounded square with a knob and a red dot.
 * Measuring sizes the pad from the smaller dimension and sizeFactor, then places it near the left
 * edge, or near the right edge when the tag is "R". A press in the allowed area moves the pad
 * centre to the touch point, so movement starts from zero. Each move clamps the knob offset to
 * ±radius and reports offset/radius to the listeners, and release or cancel resets the stick and
 * calls onReset. Nothing is drawn until setDraw(true) or setSizeFactor is called.
 */
package com.aldero.tellofpv.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

// on-screen joystick
// reports movement as X and Y values, both in range from -1 to +1
public class JoystickView extends View {
	private Paint borderPaint, knobPaint, alertPaint;

	private int knobRadius;
	private int dotRadius;
	private int radius;
	private int centerX;
	private int centerY;
	private float stickOffsetX;
	private float stickOffsetY;
	private boolean pressed = false;
	private int measuredSize;
    private boolean rightSide = false;
	/**
	 * Pad size as a percentage of the smaller measured dimension.
	 */
	private int sizeFactor = 30;
    /**
     * Converts dot values to pixels; set in updateSize.
     */
    private float scale;
    private float dotX;
    private float dotY;
    /**
     * Distance from the resting centre to the touch-down point; subtracted everywhere to draw the
     * pad where the finger landed.
     */
    private float grabOffsetX;
    private float grabOffsetY;
    private float valueX;
    private float valueY;
    /**
     * Loops over listeners run on a snapshot, so adding a listener during a callback or from
     * another thread does not break the loop.
     */
    private Set<JoystickListener> listeners = new CopyOnWriteArraySet<JoystickListener>();
	private boolean drawEnabled;

	public interface JoystickListener {
		void onReset(JoystickView which);
		void onMove(JoystickView which, float x, float y);
	}

	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private void initPaints() {
		setFocusable(true);

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setColor(Color.GRAY);
        borderPaint.setAlpha(0x99);
		borderPaint.setStrokeWidth(6.0f);
		borderPaint.setStyle(Paint.Style.STROKE);

		knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		knobPaint.setColor(Color.DKGRAY);
        knobPaint.setAlpha(0x99);
		knobPaint.setStrokeWidth(1.0f);
		knobPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        alertPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        alertPaint.setColor(Color.RED);
        alertPaint.setAlpha(0x59);
        alertPaint.setStrokeWidth(1.0f);
        alertPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	private void updateSize() {
		// With measuredSize 1000 and sizeFactor 30: padSize 300, knobRadius min(45, 50) = 45,
		// dotRadius 15, radius 150; the pad never drops below 100.
		int padSize = Math.max(measuredSize * sizeFactor / 100, 100);
		knobRadius = Math.min((int)(padSize*0.15),  50);
		dotRadius = knobRadius/3;
		radius = padSize / 2;
		centerX = getMeasuredWidth()/2;
        rightSide = "R".equals(getTag());
		if(rightSide){
			// Inset by radius + knobRadius + 10 so the border stays 10 px inside the edge; a width
			// of 600 gives 600 - 150 - 45 - 10 = 395.
			centerX = getMeasuredWidth() - radius - knobRadius - 10;
		} else {
			centerX = radius + knobRadius + 10;
		}
		centerY = getMeasuredHeight()/2;
		// With the numbers above, scale is 180, so a dot value of ±1 puts the dot's outer edge at
		// the border, which lies 195 from the centre.
		scale = radius + knobRadius - dotRadius;

	}

	public void reset() {
		pressed = false;
		valueX = 0;
		valueY = 0;
        grabOffsetX = 0;
        grabOffsetY = 0;
		stickOffsetX = 0;
		stickOffsetY = 0;

		// Listeners are told even when the stick was not pressed.
		for (JoystickListener listener : listeners) {
			listener.onReset(this);
		}
		invalidate();
	}

	public void setDotPosition(final float altX, final float altY) {
	    // Positions are stored with scale, so a repeat of the same position is skipped.
	    if(this.scale * altX == this.dotX && this.dotY == this.scale * altY) return;
	    this.dotX = altX* this.scale;
	    this.dotY = altY* this.scale;
		// notify view has changed
		getHandler().post(new Runnable() {
			@Override
		    public void run() {
			    invalidate();
		    }
	    });
    }

	public boolean addListener(JoystickListener joystickListener) {
		// A listener already added is refused, and the call returns false.
		if (listeners.contains(joystickListener)) {
			return false;
		}
		return listeners.add(joystickListener);
	}

	public Point getCenter() {
		// Reports the pad centre as currently drawn, shifted by the grab offset.
		return new Point(centerX - (int) grabOffsetX, centerY - (int)grabOffsetY);
	}

	public int getRadiusCircle() {
		return radius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(drawEnabled) {

            // The border square has half-size radius + knobRadius around the grabbed centre, so
            // the knob at full deflection stays inside it.
            RectF rec = new RectF(centerX - grabOffsetX - radius - knobRadius, centerY - grabOffsetY - radius - knobRadius,
                    centerX - grabOffsetX + radius + knobRadius, centerY - grabOffsetY + radius + knobRadius);
            canvas.drawRoundRect(rec, knobRadius, knobRadius, borderPaint);

			canvas.drawCircle((int) stickOffsetX + (centerX - grabOffsetX), (int) stickOffsetY + (centerY - grabOffsetY), knobRadius, knobPaint);
			canvas.drawCircle((int) dotX + (centerX - grabOffsetX), (int) dotY + (centerY - grabOffsetY), dotRadius, alertPaint);
	        canvas.save();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The smaller side limits the pad so it fits both ways.
		measuredSize = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		updateSize();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A press starts only clear of the edges by knobRadius, and not within radius of the edge
		// away from the pad's side. With width 600, knobRadius 45 and radius 150, a left stick
		// accepts X between 45 and 405.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& (event.getY() > knobRadius && event.getY() < getMeasuredHeight()- knobRadius)
				&& (event.getX() > knobRadius + ((rightSide ? radius : 0)) && event.getX() < getMeasuredWidth() - knobRadius - ((!rightSide ? radius : 0))))
		{
            // The grab offset moves the pad centre to the touch point, so the knob starts centred.
            grabOffsetX = centerX - event.getX();
            grabOffsetY = centerY - event.getY();
			pressed = true;
		}
		// ACTION_DOWN is handled here too, so the first onMove fires with values of 0, 0.
		if (pressed && (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)) {
            stickOffsetX = event.getX() - (centerX - grabOffsetX);
            stickOffsetX = Math.max(Math.min(stickOffsetX, radius), -radius);
            stickOffsetY = event.getY() - (centerY - grabOffsetY);
            stickOffsetY = Math.max(Math.min(stickOffsetY, radius), -radius);
            // Each axis is clamped on its own, so a diagonal can reach (1, 1): a square range that
            // matches the square border.
            valueX = stickOffsetX / radius;
            valueY = stickOffsetY / radius;
			for (JoystickListener listener : listeners) {
				listener.onMove(this, valueX, valueY);
			}
			invalidate();
		} else if (pressed && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
			// reset also clears the grab offset, which sends the pad back to its resting place.
			reset();
		}
		// Every event is consumed, including presses refused by the check above.
		return true;
	}

	public void setDraw(boolean b) {
		drawEnabled = b;
		// Invalidating through post lets setDraw be called from a non-UI thread.
		post(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	public void setSizeFactor(int i) {
		sizeFactor = i;
		updateSize();
		// Changing the size also turns drawing on.
		setDraw(true);
		invalidate();
	}

}
