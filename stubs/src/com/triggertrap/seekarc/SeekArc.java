/*
 * Stand-in for the SeekArc view of the com.triggertrap:seekarc library, which no registry serves.
 * Written from the app's callers only; it is not the library's code.
 */
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar bent into an arc. Angles count in degrees from the top of the view; progress runs
 * 0..100 along the sweep. A touch moves the thumb to the touched angle.
 */
public class SeekArc extends View {

	/**
	 * Receives progress changes and the start and end of a touch drag.
	 */
	public interface OnSeekArcChangeListener {
		void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekArc seekArc);

		void onStopTrackingTouch(SeekArc seekArc);
	}

	private static final int MAX = 100;

	private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcRect = new RectF();

	private int mStartAngle = 0;
	private int mSweepAngle = 360;
	private boolean mClockwise = true;
	private boolean mAnemometer = false;
	private int mProgress = 0;
	private OnSeekArcChangeListener mListener;

	public SeekArc(Context context) {
		this(context, null);
	}

	public SeekArc(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SeekArc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setColor(Color.LTGRAY);
		mArcPaint.setStrokeWidth(4);
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
		mProgressPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
		mProgressPaint.setStrokeWidth(2);
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
		mListener = listener;
	}

	/** Sets the progress (clamped to 0..100) and tells the listener, not from the user. */
	public void setProgress(int progress) {
		updateProgress(progress, false);
	}

	/** @param startAngle where progress 0 lies, in degrees from the top */
	public void setStartAngle(int startAngle) {
		mStartAngle = startAngle;
		invalidate();
	}

	/** @param sweepAngle length of the arc in degrees, 360 for a full circle */
	public void setSweepAngle(int sweepAngle) {
		mSweepAngle = sweepAngle;
		invalidate();
	}

	/** @param arcWidth stroke width of the track in pixels */
	public void setArcWidth(int arcWidth) {
		mArcPaint.setStrokeWidth(arcWidth);
		invalidate();
	}

	/** @param progressWidth stroke width of the progress arc in pixels */
	public void setProgressWidth(int progressWidth) {
		mProgressPaint.setStrokeWidth(progressWidth);
		invalidate();
	}

	public void setClockwise(boolean clockwise) {
		mClockwise = clockwise;
		invalidate();
	}

	/**
	 * Draws the arc as a wind instrument: a pointer from the centre to the thumb, and the progress
	 * arc the short way from the start, so an angle past 180 shows on the other side of the bow.
	 */
	public void setAnemometer(boolean anemometer) {
		mAnemometer = anemometer;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = Math.max(mArcPaint.getStrokeWidth(), mProgressPaint.getStrokeWidth());
		float radius = Math.min(getWidth(), getHeight()) / 2f - half - getPaddingLeft();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// Canvas angles start at three o'clock; ours start at the top.
		float start = mStartAngle - 90;
		float direction = mClockwise ? 1 : -1;
		canvas.drawArc(mArcRect, start, direction * mSweepAngle, false, mArcPaint);

		float progressSweep = (float)mProgress / MAX * mSweepAngle;
		if (mAnemometer && progressSweep > 180)
			progressSweep -= 360;
		canvas.drawArc(mArcRect, start, direction * progressSweep, false, mProgressPaint);

		double thumbAngle = Math.toRadians(start + direction * progressSweep);
		float tx = cx + (float)(radius * Math.cos(thumbAngle));
		float ty = cy + (float)(radius * Math.sin(thumbAngle));
		if (mAnemometer)
			canvas.drawLine(cx, cy, tx, ty, mProgressPaint);
		mProgressPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(tx, ty, half, mProgressPaint);
		mProgressPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null)
				mListener.onStartTrackingTouch(this);
			updateOnTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			updateOnTouch(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null)
				mListener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}

	/**
	 * Turns the touch point into an angle from the start along the sweep; touches off the sweep
	 * leave the progress as it is.
	 */
	private void updateOnTouch(MotionEvent event) {
		double dx = event.getX() - getWidth() / 2f;
		double dy = event.getY() - getHeight() / 2f;
		double angle = Math.toDegrees(Math.atan2(dx, -dy)) - mStartAngle;
		if (!mClockwise)
			angle = -angle;
		angle = (angle % 360 + 360) % 360;
		if (angle <= mSweepAngle)
			updateProgress((int)Math.round(angle / mSweepAngle * MAX), true);
	}

	private void updateProgress(int progress, boolean fromUser) {
		mProgress = Math.max(0, Math.min(MAX, progress));
		if (mListener != null)
			mListener.onProgressChanged(this, mProgress, fromUser);
		invalidate();
	}
}
