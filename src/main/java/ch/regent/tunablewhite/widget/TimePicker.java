/*
 * Draws a round dial of 48 steps labelled with 24 numerals, with a shaded wedge and two draggable
 * thumbs that mark a start step and an end step. onDraw sizes the dial from the view on first use.
 * It then paints a background disc, the wedge, the numerals, a centre disc, optional outlines of
 * the allowed ranges, and the thumbs, and records each thumb's touch square as it draws.
 * onTouchEvent hit-tests those squares on ACTION_DOWN and moves a held thumb on ACTION_MOVE under
 * the limit and minimum-period rules, reporting to an OnTimePickedListener. The squares are
 * created in initClock, so they exist only after the first draw.
 */
package ch.regent.tunablewhite.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import ch.regent.tunablewhite.R;

public class TimePicker extends View {

    /**
     * The defaults put the start thumb at step 12 (left) and the end thumb at step 36 (right), so
     * the first wedge covers the top half of the dial.
     */
    private static final int DEFAULT_START_TIME = 12;
    private static final int DEFAULT_END_TIME = 36;
    /**
     * Steps run from 0 to 47, and calcPickerAngle gives each one 7.5 degrees, with step 0 straight
     * down and higher steps going clockwise on screen.
     */
    public static final int MIN_TIME = 0;
    public static final int MAX_TIME = 47;

    /* Min period between start and end time */
    private int mMinPeriod = 12;

    /* Start/end time limits */
    private int mMinTimeStartPicker = MIN_TIME;
    private int mMaxTimeStartPicker = MAX_TIME;

    private int mMinTimeEndPicker = MIN_TIME;
    private int mMaxTimeEndPicker = MAX_TIME;

    /* Start/end of time period */
    private int mStartTime = DEFAULT_START_TIME;
    /**
     * Dragging keeps mEndTime - mStartTime >= mMinPeriod and never lets the two be equal;
     * setStartTime and setEndTime store values without those checks.
     */
    private int mEndTime = DEFAULT_END_TIME;

    /* Work days start/end time */
    private int mWorkDayStartTime = -1;
    /**
     * -1 means unset. onDraw shades this wedge in place of the start/end wedge only when both
     * values are 0 or more.
     */
    private int mWorkDayEndTime = -1;

    /* Picker start/end enabled */
    private boolean mStartEnabled = false;
    /**
     * True while a finger holds that thumb: set on ACTION_DOWN and cleared on ACTION_UP or
     * ACTION_CANCEL. ACTION_MOVE moves only a held thumb, and a held thumb is drawn filled and on
     * top.
     */
    private boolean mEndEnabled = false;

    /* Clock: height, width, padding, font size and radius */
    private int mHeight, mWidth = 0;
    private float mPadding;
    private float mFontSize = 0;
    /**
     * Radius of the circle the numerals sit on. The ring edges and the thumbs are offset from it
     * by mPadding and mFontSize.
     */
    private int mRadius = 0;

    private Paint mPaint;
    private Rect mRect;
    private RectF mRectF;
    /**
     * Touch squares that drawPicker writes on every draw and onTouchEvent reads, so hit tests use
     * the thumb positions from the last draw.
     */
    private PickerThumb mStartPicker, mEndPicker;
    private Path mPath;

    private boolean mIsInit;
    private OnTimePickedListener mOnTimePickedListener;

