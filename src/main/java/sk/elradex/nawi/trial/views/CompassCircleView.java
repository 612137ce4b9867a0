/*
 * Draws a dial that turns against the difference between heading and target bearing, with a
 * colored arc showing how far and which way that difference runs, plus an optional blinking turn
 * arrow. Each measure pass rebuilds geometry, paints and arrow paths from the measured size
 * through init and initPointers, and onDraw reads those cached values. updateData stores the new
 * orientation and requests a redraw, while a Timer thread flips the visibility flag that onDraw
 * checks for the arrow. Eco mode only switches text and marker color from black to white.
 */
package sk.elradex.nawi.trial.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import sk.elradex.nawi.trial.app.R;

/**
 * Vlastny view pre zobrazenie busoly
 * vycentrovanie a zvacika
 */
public class CompassCircleView extends View implements ICompassCircleView {

    private Paint markerPaint;
    private Paint circlePaint;
    private Paint textPaint;
    private Path mPath;
    private Paint orangeFillPaint;
    private Paint grayFillPaint;
    private Paint bearingLeftPaint;
    private Paint bearingRightPaint;
    private RectF oval;

    private Path leftPath;
    private Path rightPath;
    private Paint redFillPaint;
    private Paint greenFillPaint;

    /**
     * Degrees from updateData, kept within -360..360 because Java's % keeps the sign of heading
     * minus bearing.
     */
    private float orientation = 0;

    private int radius = 0;
    private int strokeWidth;
    /**
     * Center of the view, copied in init from the measured size.
     */
    private int px = 0, py = 0;
    private int markerWidth;
    private int arrowSize;
    private String fullString;
    private String quarterString;
    private String halfString;
    private String threeQuarterString;
    private int textHeight;
    /**
     * Scratch values reused for each label inside the drawCircle loop.
     */
    private int textWidth = 0;
    private int cardinalX = 0;
    private int cardinalY = 0;

    /**
     * Orientation folded into -180..180 on each draw; its sign picks the arc color.
     */
    private float sweepAngle = 0;
    private String dirString = "";
    private Timer timerTurnIndicator;
    Boolean isTurnLeft = null;
    /**
     * Written by the Timer thread and read in onDraw, hence volatile; true during the visible half
     * of the blink.
     */
    volatile Boolean isTurnIndicatorShown = false;

    private boolean isEcoMode;


    /**
     * The constructors differ only in the attributes and style passed on to View and in the eco
     * flag, which defaults to false.
     */
    public CompassCircleView(Context context) {
        super(context);
        this.isEcoMode = false;
    }

    public CompassCircleView(Context context, AttributeSet attrs, int defStyle, boolean isEcoMode) {
        super(context, attrs, defStyle);
        this.isEcoMode = isEcoMode;
    }

    public CompassCircleView(Context context, boolean isEcoMode)
    {
        super(context);
        this.isEcoMode = isEcoMode;
    }

