/*
 * Draws a stick response curve as a square plot over -1..1 on both axes. updateCurve samples 41
 * points from the custom curve, or from a lazily created default curve, and stores them. onDraw
 * scales them to pixels with y flipped and draws the axes and a red polyline. When a custom curve
 * is set, onDraw also draws a blue dot at the highlight input.
 */
package com.aldero.tellofpv.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.aldero.tellofpv.controller.StickAxis;

public class PlotAxisConfigView extends View {
	/**
	 * Fixed to -1..1 in the constructor; every pixel mapping uses these bounds.
	 */
	private final float xMin, xMax, yMin, yMax;
	private float highlightValue, highlightY;
	private float[] xValues, yValues;
	private float xAxisValue, yAxisValue;
	private StickAxis customCurve, defaultCurve;
	private boolean sportMode = false;

	public PlotAxisConfigView(Context context, AttributeSet attrs) {
		super(context, attrs);
		xMin = -1;
		yMin = -1;
		xMax = 1;
		yMax = 1;
		updateCurve();
	}

	/**
	 * Linear map from min..max to 0..maxSize. For example, width 400 and value 0.5 give
	 * (1.5/2)*400=300.
	 */
	private int scale(float maxSize, float min, float max, float value) {
		return (int) ((value - min) / (max - min) * maxSize);
	}

	/**
	 * Places each axis line at 0 when the range spans zero, otherwise at the nearer bound. With
	 * the fixed -1..1 range, both axes land at 0.
	 */
	private void clampAxes(float[] xv, float[] yv) {

		if (!(xMin < 0)) {
			xAxisValue = xMin;
		} else if (xMin < 0 && xMax >= 0) {
			xAxisValue = 0;
		} else
			xAxisValue = xMax;

		if (!(yMin < 0)) {
			yAxisValue = yMin;
		} else if (yMin < 0 && yMax >= 0) {
			yAxisValue = 0;
		} else
			yAxisValue = yMax;
	}

	private int[] scaleAll(float maxSize, float min, float max, float values[]) {
		int[] res = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			res[i] = scale(maxSize, min, max, values[i]);
		}
		return res;
	}

	/**
	 * Samples i from -20 to 20 at 0.05 steps, giving x from -1.0 to 1.0 in 41 points. The default
	 * curve and the initial highlight of 0.65 are set only on the first call.
	 */
	public void updateCurve() {
		if (defaultCurve==null){
			defaultCurve = StickAxis.createDefault();
			highlightValue = 0.65f;
		}

		xValues = new float[41];
		yValues = new float[xValues.length];
		for (int i = -20; i <= 20; i++) {
			xValues[i + 20] = i * 0.05f;
			if (customCurve==null)
				yValues[i + 20] = defaultCurve.applyExpo(xValues[i + 20], sportMode, false);
			else
				yValues[i + 20] = customCurve.applyExpo(xValues[i + 20], sportMode, false);
		}

		clampAxes(xValues, yValues);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Paint paint = new Paint();
		final float viewHeight = getHeight();
		final float viewWidth = getWidth();
		int[] xs, ys;
		xs = scaleAll(viewWidth, xMin, xMax, xValues);
		ys = scaleAll(viewHeight, yMin, yMax, yValues);
		int ya = scale(viewHeight, yMin, yMax, yAxisValue);
		int xa = scale(viewWidth, xMin, xMax, xAxisValue);

		paint.setStrokeWidth(2);
		paint.setColor(Color.BLACK);

		//draw axis
		canvas.drawLine(0, viewHeight - ya, viewWidth, viewHeight - ya, paint);
		canvas.drawLine(xa, 0, xa, viewHeight, paint);

		//draw function curve
		for (int i = 0; i < xs.length - 1; i++) {
			paint.setColor(Color.RED);
			canvas.drawLine(xs[i], viewHeight - ys[i], xs[i + 1], viewHeight - ys[i + 1], paint);
		}

		//draw highlight point
		if (customCurve!=null){
			// Recomputed on each draw, so the dot follows the current curve and highlight.
			highlightY = customCurve.applyExpo(highlightValue, sportMode, false);
			int x = scale(viewWidth, xMin, xMax, highlightValue);
			int y = scale(viewHeight, yMin, yMax, highlightY);
			paint.setColor(Color.BLUE);
			canvas.drawCircle(x, viewHeight - y, 10, paint);
		}
	}

	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		// The smaller of width and height is used for both sides, which keeps the plot square.
		int size = width>height ? height:width;

		setMeasuredDimension(size, size);
	}

	public void setCustomCurve(StickAxis curve) {
		customCurve = curve;
		updateCurve();
	}

	public void setHighlightX(float x) {
		highlightValue = x;
		// Only triggers a redraw, posted to the view's queue. Samples are not recomputed because
		// the dot is evaluated in onDraw.
		post(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	/**
	 * Only stored. The curve samples pick it up on the next updateCurve, and the highlight dot on
	 * the next draw.
	 */
	public void setSportMode(boolean sportMode) {
		this.sportMode = sportMode;
	}
}
