/*
 * Draws a compass dial that turns with the heading: a gray ring with 24 ticks every 15 degrees,
 * labels every 30 degrees, a fixed blue triangle at the top and the heading as a number in the
 * middle. Every measure pass runs init, which rebuilds the paints and the pointer path from the
 * measured size, so all sizes scale with the radius. updateData stores the heading and requests a
 * redraw. onDraw then rotates the dial by the negative heading, so the label for that heading sits
 * under the pointer.
 */
package sk.elradex.nawi.trial.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import sk.elradex.nawi.trial.app.R;

public class WindPointerCircleView extends View implements ICompassCircleView {

	private Paint greenFillPaint;
	private Paint blueFillPaint;
	private Paint grayFillPaint;
	private Path mPath;
	private Paint circlePaint;
	private Paint textPaint;

	private Paint markerPaint;
	private String northString;
	private String eastString;
	private String southString;
	private String westString;
	private String fullString;
	private String quarterString;
	private String halfString;

	private String threeQuarterString;
	private int strokeWidth;
	private int markerWidth;

	private Paint bearingPaint;
	private Paint bearingRedPaint;

	/**
	 * Heading in degrees as set by updateData. Java's % keeps the sign, so -30 stays -30.
	 */
	private float orientation = 0;
	private int radius = 0;
	private int cpx = 0;
	private int cpy = 0;

	/**
	 * The width of "yY" in textPaint, used as a line-height estimate for placing labels.
	 */
	private int textHeight;
	private int textOrientationHeight;

	private int text2Height;
	private Paint text2Paint;

	private int textWidth = 0;
	private int cardinalX = 0;
	private int cardinalY = 0;

	private int textWorkHeight;
	private Paint textWorkPaint;
	private Paint textOrientationPaint;

	public WindPointerCircleView(Context context) {
		super(context);
	}

