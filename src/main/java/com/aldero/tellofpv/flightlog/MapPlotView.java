/*
 * Draws one flight's track as a square plot. `setFlight` rotates each telemetry sample around the
 * first sample by a heading adjustment, keeps rotated copies, and widens the narrower axis of
 * their bounds so the region is square, then asks for a redraw. `onDraw` maps each point into the
 * view with padding, flips the vertical axis so larger north values sit higher, and draws a blue
 * start dot, battery-colored segments and an end dot that is green for result 0 and red otherwise.
 * `onMeasure` sizes the view as a square from the width so the squared bounds are not stretched.
 */
package com.aldero.tellofpv.flightlog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MapPlotView extends View
{
	/**
	 * Rotated copies in sample order; rebuilt by every `setFlight` call and read by `onDraw`.
	 */
	List<FlightTuple> points = new ArrayList<>();
	private double minX;
	private double maxX;
	private double maxY;
	private int status;
	private double minY;

	public MapPlotView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Maps value into the middle 90% of width after a 5% margin; for width 200, min 0, max 10,
	 * value 5 gives 10 + 0.5·200·0.9 = 100, while min gives 10 and max gives 190.
	 */
	private int scale(float width, double min, double max, double value)
	{
		float pad = width * 0.05F;

		return (int) (((value - min) / (max - min)) * width * (float) 0.9 + pad);
	}


	/**
	 * East maps to x and north to y, both measured from the lower left, so callers subtract y from
	 * the height before drawing.
	 */
	private Point toScreenPoint(float width, float height, double minX, double maxX, double minY, double maxY, FlightTuple tup)
	{
		int x = scale(width, minX, maxX, tup.positionE);
		int y = scale(height, minY, maxY, tup.positionN);
		return new Point(x, y);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Paint p = new Paint();

		float height = getHeight();
		float width = getWidth();

		p.setStrokeWidth(2);
		p.setColor(Color.LTGRAY);
		canvas.drawRect(0, 0, width, height, p);

		// Without points only the gray background is drawn.
		if (points != null && points.size() > 0)
		{
			Point lastPoint = toScreenPoint(width, height, minX, maxX, minY, maxY, points.get(0));
			p.setColor(Color.BLUE);
			canvas.drawCircle(lastPoint.x, height - lastPoint.y, 10, p);

			for (int i = 1; i < points.size(); i++)
			{
				// Each segment takes the color of the battery percentage of the sample it ends at.
				p.setColor(Util.percentToColor(points.get(i).battery));
				Point nextPoint = toScreenPoint(width, height, minX, maxX, minY, maxY, points.get(i));
				canvas.drawLine(lastPoint.x, height - lastPoint.y, nextPoint.x, height - nextPoint.y, p);
				lastPoint = nextPoint;
			}

			p.setColor(status == 0 ? Color.GREEN : Color.RED);
			canvas.drawCircle(lastPoint.x, height - lastPoint.y, 10, p);
		}
	}

	/**
	 * Both measured dimensions are set to the size from the width spec.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		int dimension = MeasureSpec.getSize(widthMeasureSpec);
		int dimensionHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(dimension, dimension);
	}

	public void setFlight(Flight flight)
	{
		if (flight != null)
			status = flight.result;
		// Bounds start inverted so the first corrected point sets both min and max, and the points
		// of an earlier flight go.
		points.clear();
		// Bounds start inverted so the first corrected point sets both min and max.
		minX = minY = Double.MAX_VALUE;
		maxX = maxY = -Double.MAX_VALUE;
		if (flight != null)
		{
			try
			{
				if (flight.tuples != null && flight.tuples.size() > 0)
				{
					// When `trueHeadingOffset` is 0 the takeoff heading is used, otherwise the
					// offset with its sign flipped.
					double headingAdjustment = flight.trueHeadingOffset == 0 ? flight.headingTakeoff : -flight.trueHeadingOffset;
					// The first sample is the pivot of the rotation; its distance to itself is
					// zero, so it stays in place.
					PositionTracker.GeoSample firstSample = new PositionTracker.GeoSample(flight.tuples.get(0).positionN, flight.tuples.get(0).positionE,
							0);

					for (FlightTuple tup : flight.tuples)
					{
						PositionTracker.GeoSample newPosition = new PositionTracker.GeoSample(tup.positionN, tup.positionE, 0, 0);

						// rotate the heading by the adjustment and wrap it to [-180, 180]
						double heading = tup.heading - headingAdjustment;
						// For example, heading 170 with adjustment -30 gives 200, which wraps to
						// -160.
						if (heading < -180)
							heading += 360;
						else if (heading > 180)
							heading -= 360;

						// rotate the position around the first sample by the adjustment
						double diff = firstSample.distanceTo(newPosition);
						double bearing = firstSample.bearingTo(newPosition);
						// Keeps the distance from the pivot and turns the bearing by the same
						// adjustment as the heading, so track and headings rotate together.
						PositionTracker.GeoSample correctedPosition = firstSample.offsetBy(diff, bearing - headingAdjustment);

						// A new tuple is filled so the tuples in `flight` keep their raw values.
						FlightTuple corrected = new FlightTuple();
						corrected.heading = heading;
						corrected.positionE = correctedPosition.longitude;
						corrected.positionN = correctedPosition.latitude;
						corrected.positionAlt = tup.positionAlt;
						corrected.timestamp = tup.timestamp;
						corrected.wifi = tup.wifi;
						corrected.vpsOn = tup.vpsOn;
						corrected.speedV = tup.speedV;
						corrected.speedH = tup.speedH;
						corrected.battery = tup.battery;
						corrected.tupleId = tup.tupleId;
						corrected.flightId = tup.flightId;

						points.add(corrected);

						// adjust bounds
						minY = Math.min(minY, corrected.positionN);
						minX = Math.min(minX, corrected.positionE);
						maxY = Math.max(maxY, corrected.positionN);
						maxX = Math.max(maxX, corrected.positionE);
					}

					// make map a square region
					double widthY = maxY - minY;
					double widthX = maxX - minX;

					if (widthY > widthX)
					{
						// expand x
						double center = (maxX + minX) / 2;
						maxX = center + widthY / 2;
						minX = center - widthY / 2;
					}
					else
					{
						// expand y
						double center = (maxY + minY) / 2;
						maxY = center + widthX / 2;
						minY = center - widthX / 2;
					}
				}
			}
			catch (Throwable ti)
			{
				// Points added before a failure stay in `points` and are still drawn.
				ErrorLogger.reportError(ti);
			}
		}

		// Runs even for a null flight, so the view redraws with the current `points`.
		invalidate();
	}
}