    public CompassCircleView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0, false);
    }

    public CompassCircleView(Context context, AttributeSet attrs, boolean isEcoMode)
    {
        this(context, attrs, 0, isEcoMode);
    }

    public CompassCircleView(Context context, AttributeSet attrs, int defStyle)
    {
        this(context, attrs, defStyle, false);
    }

    /**
     * Computed from the measured size and cached until the next measure pass, where init clears
     * it; while the size is still 0 it is retried on each call. Example: a 400x300 view gives
     * 150, strokeWidth 30, arrowSize 15 and radius 150 - 15 - 15 = 120, which leaves room for
     * half the ring stroke plus the arrow inside the smaller side.
     */
    public int getRadius()
    {
        if(radius == 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            radius = (int)(Math.min(width, height) * 0.5);
            strokeWidth = radius / 5;
            arrowSize = strokeWidth / 2;
            radius = (radius - strokeWidth / 2) - arrowSize;
        }
        return radius;
    }

    /**
     * Cached on first use until the next measure pass, and built from the radius field directly,
     * so getRadius must have run before; init does this.
     */
    private RectF getOval()
    {
        if(oval == null)
        {
            oval = new RectF();

            int center_x = getCircleCenterX();
            int center_y = getCircleCenterY();

            oval.set(center_x - radius, center_y - radius, center_x + radius, center_y + radius);
        }
        return oval;
    }

    /**
     * Metoda pre inicializaciu paintov
     */
    private void init()
    {
        orangeFillPaint = new Paint();
        grayFillPaint = new Paint();
        redFillPaint = new Paint();
        greenFillPaint = new Paint();
        mPath = new Path();

        // Must come before anything that reads strokeWidth or arrowSize, because they are set only
        // there. Radius and arc rectangle are cleared first, so a new size recomputes them.
        radius = 0;
        oval = null;
        getRadius();

        // With strokeWidth 30 this is 1 px; below 20 it is 0, which Paint draws as a hairline.
        markerWidth = strokeWidth / 20;

        px = getCircleCenterX();
        py = getCircleCenterY();

        int y_axis_0 = -getRadius() - (strokeWidth / 2) - arrowSize;

        //zvacik
        mPath.moveTo(0, y_axis_0);
        mPath.lineTo(-arrowSize, y_axis_0 + arrowSize);
        mPath.lineTo(arrowSize, y_axis_0 + arrowSize);
        mPath.close();

        orangeFillPaint.setAntiAlias(true);
        orangeFillPaint.setColor(getResources().getColor(R.color.my_orange_color));
        orangeFillPaint.setStyle(Paint.Style.FILL);

        redFillPaint.setAntiAlias(true);
        redFillPaint.setColor(getResources().getColor(R.color.my_red_color));
        redFillPaint.setStyle(Paint.Style.FILL);

        greenFillPaint.setAntiAlias(true);
        greenFillPaint.setColor(Color.GREEN);
        greenFillPaint.setStyle(Paint.Style.FILL);

        grayFillPaint.setAntiAlias(true);
        grayFillPaint.setColor(Color.GRAY);
        grayFillPaint.setStyle(Paint.Style.FILL);
        grayFillPaint.setAlpha(200);

        //vonkajsi kruh
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.GRAY);
        // Example: a stroke of 30 gives a 7 px ring through integer division.
        circlePaint.setStrokeWidth(strokeWidth/4);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAlpha(150);

        fullString = "";
        quarterString = "90";
        halfString = "180";
        threeQuarterString = "270";

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(arrowSize);

        if(isEcoMode){
            textPaint.setColor(Color.WHITE);
        }
        else{
            textPaint.setColor(Color.BLACK);
        }

        textPaint.setAlpha(200);
        // The width of a sample string serves as textHeight, which drawCircle uses as the downward
        // shift of each label.
        textHeight = (int) textPaint.measureText("yY");

        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if(isEcoMode){
            markerPaint.setColor(Color.WHITE);
        }
        else{
            markerPaint.setColor(Color.BLACK);
        }
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(markerWidth);
        markerPaint.setAlpha(150);

        bearingRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bearingRightPaint.setColor(Color.GREEN);
        bearingRightPaint.setStyle(Paint.Style.STROKE);
        bearingRightPaint.setStrokeWidth(strokeWidth);

        bearingLeftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bearingLeftPaint.setColor(Color.RED);
        bearingLeftPaint.setStyle(Paint.Style.STROKE);
        bearingLeftPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * The arrows are built around the origin and moved to the center at draw time. With radius
     * 120, the left arrow's points run from x -45 to 30 and y -60 to 75, and the right arrow is
     * its mirror across the vertical axis.
     */
    private void initPointers()
    {
        //sipky pre smer otocenia
        int x_axis_0 = getRadius()/2;
        int y_axis_0 = -getRadius()/2;

        leftPath = new Path();

        //left - zelena
        leftPath.moveTo(-x_axis_0/4, y_axis_0);
        leftPath.lineTo(-x_axis_0*3/4, y_axis_0/4);
        leftPath.lineTo(-x_axis_0/4, -y_axis_0/2);
        leftPath.lineTo(-x_axis_0/4, 0);
        leftPath.lineTo(0, 0);
        leftPath.lineTo(0, -y_axis_0 * 5 / 4);
        leftPath.lineTo(x_axis_0/2, -y_axis_0 * 5 / 4);
        leftPath.lineTo(x_axis_0/2, y_axis_0/2);
        leftPath.lineTo(-x_axis_0/4, y_axis_0/2);
        leftPath.close();

        rightPath = new Path();

        //R - cervena
        rightPath.moveTo(x_axis_0/4, y_axis_0);
        rightPath.lineTo(x_axis_0*3/4, y_axis_0/4);
        rightPath.lineTo(x_axis_0/4, -y_axis_0/2);
        rightPath.lineTo(x_axis_0/4, 0);
        rightPath.lineTo(0, 0);
        rightPath.lineTo(0, -y_axis_0 * 5 / 4);
        rightPath.lineTo(-x_axis_0/2, -y_axis_0 * 5 / 4);
        rightPath.lineTo(-x_axis_0/2, y_axis_0/2);
        rightPath.lineTo(x_axis_0/4, y_axis_0/2);
        rightPath.close();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measure(widthMeasureSpec);
        int measuredHeight = measure(heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
        // These run after setMeasuredDimension because they read the measured size; each pass
        // replaces all paints and paths.
        init();
        initPointers();
    }

    private int measure(int measureSpec) {
        int result = 0;
        // Decode the measurement specifications.
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // UNSPECIFIED gets 200 px, while EXACTLY and AT_MOST both take the full offered size, so
        // wrap_content fills the parent's limit.
        if (specMode == MeasureSpec.UNSPECIFIED)
        {
            result = 200;
        }
        else
        {
            result = specSize;
        }
        return result;
    }

    /**
     * Metoda pre ziskanie x suradnice stredu zvacika
     */
    private int getCircleCenterX()
    {
        // Integer half, so odd widths round down: 401 gives 200.
        return getMeasuredWidth()/2;
    }

    /**
     * Metoda pre ziskanie y suradnice stredu zvacika
     */
    private int getCircleCenterY()
    {
        return getMeasuredHeight()/2;
    }

    /**
     * Hlavna vykreslovacia metoda
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is drawn in both branches; the arrow appears only while the blink flag is on
        // and a direction is set.
        if(!isTurnIndicatorShown) {
            drawCircle(canvas);
        } else {
            drawCircle(canvas);
            drawPointer(canvas, isTurnLeft);
        }
    }

    /**
     * Metoda pre vykreslenie znackovacov
     * @param canvas plat
     */
    private void drawAxisMarkers(Canvas canvas)
    {
        //znackovace na obvode
        canvas.drawLine(px, py - getRadius() - strokeWidth*3/4, px, py - getRadius() + strokeWidth*3/4, markerPaint);
        // This line and the one above mark the top and bottom of the ring, reaching three quarters
        // of a stroke on each side of the radius. They stay fixed to the view because drawCircle
        // draws them before rotating.
        canvas.drawLine(px, py + getRadius() + strokeWidth*3/4, px, py + getRadius() - strokeWidth*3/4, markerPaint);

        //znackovace v strede
        canvas.drawLine(px, py - strokeWidth, px, py - strokeWidth / 2, markerPaint);
        // With the line above and the two below, these are four short ticks around the center,
        // between half a stroke and a full stroke from it.
        canvas.drawLine(px, py + strokeWidth, px, py + strokeWidth / 2, markerPaint);
        canvas.drawLine(px - strokeWidth, py, px - strokeWidth / 2, py, markerPaint);
        canvas.drawLine(px + strokeWidth, py, px + strokeWidth / 2, py, markerPaint);
    }

    /**
     * Metoda pre vykreslenie busoly
     */
    protected void drawCircle(Canvas canvas)
    {
        // Example with radius 120 and stroke 30: 120 - 7 - 3 = 110.
        canvas.drawCircle(px, py, getRadius() - strokeWidth / 4 - strokeWidth / 8, circlePaint);
        drawAxisMarkers(canvas);
        // Saved before rotating, so the final restore undoes both this rotation and the 24 turns
        // of 15 degrees in the loop.
        canvas.save();

        if(orientation != 0)
        {   canvas.rotate(-orientation, px, py);
        }

        sweepAngle = -orientation;

        // Folding makes the arc take the shorter way. Orientation -200 gives a sweep of 200, which
        // folds to -160; orientation 300 gives -300, which folds to 60.
        if (sweepAngle > 180) {
            sweepAngle = -1.0f * (360.0f - sweepAngle);
        } else if (sweepAngle < -180) {
            sweepAngle = 360 + sweepAngle;
        }

        // Canvas angles run clockwise from 3 o'clock, so 270 is the top, and starting at 270 minus
        // the sweep makes the arc end at the rotated top for either sign. A positive sweep uses
        // the red left paint; zero or negative uses the green right paint.
        if (sweepAngle > 0) {
            canvas.drawArc(getOval(), 270.0f - sweepAngle, sweepAngle, false, bearingLeftPaint);
        } else {
            canvas.drawArc(getOval(), 270.0f - sweepAngle, sweepAngle, false, bearingRightPaint);
        }

        // 24 steps of 15 degrees cover the full circle. Every sixth step, at 0, 90, 180 and 270,
        // gets a longer tick and a label, and the label at 0 is empty.
        for (int i = 0; i < 24; i++)
        {
            if (i % 6 == 0) {
                canvas.drawLine(px, py - getRadius(), px, py - getRadius() + strokeWidth / 2, markerPaint);
            } else {
                canvas.drawLine(px, py - getRadius() + strokeWidth/4, px, py - getRadius() + strokeWidth/2, markerPaint);
            }

            // The inner save and restore keep the text shift out of the accumulated rotation.
            canvas.save();
            canvas.translate(0, textHeight);

            if (i % 6 == 0)
            {
                switch (i)
                {
                    case 0:
                        dirString = fullString;
                        break;

                    case 6:
                        dirString = quarterString;
                        break;

                    case 12:
                        dirString = halfString;
                        break;

                    case 18:
                        dirString = threeQuarterString;
                        break;
                }

                textWidth = (int) textPaint.measureText(dirString);
                cardinalX = px - textWidth / 2;
                // The baseline sits half a stroke plus an eighth outside the radius, then moves
                // down by textHeight through the translate above.
                cardinalY = py - getRadius() - strokeWidth / 2 - strokeWidth/8;

                canvas.drawText(dirString, cardinalX, cardinalY, textPaint);
            }
            canvas.restore();
            canvas.rotate(15, px, py);
        }

        canvas.restore();
    }

    /**
     * Metoda pre vykreslenie sipky smeru otocenia
     * @param canvas plata
     */
    private void drawPointer(Canvas canvas, Boolean isLeft)
    {
        // A null direction draws nothing, which is how setTurnLeft(null) and
        // stopTimerTurnIndicator hide the arrow.
        if(isLeft != null) {
            canvas.save();

            canvas.translate(px, py);

            if (isLeft)
            {
                canvas.drawPath(leftPath, greenFillPaint);
            }
            else
            {
                canvas.drawPath(rightPath, redFillPaint);
            }

            canvas.restore();
        }
    }

    /**
     * Metoda na aktualizovanie dat vo View
     * @param heading heading
     * @param bearingToTarget bearing to target
     * @return orientation
     */
    @Override
    public float updateData(float heading, float bearingToTarget)
    {
        // Example: heading 10 and bearing 350 give -340, which drawCircle folds to a sweep of -20
        // drawn in green.
        orientation = (heading - bearingToTarget) % 360;
        invalidate();
        return orientation;
    }

    public void setTurnLeft(Boolean isTurnLeft) {
        this.isTurnLeft = isTurnLeft;
    }

    public void startTimerTurnIndicator(final Boolean isTurnToLeft){
        // A call while a timer runs is ignored, including its direction. The first task run
        // happens at once, flipping the flag just set to true, and then it flips every 500 ms. The
        // flip itself requests no redraw, so it shows at the next draw, such as one triggered by
        // updateData.
        if(timerTurnIndicator == null) {
            isTurnLeft = isTurnToLeft;
            this.timerTurnIndicator = new Timer();
            isTurnIndicatorShown = true;
            this.timerTurnIndicator.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    isTurnIndicatorShown = !isTurnIndicatorShown;
                }
            }, 0, 500);
        }
    }

    public void stopTimerTurnIndicator(){
        // The direction is cleared even with no timer running. A cancelled Timer cannot schedule
        // again, so it is dropped and the next start creates a new one.
        isTurnLeft = null;
        if(timerTurnIndicator != null){
            this.timerTurnIndicator.cancel();
            isTurnIndicatorShown = false;
            this.timerTurnIndicator = null;
        }
    }
}