	public WindPointerCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WindPointerCircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Computed from the measured size and reused until the next measure pass, where init clears
	 * it. For example, 400x300 gives (int)(300 * 0.45) = 135.
	 */
	private int getRadius() {
		if (radius == 0) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			radius = (int) (Math.min(width, height) * 0.45);
		}
		return radius;
	}

	private void init() {
		greenFillPaint = new Paint();
		blueFillPaint = new Paint();
		grayFillPaint = new Paint();

		mPath = new Path();
		// Cleared so a new size recomputes it. With radius 135: stroke 7, marker 1, posun 13.
		radius = 0;
		strokeWidth = getRadius() / 17;
		markerWidth = strokeWidth / 4;

		int posun = getRadius() / 10;
		cpx = getCircleCenterX();
		cpy = getCircleCenterY();
		// The triangle's apex sits just outside the ring. With radius 135, posun 13 and stroke 7:
		// y = -135 - 6 + 3 = -138, and the base at -125 spans x from -13 to 13, relative to the
		// center that drawPointer translates to.
		int y_axis_0 = -getRadius() - posun / 2 + strokeWidth / 2;
		mPath.moveTo(0, y_axis_0);
		mPath.lineTo(-posun, y_axis_0 + posun);
		mPath.lineTo(posun, y_axis_0 + posun);
		mPath.close();

		greenFillPaint.setAntiAlias(true);
		greenFillPaint.setColor(Color.GREEN);
		greenFillPaint.setStyle(Paint.Style.FILL);

		blueFillPaint.setAntiAlias(true);
		blueFillPaint.setColor(getResources().getColor(R.color.my_blue_color));
		blueFillPaint.setStyle(Paint.Style.FILL);

		grayFillPaint.setAntiAlias(true);
		grayFillPaint.setColor(Color.GRAY);
		grayFillPaint.setStyle(Paint.Style.FILL);

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setColor(Color.GRAY);
		circlePaint.setStrokeWidth(strokeWidth);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setAlpha(90);

		northString = "N";
		eastString = "E";
		southString = "S";
		westString = "W";
		fullString = northString;
		quarterString = eastString;
		halfString = southString;
		threeQuarterString = westString;

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(getResources().getColor(R.color.my_blue_color));
		textPaint.setTextSize(getRadius() / 10);

		text2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		text2Paint.setColor(Color.GRAY);
		text2Paint.setTextSize(getRadius() / 12);

		// measureText returns a width; the width of "yY" stands in for the line height here and
		// for the other text heights.
		text2Height = (int) text2Paint.measureText("yY");

		textOrientationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textOrientationPaint.setColor(Color.GRAY);
		textOrientationPaint.setTextSize(getRadius() / 5);
		textOrientationHeight = (int) textOrientationPaint.measureText("yY");

		textHeight = (int) textPaint.measureText("yY");

		markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markerPaint.setColor(Color.BLACK);
		markerPaint.setStyle(Style.STROKE);
		markerPaint.setStrokeWidth(markerWidth);

		bearingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bearingPaint.setColor(Color.GREEN);
		bearingPaint.setStyle(Style.STROKE);
		bearingPaint.setStrokeWidth(strokeWidth);
		bearingPaint.setAlpha(80);

		bearingRedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bearingRedPaint.setColor(Color.RED);
		bearingRedPaint.setStyle(Style.STROKE);
		bearingRedPaint.setStrokeWidth(strokeWidth);
		bearingRedPaint.setAlpha(80);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = measure(widthMeasureSpec);
		int measuredHeight = measure(heightMeasureSpec);
		this.setMeasuredDimension(measuredWidth, measuredHeight);
		// Runs after setMeasuredDimension because init reads the measured size through getRadius
		// and the center getters.
		init();
	}

	private int measure(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// With no parent limit the size is 200 px. Both EXACTLY and AT_MOST take the full offered
		// size.
		if (specMode == MeasureSpec.UNSPECIFIED) {
			result = 200;
		} else {
			result = specSize;
		}
		return result;
	}

	private int getCircleCenterX() {
		return getMeasuredWidth() / 2;
	}

	private int getCircleCenterY() {
		return getMeasuredHeight() / 2;
	}

	protected void onDraw(Canvas canvas) {
		// The dial is drawn first, so the pointer and the heading text sit on top of it.
		drawCircle(canvas);
		drawPointer(canvas);
		drawOrientation(canvas);
	}

	private void drawOrientation(Canvas canvas) {
		// The integer cast truncates, so 47.8 shows as 47.
		textWidth = (int) textOrientationPaint.measureText(String.valueOf((int) orientation));
		cardinalX = cpx - textWidth / 2;
		cardinalY = cpy + textOrientationHeight / 2;
		canvas.drawText(String.valueOf((int) orientation), cardinalX, cardinalY, textOrientationPaint);
	}

	private void drawPointer(Canvas canvas) {
		canvas.save();
		// Drawn without rotation, so the triangle stays at the top while the dial turns beneath
		// it.
		canvas.translate(cpx, cpy);
		canvas.drawPath(mPath, blueFillPaint);
		canvas.restore();
	}

	private void drawCircle(Canvas canvas) {
		canvas.save();
		// Rotating by the negative heading brings that heading to the top. At 90, the E label
		// drawn at step 6 ends up under the pointer.
		if (orientation != 0) {
			canvas.rotate(-orientation, cpx, cpy);
		}
		canvas.drawCircle(cpx, cpy, getRadius(), circlePaint);

		// 24 steps of 15 degrees cover the full circle. Each step draws a tick across the ring's
		// stroke and, on even steps, a label.
		for (int i = 0; i < 24; i++) {
			// The 0-degree tick uses the green bearing paint; every other tick uses the black
			// marker paint.
			if (i == 0) {
				canvas.drawLine(cpx, cpy - getRadius() - strokeWidth / 2, cpx, cpy - getRadius() - strokeWidth / 2 + strokeWidth, bearingPaint);
			} else {
				canvas.drawLine(cpx, cpy - getRadius() - strokeWidth / 2, cpx, cpy - getRadius() - strokeWidth / 2 + strokeWidth, markerPaint);
			}
			canvas.save();
			// This shift sits inside its own save, so it moves only this step's label and not the
			// later rotations.
			canvas.translate(0, textHeight);
			if (i % 2 == 0) {
				String dirString = "";
				textWorkPaint = text2Paint;
				textWorkHeight = text2Height;
				textWorkHeight = textHeight;

				// Cardinal letters at 0, 90, 180 and 270 use the larger blue textPaint. The other
				// 30-degree labels keep the smaller gray text2Paint.
				switch (i) {
				case 0:
					dirString = fullString;
					textWorkPaint = textPaint;
					textWorkHeight = textHeight;
					break;
				case 2:
					dirString = "30";
					break;
				case 4:
					dirString = "60";
					break;
				case 6:
					dirString = quarterString;
					textWorkPaint = textPaint;
					textWorkHeight = textHeight;
					break;
				case 8:
					dirString = "120";
					break;
				case 10:
					dirString = "150";
					break;
				case 12:
					dirString = halfString;
					textWorkPaint = textPaint;
					textWorkHeight = textHeight;
					break;
				case 14:
					dirString = "210";
					break;
				case 16:
					dirString = "240";
					break;
				case 18:
					dirString = threeQuarterString;
					textWorkPaint = textPaint;
					textWorkHeight = textHeight;
					break;
				case 20:
					dirString = "300";
					break;
				case 22:
					dirString = "330";
					break;
				}

				textWidth = (int) textWorkPaint.measureText(dirString);
				cardinalX = cpx - textWidth / 2;
				// The baseline sits one textWorkHeight inside the ring's radius, on top of the
				// textHeight shift applied above.
				cardinalY = cpy - getRadius() + textWorkHeight;
				canvas.drawText(dirString, cardinalX, cardinalY, textWorkPaint);
			}
			canvas.restore();

			// Rotations accumulate, so step i draws at i * 15 degrees from the top.
			canvas.rotate(15, cpx, cpy);
		}

		// Undoes all 24 step rotations and the heading rotation before the pointer is drawn.
		canvas.restore();
	}

	@Override
	public float updateData(float heading, float bearing) {
		// Heading 370 becomes 10. The bearing argument is not used.
		orientation = heading % 360;
		invalidate();
		return orientation;
	}

}