    public TimePicker(Context context) {
        super(context);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sizes the dial from the current view size, and reallocates all drawing helpers on each call.
     * Example: a 1000x800 view with padding 40 gives mRadius = 800/2 - 80 = 320. If Resources is
     * null, mIsInit stays false and the next draw tries again.
     */
    private void initClock() {
        Resources resources = getResources();
        if (resources != null) {
            mHeight = getHeight();
            mWidth = getWidth();
            mFontSize = resources.getDimension(R.dimen.time_picker_text);
            mPadding = resources.getDimension(R.dimen.time_picker_padding);
            mRadius = (int) (Math.min(mHeight, mWidth) / 2 - mPadding * 2);

            mStartPicker = new PickerThumb();
            mEndPicker = new PickerThumb();
            mPaint = new Paint();
            mRect = new Rect();
            mRectF = new RectF();
            mPath = new Path();

            mIsInit = true;
        } else {
            mIsInit = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mIsInit = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Setup waits for the first draw because getWidth()/getHeight() are 0 until layout. If the
        // view is later resized, onSizeChanged makes the next draw set it up again.
        if (!mIsInit) {
            initClock();
        }
        // Draw clock circle
        drawClockCircle(canvas);
        // Draw working day period
        if (mWorkDayStartTime >= 0 && mWorkDayEndTime >= 0) {
            // Canvas arcs take degrees, so the step angles are converted here.
            drawTimePeriod(canvas, (float) Math.toDegrees(calcPickerAngle(mWorkDayStartTime)),
                    (float) Math.toDegrees(calcPickerAngle(mWorkDayEndTime)), R.color.time_already_picked);
        }
        // Draw active time period
        else {
            drawTimePeriod(canvas, (float) Math.toDegrees(calcPickerAngle(mStartTime)),
                    (float) Math.toDegrees(calcPickerAngle(mEndTime)), R.color.time_active);
        }
        // Draw clock numeral
        drawNumeral(canvas);
        // Draw center circle
        drawCenter(canvas);
        // Draw available period
        if (mMinTimeStartPicker >= MIN_TIME || mMaxTimeStartPicker <= MAX_TIME) {
            // Range outlines are drawn only when mMinPeriod is 0, so with the default of 12 none
            // appear. When both thumbs share the same limits one outline is drawn, otherwise one
            // per thumb.
            if (mMaxTimeEndPicker >= MIN_TIME && mMaxTimeEndPicker <= MAX_TIME && mMinPeriod == 0) {
                // Equal min/max times for start/end
                if (mMinTimeStartPicker == mMinTimeEndPicker && mMaxTimeStartPicker == mMaxTimeEndPicker) {
                    drawAvailablePeriod(canvas, (float) Math.toDegrees(calcPickerAngle(mMinTimeStartPicker)),
                            (float) Math.toDegrees(calcPickerAngle(mMaxTimeStartPicker)), mMinTimeStartPicker, mMaxTimeStartPicker);
                }
                // Different min/max times
                else {
                    drawAvailablePeriod(canvas, (float) Math.toDegrees(calcPickerAngle(mMinTimeStartPicker)),
                            (float) Math.toDegrees(calcPickerAngle(mMaxTimeStartPicker)), mMinTimeStartPicker, mMaxTimeStartPicker);
                    drawAvailablePeriod(canvas, (float) Math.toDegrees(calcPickerAngle(mMinTimeEndPicker)),
                            (float) Math.toDegrees(calcPickerAngle(mMaxTimeEndPicker)), mMinTimeEndPicker, mMaxTimeEndPicker);
                }

            }
        }
        // Draw pickers
        if (mStartEnabled) {
            // The held thumb is drawn second so it sits on top. When no thumb is held, the end
            // thumb is drawn over the start thumb.
            drawPicker(canvas, mEndTime, mEndPicker, mEndEnabled);
            drawPicker(canvas, mStartTime, mStartPicker, mStartEnabled);
        } else {
            drawPicker(canvas, mStartTime, mStartPicker, mStartEnabled);
            drawPicker(canvas, mEndTime, mEndPicker, mEndEnabled);
        }
        
    }


    /**
     * Numeral i sits at step i*2, so it is white when that step lies from start to end. The i - 24
     * term can hold only for numeral 24 with a start of 0 or less. mPaint is not reset here, so it
     * keeps the anti-aliasing set by drawTimePeriod.
     */
    private void drawNumeral(Canvas canvas) {
        mPaint.setTextSize(mFontSize);
        for (int i = 1; i <= 24; i++) {
            if (i * 2 >= mStartTime && i * 2 <= mEndTime || i - 24 >= mStartTime) {
                mPaint.setColor(getColor(R.color.white));
            } else {
                mPaint.setColor(getColor(R.color.time_number_not_active));
            }
            String numeral = String.valueOf(i);
            // Fills mRect with the text bounds, which calcXPosition and calcYPosition then use to
            // centre the numeral on its point.
            mPaint.getTextBounds(numeral, 0, numeral.length(), mRect);
            double angle = calcAngle(i);
            int x = calcXPosition(angle);
            int y = calcYPosition(angle);
            canvas.drawText(numeral, x, y, mPaint);
        }
    }


    /**
     * Paints a black disc of getCenterRadius over the middle of the wedge, so the filled clock and
     * wedge appear as a ring.
     */
    private void drawCenter(Canvas canvas) {
        mPaint.reset();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getColor(R.color.black));
        mPaint.setAntiAlias(true);
        canvas.drawCircle(getCenterX(), getCenterY(), getCenterRadius(), mPaint);
    }


    /**
     * Background disc of getClockRadius, which every later step paints over.
     */
    private void drawClockCircle(Canvas canvas) {
        mPaint.reset();
        mPaint.setColor(getColor(R.color.time_default));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setAntiAlias(true);
        canvas.drawCircle(getCenterX(), getCenterY(), getClockRadius(), mPaint);
    }


    /**
     * Places the thumb just outside the ring and records a 100x100 px touch square centred on it.
     */
    private void drawPicker(Canvas canvas, double time, PickerThumb picker, boolean isActive) {
        double angle = calcPickerAngle(time);
        int pickerX = calcThumbXPosition(angle);
        int pickerY = calcThumbYPosition(angle);
        drawPicker(canvas, pickerX, pickerY, angle, isActive);
        /* Touch area around the picker */
        picker.set(pickerX - 50, pickerY - 50, pickerX + 50, pickerY + 50);

    }


    /**
     * Draws a white radial line from getClockRadius - mFontSize/2 out to the thumb, then a circle
     * of radius mPadding/2. The circle is filled when the thumb is held, otherwise it is black
     * with a white dot of radius mPadding/4.
     */
    private void drawPicker(Canvas canvas, int x, int y, double angle, boolean isActive) {
        mPaint.reset();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(getColor(R.color.white));
        mPaint.setStrokeWidth(5);
        mPaint.setAntiAlias(true);
        canvas.drawLine(calcLineStartXPosition(angle, (int) (getClockRadius() - mFontSize * 1.5)),
                calcLineStartYPosition(angle, (int) (getClockRadius() - mFontSize * 1.5)), x, y, mPaint);

        mPaint.reset();
        mPaint.setColor(getColor(R.color.white));
        mPaint.setStyle(isActive ? Paint.Style.FILL : Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(5);
        canvas.drawCircle(x, y,  mPadding / 2, mPaint);

        if (!isActive) {
            mPaint.reset();
            mPaint.setColor(getColor(R.color.black));
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
            canvas.drawCircle(x, y, mPadding / 2, mPaint);
            mPaint.reset();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(getColor(R.color.white));
            mPaint.setAntiAlias(true);
            canvas.drawCircle(x, y, mPadding / 4, mPaint);
        }

    }


    /**
     * Draws a filled wedge (useCenter is true) that sweeps by endAngle - startAngle degrees.
     * Example: start 12 (180 degrees) to end 36 (360 degrees) sweeps 180 degrees clockwise through
     * the top.
     */
    private void drawTimePeriod(Canvas canvas, float startAngle, float endAngle, int color) {
        mPaint.reset();
        mPaint.setColor(getColor(color));
        int radius = (int) getClockRadius();
        mPaint.setAntiAlias(true);
        mRectF.set(getCenterX() - radius, getCenterY() - radius,
                getCenterX() + radius, getCenterY() + radius);
        canvas.drawArc(mRectF, startAngle, endAngle - startAngle, true, mPaint);
    }


    /**
     * Outlines one allowed range as two brackets, one along the outer ring edge and one along the
     * centre disc. Each bracket has a short radial tick at both ends that points into the ring.
     */
    private void drawAvailablePeriod(Canvas canvas, float startAngle, float endAngle, int minTime, int maxTime) {
        mPaint.reset();
        mPaint.setColor(getColor(R.color.time_active));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);
        mPaint.setAntiAlias(true);

        float radius = getClockRadius();

        // The external points
        mRectF.set(getCenterX() - radius, getCenterY() - radius,
                getCenterX() + radius, getCenterY() + radius);

        mPath.reset();

        // calcLineStart* adds mFontSize back, so this point lies at getClockRadius - mFontSize/2,
        // which makes the tick half a font size long.
        int startX = calcLineStartXPosition(calcPickerAngle(minTime), (int) (getClockRadius() - mFontSize * 1.5));
        int startY = calcLineStartYPosition(calcPickerAngle(minTime), (int) (getClockRadius() - mFontSize * 1.5));
        mPath.setLastPoint(startX, startY);

        // Without forceMoveTo, arcTo joins the last point to the start of the arc with a line, and
        // that line forms the first tick.
        mPath.arcTo(mRectF, startAngle, endAngle - startAngle);

        int endX = calcLineStartXPosition(calcPickerAngle(maxTime), (int) (getClockRadius() - mFontSize * 1.5));
        int endY = calcLineStartYPosition(calcPickerAngle(maxTime), (int) (getClockRadius() - mFontSize * 1.5));
        mPath.lineTo(endX, endY);

        canvas.drawPath(mPath, mPaint);

        // The internal points
        radius = getCenterRadius();

        mPath.reset();

        mRectF.set(getCenterX() - radius, getCenterY() - radius,
                getCenterX() + radius, getCenterY() + radius);

        // This offset puts the point at getCenterRadius + mFontSize/2, half a font size outside
        // the centre disc.
        startX = calcLineStartXPosition(calcPickerAngle(minTime), (int) (getCenterRadius() - mFontSize / 2));
        startY = calcLineStartYPosition(calcPickerAngle(minTime), (int) (getCenterRadius() - mFontSize / 2));
        mPath.setLastPoint(startX, startY);

        mPath.arcTo(mRectF, startAngle, endAngle - startAngle);

        endX = calcLineStartXPosition(calcPickerAngle(maxTime), (int) (getCenterRadius() - mFontSize / 2));
        endY = calcLineStartYPosition(calcPickerAngle(maxTime), (int) (getCenterRadius() - mFontSize / 2));
        mPath.lineTo(endX, endY);

        canvas.drawPath(mPath, mPaint);
    }


    private int getColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float xPos = event.getX();
        float yPos = event.getY();
        boolean changed = false;

        // Hit tests use strict bounds. If both squares contain the touch, ACTION_DOWN grabs the
        // start thumb.
        boolean isStartPicked = (xPos > mStartPicker.getLeft() && xPos < mStartPicker.getRight()
                && yPos > mStartPicker.getTop() && yPos < mStartPicker.getBottom());

        boolean isEndPicked = (xPos > mEndPicker.getLeft() && xPos < mEndPicker.getRight()
                && yPos > mEndPicker.getTop() && yPos < mEndPicker.getBottom());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isStartPicked) {
                    mStartEnabled = true;
                } else if (isEndPicked) {
                    mEndEnabled = true;
                }
                // Set even when no thumb is hit, so the view consumes every gesture that starts on
                // it and keeps getting its MOVE events.
                changed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                int value = calculateNewValue(xPos, yPos);
                // A thumb follows only a step within one of its current step, so it moves one step
                // per event and a fast drag that skips further leaves it in place. Steps do not
                // wrap, so a start at 47 cannot follow a finger to 0. Example: with start 24, end
                // 36 and mMinPeriod 12, value 25 fails because 36 - 25 = 11.
                if (Math.abs(value - mStartTime) < 2 && value != mEndTime && mStartEnabled
                        && (mEndTime - value >= mMinPeriod) && (value >= mMinTimeStartPicker) &&
                        (value <= mMaxTimeStartPicker)) {
                    Log.i("Time", "Lower: " + mStartTime + " X = " + xPos + ", Y = " + yPos);
                    mStartTime = value;
                    invalidate();
                } else if (Math.abs(value - mEndTime) < 2 && value != mStartTime && mEndEnabled
                        && ((value - mStartTime >= mMinPeriod) && value <= mMaxTimeEndPicker) && value >= mMinTimeEndPicker) {
                    // The end thumb mirrors the start thumb's rules: it must be within one step of
                    // its position, at least mMinPeriod after the start, and inside the end
                    // limits.
                    Log.i("Time", "Higher: " + mStartTime + " X = " + xPos + ", Y = " + yPos);
                    mEndTime = value;
                    invalidate();
                }
                // Called on every MOVE, even when neither thumb moved.
                if (mOnTimePickedListener != null) {
                    mOnTimePickedListener.onTimeChanged(mStartTime, mEndTime);
                }
                // Returning here skips isChangingTime, so that callback fires only after DOWN, UP
                // and CANCEL.
                return true;
            case MotionEvent.ACTION_UP:
                Log.i("Event", "Action Up");
                // Dropping both holds makes the next draw show hollow thumbs.
                mStartEnabled = false;
                mEndEnabled = false;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.i("Event", "Action Cancel");
                mStartEnabled = false;
                mEndEnabled = false;
                invalidate();
                break;
        }
        if (mOnTimePickedListener != null) {
            mOnTimePickedListener.isChangingTime(mStartEnabled || mEndEnabled);
        }
        return changed || super.onTouchEvent(event);
    }


    /**
     * Outer ring edge. With mRadius 320, padding 40 and font 30 it is 345, and getCenterRadius
     * gives 295, so the numerals sit in the middle of a 50 px ring.
     */
    private float getClockRadius() {
        return mRadius + mPadding - mFontSize / 2;
    }


    private float getCenterRadius() {
        return mRadius - mPadding + mFontSize / 2;
    }


    private int getCenterX() {
        return mWidth / 2;
    }


    private int getCenterY() {
        return mHeight / 2;
    }


    /**
     * Numeral i is placed 15 degrees per numeral from straight down, which matches step i*2 in
     * calcPickerAngle.
     */
    private double calcAngle(int i) {
        return i * (Math.PI * 2) / 24 + Math.PI / 2;
    }


    private double calcPickerAngle(double time) {
        return time * (Math.PI * 2) / 48 + Math.PI / 2;
    }


    private int calcXPosition(double angle) {
        // Subtracts half the text width and adds half its height because drawText places the left
        // end of the baseline at the given point.
        return (int) (getCenterX() + Math.cos(angle) * mRadius - mRect.width() / 2);
    }


    private int calcYPosition(double angle) {
        return (int) (getCenterY() + Math.sin(angle) * mRadius + mRect.height() / 2);
    }


    private int calcThumbXPosition(double angle) {
        // The thumb circle is the clock edge plus mPadding/2, for example (int)(320 + 40 - 15 +
        // 20) = 365.
        int radius = (int) (mRadius + mPadding - (int) mFontSize / 2 + mPadding / 2);
        return (int) (getCenterX() + Math.cos(angle) * radius);
    }


    private int calcThumbYPosition(double angle) {
        int radius = (int) (mRadius + mPadding - (int) mFontSize / 2 + mPadding / 2);
        return (int) (getCenterY() + Math.sin(angle) * radius);
    }


    private int calcLineStartXPosition(double angle, int radius) {
        // Callers pass a radius one mFontSize short of the point they want, because this adds
        // mFontSize back.
        radius = (int) (radius + mFontSize);
        return (int) (getCenterX() + Math.cos(angle) * radius);
    }


    private int calcLineStartYPosition(double angle, int radius) {
        radius = (int) (radius + mFontSize);
        return (int) (getCenterY() + Math.sin(angle) * radius);
    }


    /**
     * Inverse of calcPickerAngle. Flipping both axes and taking atan2(x, y) makes "straight down"
     * read as PI, so (PI - radians) / 2PI is 0 there and grows clockwise. For a touch to the left
     * of center, atan2 gives PI/2 and (PI - PI/2) / 2PI = 0.25, which is step 12, where
     * calcPickerAngle puts it.
     */
    private int calculateNewValue(float xPos, float yPos) {
        float xPosCentered = (xPos - getCenterX()) * (-1.0f);
        float yPosCentered = (yPos - getCenterY()) * (-1.0f);
        double radians = Math.atan2(xPosCentered, yPosCentered);
        radians = (Math.PI - radians) / (Math.PI * 2);
        // Truncation picks the step whose sector holds the touch: a fraction of 0.26 gives 12.48,
        // which is step 12. A fraction of exactly 1 would give 48, and the modulo folds it to 0,
        // keeping results from 0 to 47.
        int result = (int) (48 * radians);
        result = result % 48;
        return result;
    }


    /**
     * Sets one lower limit for both thumbs. Like every setter here, it does not call invalidate,
     * so the change shows on the next draw.
     */
    public void setMinTimes(int minTime) {
        this.mMinTimeStartPicker = minTime;
        this.mMinTimeEndPicker = minTime;
    }


    public void setMaxTimes(int maxTime) {
        this.mMaxTimeStartPicker = maxTime;
        this.mMaxTimeEndPicker = maxTime;
    }


    /**
     * Returns the start thumb's limit only; the end thumb's limit may differ after
     * setMinTimeEndPicker.
     */
    public int getMinTime() {
        return mMinTimeStartPicker;
    }


    public int getMaxTime() {
        return mMaxTimeStartPicker;
    }


    /**
     * Stores the value as given, without the range and minimum-period checks that dragging
     * applies.
     */
    public void setStartTime(int startTime) {
        this.mStartTime = startTime;
    }


    public void setEndTime(int endTime) {
        this.mEndTime = endTime;
    }


    public int getStartTime() {
        return mStartTime;
    }


    public int getEndTime() {
        return mEndTime;
    }


    public void setWorkDayStartTime(int workDayStartTime) {
        this.mWorkDayStartTime = workDayStartTime;
    }


    public void setWorkDayEndTime(int workDayEndTime) {
        this.mWorkDayEndTime = workDayEndTime;
    }


    /**
     * Also controls the range outlines, since onDraw draws them only when this is 0.
     */
    public void setMinPeriod(int minPeriod) {
        this.mMinPeriod = minPeriod;
    }


    public void setMinTimeStartPicker(int minTimeStartPicker) {
        this.mMinTimeStartPicker = minTimeStartPicker;
    }


    public void setMaxTimeStartPicker(int maxTimeStartPicker) {
        this.mMaxTimeStartPicker = maxTimeStartPicker;
    }


    public void setMinTimeEndPicker(int minTimeEndPicker) {
        this.mMinTimeEndPicker = minTimeEndPicker;
    }


    public void setMaxTimeEndPicker(int maxTimeEndPicker) {
        this.mMaxTimeEndPicker = maxTimeEndPicker;
    }


    public void setOnTimePickedListener(OnTimePickedListener onTimePickedListener) {
        this.mOnTimePickedListener = onTimePickedListener;
    }


    /**
     * onTimeChanged fires on every ACTION_MOVE with the current steps. isChangingTime fires after
     * DOWN, UP and CANCEL and tells whether a thumb is held.
     */
    public interface OnTimePickedListener {
        void onTimeChanged(int startTime, int endTime);

        void isChangingTime(boolean isChanging);
    }


    /**
     * Touch square around a drawn thumb: drawPicker sets all four sides through set, and
     * onTouchEvent reads them.
     */
    private class PickerThumb {

        private int mLeft;
        private int mTop;
        private int mRight;
        private int mBottom;

        public PickerThumb() {
        }


        public void set(int left, int top, int right, int bottom) {
            mLeft = left;
            mTop = top;
            mRight = right;
            mBottom = bottom;
        }


        public int getLeft() {
            return mLeft;
        }


        public void setLeft(int left) {
            mLeft = left;
        }


        public int getTop() {
            return mTop;
        }


        public void setTop(int top) {
            this.mTop = top;
        }


        public int getRight() {
            return mRight;
        }


        public void setRight(int right) {
            this.mRight = right;
        }


        public int getBottom() {
            return mBottom;
        }

    }

}
