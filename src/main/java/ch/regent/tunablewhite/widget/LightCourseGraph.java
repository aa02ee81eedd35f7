/*
 * Draws a time-versus-temperature curve from two parallel int arrays and reports the temperature
 * and colour at a chosen time. The interior entries of the arrays become data points. createPath
 * records their time and temperature bounds and joins them with a smooth line-and-cubic path
 * through neighbour midpoints. It then maps the path to pixels with a cached matrix that fits the
 * bounds into a padded rectangle, with temperature growing upward. Setup runs lazily in onDraw
 * while mIsInit is false, and each draw evaluates the same curve at mCurrentTime with getYAtX,
 * paints grid, labels, curve and fill, and passes the result to the listener.
 */
package ch.regent.tunablewhite.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import ch.regent.tunablewhite.R;

import java.util.ArrayList;

public class LightCourseGraph extends View {
    /**
     * Temperature of the middle grid line, and the pivot between the two colour blends in
     * createColorForTemperature.
     */
    private static final int CENTER_LINE_Y = 4000;

    /**
     * Parallel arrays read index by index; initCoordSystem builds nothing unless both are set and
     * have equal length.
     */
    private int[] mLightTime;
    private int[] mLightTemperature;

    private int mCurrentTime;
    private float mPadding;
    private float mFontSize;

    /**
     * Data points in time and temperature units, not transformed, so getYAtX works in those units;
     * mPath holds the same curve already mapped to pixels.
     */
    private ArrayList<Point> mPoints;
    private Path mPath;
    private Paint mPaint;
    /**
     * Cleared when new arrays arrive or setup fails, so the next onDraw runs initCoordSystem
     * again.
     */
    private boolean mIsInit;

    /**
     * Bounds of the points, written by createPath and read by the matrix, grid lines, labels and
     * graph gradient.
     */
    private float mCCTmin;
    private float mCCTmax;
    private float mTimeMin;
    private float mTimeMax;
    /**
     * Scratch rectangle shared by text measuring and the plot-area computation, so its contents
     * last only until the next getTextBounds or set call.
     */
    private Rect mRect;

    /**
     * Built once and cached; setLightTimeAndTemperature nulls it so a new data range gets a new
     * mapping.
     */
    private Matrix mMatrix;
    private LinearGradient mGraphGradient;
    private LinearGradient mGraphFillGradient;
    private LinearGradient mGraphCurrentTimeGradient;

    private OnGraphChangedListener mGraphListener;

    public interface OnGraphChangedListener {
        public void onTimeAndKelvinChanged(int time, int temperature, int temperatureColor);
    }

    /**
     * Read only when drawing the current-value circle, so a change shows on the next redraw.
     */
    private boolean mShowBlurMask = true;

    public LightCourseGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the array; the points are rebuilt from it the next time initCoordSystem runs,
     * which onDraw does only while mIsInit is false.
     */
    public void setLightTime(int data[]) {
        mLightTime = data;
    }

    public void setLightTemperature(int data[]) {
        mLightTemperature = data;
    }

    public void setLightTimeAndTemperature(int time[], int temperature[]) {
        mLightTime = time;
        mLightTemperature = temperature;
        // Dropping the cached matrix and gradient lets them be rebuilt from the new bounds;
        // invalidate then leads to onDraw, which initialises again.
        mMatrix = null;
        mGraphGradient = null;
        mIsInit = false;
        invalidate();
    }

    private void initCoordSystem() {
        if (mLightTemperature == null || mLightTime == null ||
                mLightTemperature.length != mLightTime.length) {
            mIsInit = false;
            return;
        }
        Resources res = this.getResources();
        if (res != null) {
            mIsInit = true;
            mPaint = new Paint();
            mRect = new Rect();
            mPadding = res.getDimension(R.dimen.time_picker_padding);
            mFontSize = res.getDimension(R.dimen.scala_text);
            // Must run before the fill gradients because createPath computes mTimeMin, mTimeMax,
            // mCCTmin and mCCTmax, which the matrix and graph gradient depend on.
            initPointsAndPath();

            // Both fills span 0 to getHeight, so they use the height the view has at the first
            // successful draw.
            mGraphFillGradient = new LinearGradient(0, 0, 0, this.getHeight(),
                    ColorMixer.getColor(R.color.graph_gradient_top, this.getContext()), ColorMixer.getColor(R.color.graph_gradient_bottom, this.getContext()),
                    Shader.TileMode.REPEAT);

            mGraphCurrentTimeGradient = new LinearGradient(0, 0, 0, this.getHeight(),
                    ColorMixer.getColor(R.color.graph_current_time_gradient_top, this.getContext()),
                    ColorMixer.getColor(R.color.graph_current_time_gradient_bottom, this.getContext()),
                    Shader.TileMode.REPEAT);
        } else {
            mIsInit = false;
        }
    }

    private void initPointsAndPath() {
        mPoints = new ArrayList<Point>();
        // The first and last array entries are skipped; for arrays of length 6, indices 1 to 4
        // become four points.
        for (int i = 1; i < mLightTemperature.length - 1; i++) {
            mPoints.add(new Point(mLightTime[i], mLightTemperature[i]));
        }
        mPath = createPath();
        // Built after createPath so its colour stops use the new mCCTmin and mCCTmax.
        mGraphGradient = getGraphGradient();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.i("Graph", "onDraw");
        if (!mIsInit) {
            initCoordSystem();
        }
        // Covers failed setup, where mPoints is still null, and arrays too short to yield an
        // interior point.
        if (mPoints == null || mPoints.size() == 0) {
            return;
        }
        int kelvin = (int) getYAtX(mCurrentTime);
        drawHorizontalLines(canvas);
        drawNumeralForX(canvas);
        drawGraph(canvas);
        drawGradientUnderPath(canvas, mCurrentTime);
        // The listener is called on every draw, including redraws where the time did not change.
        if (mGraphListener != null) {
            mGraphListener.onTimeAndKelvinChanged(mCurrentTime, kelvin, createColorForTemperature(kelvin));
        }
    }

    private void drawHorizontalLines(Canvas canvas) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(ColorMixer.getColor(R.color.text_gray, this.getContext()));
        mPaint.setStrokeWidth(2);
        PointF a = transformPoint(mTimeMin, mCCTmin);
        PointF b = transformPoint(mTimeMax, mCCTmax);
        PointF c = transformPoint(mTimeMin, CENTER_LINE_Y);
        // Three lines span the plot width at the rows of mCCTmax, CENTER_LINE_Y and mCCTmin.
        canvas.drawLine(a.x, b.y, b.x, b.y, mPaint);
        canvas.drawLine(a.x, c.y, b.x, c.y, mPaint);
        canvas.drawLine(a.x, a.y, b.x, a.y, mPaint);

        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(this.mFontSize);
        mPaint.setColor(ColorMixer.getColor(R.color.text_gray, this.getContext()));
        String data = String.valueOf((int) mCCTmax);
        mPaint.getTextBounds(data, 0, data.length(), mRect);
        // Labels end 15 pixels left of the plot's left edge; subtracting the text bounds' centerY,
        // which is negative above the baseline, centres each label on its line.
        float pos = (int) (a.x - mRect.width() - 15);
        canvas.drawText(data, pos, b.y - mRect.centerY(), mPaint);
        data = String.valueOf(CENTER_LINE_Y);
        mPaint.getTextBounds(data, 0, data.length(), mRect);
        canvas.drawText(data, pos, c.y - mRect.centerY(), mPaint);
        data = String.valueOf((int) mCCTmin);
        mPaint.getTextBounds(data, 0, data.length(), mRect);
        canvas.drawText(data, pos, a.y - mRect.centerY(), mPaint);
    }

    private void drawNumeralForX(Canvas canvas) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(this.mFontSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(ColorMixer.getColor(R.color.text_gray, this.getContext()));
        // Example: with mTimeMin 300 and mTimeMax 1320, i starts at 330 / 60 = 5 and runs 5, 7,
        // ... 21, each drawn centred under x = i * 60, two text heights below the bottom line.
        int average_width = 60;
        String data;
        PointF pos;
        for (int i = (int) ((mTimeMin + 30) / average_width); i < (mTimeMax / average_width); i += 2) {
            data = String.valueOf(i);
            mPaint.getTextBounds(data, 0, data.length(), mRect);
            pos = transformPoint(i * average_width, mCCTmin);
            canvas.drawText(data, pos.x, pos.y + mRect.height() * 2, mPaint);
        }
    }

    private Point getCenterPoint(Point from, Point to) {
        // Integer midpoint: (0, 2700) and (120, 6500) give (60, 4600); createPath and getYAtX use
        // these midpoints as segment ends.
        return new Point((from.x + to.x) / 2, (from.y + to.y) / 2);
    }

    private Point getControlPoint(Point from, Point to) {
        // The result lies 0.3 / 1.3, about 23 percent, of the way from from toward to; from (100,
        // 3000) and to (200, 4000) give (123, 3230) after the int casts.
        double config = 0.30;
        return new Point((int) ((from.x + to.x * config) / (1 + config)),
                (int) ((from.y + to.y * config) / (1 + config))
                );
    }

    public void drawGraph(Canvas canvas) {
        if (mPath == null) {
            return;
        }
        mPaint.reset();
        mPaint.setAntiAlias(true);
        // getGraphGradient returns the cached shader, so the curve's colour follows temperature by
        // vertical position across the view height.
        mPaint.setShader(this.getGraphGradient());
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6);
        canvas.drawPath(mPath, mPaint);
    }

    private void drawGradientUnderPath(Canvas canvas, int index) {
        if (mPath == null) {
            return;
        }
        // The temperature comes from the curve in data units and is then mapped to pixels for the
        // clip edge and the marker.
        float kelvin = getYAtX(index);
        PointF curTimePos = transformPoint(index, kelvin);
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        mPaint.setShader(mGraphFillGradient);
        canvas.save();
        // Clipping at the current time's x fills only the part of the curve already passed;
        // filling the open path closes it from its last point back to its first.
        canvas.clipRect(0, 0, curTimePos.x, this.getHeight());

        canvas.drawPath(mPath, mPaint);
        canvas.restore();

        mPaint.setShader(mGraphCurrentTimeGradient);
        canvas.save();
        // A 4-pixel band centred on the current time gets its own gradient as a time marker.
        canvas.clipRect(curTimePos.x - 2, 0, curTimePos.x + 2, this.getHeight());

        canvas.drawPath(mPath, mPaint);
        canvas.restore();

        // Draw current value circle
        if (index >= mTimeMin && index <= mTimeMax) {
            // The marker is drawn only while the current time lies within the data's time range.
            int color = createColorForTemperature(kelvin);
            if (mShowBlurMask) {
                mPaint.reset();
                mPaint.setAntiAlias(true);
                // The halo fades over 60 pixels from the temperature colour to a nearly
                // transparent white, at paint alpha 100; the white 12-pixel dot is drawn over it.
                RadialGradient mask = new RadialGradient(curTimePos.x, curTimePos.y, 60, color, 0x0dffffff, Shader.TileMode.CLAMP);
                mPaint.setDither(true);
                mPaint.setAlpha(100);
                mPaint.setShader(mask);
                canvas.drawCircle(curTimePos.x, curTimePos.y, 60, mPaint);
            }
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(curTimePos.x, curTimePos.y, 12, mPaint);
        }
    }

    private LinearGradient getGraphGradient() {
        if (mGraphGradient == null) {
            // Example: with mCCTmin 2700 and mCCTmax 6500, perc is 4000 / 9200, about 0.435, so
            // the middle colour stop sits at about 0.565 of the view height.
            float perc = CENTER_LINE_Y / (mCCTmin + mCCTmax);
            int[] colors = new int[3];
            colors[0] = createColorForTemperature(mCCTmax);
            colors[1] = createColorForTemperature(CENTER_LINE_Y);
            colors[2] = createColorForTemperature(mCCTmin);
            float[] positions = new float[3];
            positions[0] = 0;
            positions[1] = 1.0f - perc;
            positions[2] = 1.0f;
            mGraphGradient = new LinearGradient(0, 0, 0, this.getHeight(), colors, positions, Shader.TileMode.REPEAT);
        }
        return mGraphGradient;
    }

    private int createColorForTemperature(float temperature) {
        int ret;

        // Above CENTER_LINE_Y the value is mixed from the 6500 and 4000 colours, below it from the
        // 4000 and 2700 colours; 5250 gives perc 0.5 in the upper half and 3350 gives perc 0.5 in
        // the lower half.
        if (temperature >= CENTER_LINE_Y) {
            float perc = (temperature - CENTER_LINE_Y) / (6500 - CENTER_LINE_Y);
            int color1 = ColorMixer.getColor(R.color.graph_kelvin_color_6500, this.getContext());
            int color2 = ColorMixer.getColor(R.color.kelvin_color_4000, this.getContext());
            ret = ColorMixer.mixTwoColors(color1, color2, perc);
        } else {
            float perc = (temperature - 2700) / (CENTER_LINE_Y - 2700);
            int color1 = ColorMixer.getColor(R.color.kelvin_color_4000, this.getContext());
            int color2 = ColorMixer.getColor(R.color.graph_kelvin_color_2700, this.getContext());
            ret = ColorMixer.mixTwoColors(color1, color2, perc);
        }
        return ret;
    }

    private Matrix getTransformationMatrix() {
        if (mMatrix == null) {
            // Plot area: left edge at padding plus 15, top at half the padding, right edge twice
            // the width of the centre label past width minus padding, bottom at height minus
            // padding.
            int padding = (int) mPadding;
            String data = String.valueOf(CENTER_LINE_Y);
            mPaint.getTextBounds(data, 0, data.length(), mRect);
            int x = mRect.width() * 2;
            mRect.set(padding + 15, padding / 2, this.getWidth() - padding + x, this.getHeight() - padding);
            mMatrix = new Matrix();
            // Shifts the minima to the origin and scales the spans to the plot size, with y
            // negated so higher temperatures go up. It then moves the origin to the plot's
            // bottom-left, so mCCTmin lands on the bottom edge and mCCTmax on the top.
            mMatrix.setTranslate(-mTimeMin, -mCCTmin);
            mMatrix.postScale(mRect.width() / (mTimeMax - mTimeMin), -mRect.height() / (mCCTmax - mCCTmin));
            mMatrix.postTranslate(mRect.left, mRect.height() + mRect.top);
        }
        return mMatrix;
    }

    private PointF transformPoint(float x, float y) {
        // Maps one data-unit point through the same matrix as the path, so lines, labels and
        // markers line up with the curve.
        float[] src = new float[] { x, y };
        float[] dst = new float[] { 0, 0 };
        getTransformationMatrix().mapPoints(dst, src);
        return new PointF(dst[0], dst[1]);
    }

    /**
     * Bounds are gathered from the points while the path is built, so getTransformationMatrix at
     * the end sees the final range. A single point leaves mTimeMax equal to mTimeMin and mCCTmax
     * equal to mCCTmin, which makes the scale divide by zero.
     */
    private Path createPath() {
        if (mPoints == null || mPoints.isEmpty()) {
            return null;
        }
        Point original = mPoints.get(0);
        this.mCCTmin = original.y;
        this.mCCTmax = original.y;
        this.mTimeMin = original.x;
        this.mTimeMax = original.x;
        Point c = new Point(0, 0);
        Path path = new Path();
        for (int i = 1; i < mPoints.size(); i++) {
            Point before = mPoints.get(i - 1);
            Point to = mPoints.get(i);
            Point nc = getCenterPoint(before, to);
            if (this.mCCTmin > to.y) {
                this.mCCTmin = to.y;
            }
            if (this.mCCTmax < to.y) {
                this.mCCTmax = to.y;
            }
            if (this.mTimeMin > to.x) {
                this.mTimeMin = to.x;
            }
            if (this.mTimeMax < to.x) {
                this.mTimeMax = to.x;
            }
            // The first segment is a straight line from the first point to the first midpoint.
            // Later segments are cubics from the previous midpoint c to the new midpoint, with
            // both control points pulled toward the shared point before. After the last cubic, a
            // straight line reaches the last point.
            if (i == 1) {
                path.setLastPoint(before.x, before.y);
                path.lineTo(nc.x, nc.y);
            } else {
                Point c1 = getControlPoint(before, c);
                Point c2 = getControlPoint(before, nc);
                path.cubicTo(c1.x, c1.y, c2.x, c2.y, nc.x, nc.y);
                if (i + 1 == mPoints.size()) {
                    path.lineTo(to.x, to.y);
                }
            }
            c = nc;
        }
        // Transformed only after the loop, because the matrix is built from the bounds, which are
        // final only then.
        path.transform(getTransformationMatrix());
        return path;
    }

    /**
     * Returns the curve's temperature at time xpos by following the same pieces as createPath, in
     * data units; with fewer than four points it returns mCCTmin.
     */
    private float getYAtX(int xpos) {
        if (mPoints == null) {
            return -1;
        } else if (mPoints.size() < 4) {
            return this.mCCTmin;
        }
        Point pointFirst = mPoints.get(0);
        if (xpos <= pointFirst.x) {
            return pointFirst.y;
        }
        Point pointLast = mPoints.get(mPoints.size() - 1);
        if (xpos >= pointLast.x) {
            return pointLast.y;
        }
        Point c = pointFirst;
        Point nc = getCenterPoint(c, mPoints.get(1));
        // Before the first midpoint the curve is the straight line from the first point, so linear
        // interpolation applies; point (100, 3000) and midpoint (200, 4000) give 3500 at xpos 150.
        if (xpos <= nc.x) {
            return c.y + (((float) (xpos - c.x) / (nc.x - c.x)) * (nc.y - c.y));
        }
        c = pointLast;
        nc = getCenterPoint(c, mPoints.get(mPoints.size() - 2));
        // Past the last midpoint the same applies to the final straight line to the last point.
        if (xpos >= nc.x) {
            return c.y + (((float) (xpos - c.x) / (nc.x - c.x)) * (nc.y - c.y));
        }
        c = getCenterPoint(pointFirst, mPoints.get(1));
        // Scans for the first segment whose end midpoint is at or past xpos and rebuilds its
        // control points as createPath does. It then finds the t whose x matches xpos and
        // evaluates y by repeated interpolation at that t.
        for (int i = 2; i < mPoints.size(); i++) {
            pointFirst = mPoints.get(i - 1);
            nc = getCenterPoint(pointFirst, mPoints.get(i));
            if (xpos <= nc.x) {
                Point c1 = getControlPoint(pointFirst, c);
                Point c2 = getControlPoint(pointFirst, nc);
                float t = findPerc(xpos, c.x, c1.x, c2.x, nc.x);
                float mix1 = getPt(c.y, c1.y, t);
                float mix2 = getPt(c1.y, c2.y, t);
                float mix3 = getPt(c2.y, nc.y, t);
                mix1 = getPt(mix1, mix2, t);
                mix3 = getPt(mix2, mix3, t);
                mix1 = getPt(mix1, mix3, t);
                return mix1;
            }
            c = nc;
        }
        return mCCTmin;
    }

    // Bisection search for the curve parameter whose x value matches pos
    private float findPerc(float pos, float a, float b, float c, float d) {
        // Starts at t 0.5 and moves by 0.25, 0.125 and so on toward pos, relying on x growing with
        // t along the segment; it stops once x is within 0.1 of pos.
        float dt = 0.5f;
        float tp = 0.25f;
        float ret = 0;
        float x, mix1, mix2, mix3;
        while (true) {
            mix1 = getPt(a, b, dt);
            mix2 = getPt(b, c, dt);
            mix3 = getPt(c, d, dt);
            mix1 = getPt(mix1, mix2, dt);
            mix3 = getPt(mix2, mix3, dt);
            x = pos - getPt(mix1, mix3, dt);
            if (Math.abs(x) < 0.1) {
                ret = dt;
                break;
            }
            if (x > 0) {
                dt += tp;
            } else if (x < 0) {
                dt -= tp;
            }
            tp = tp / 2;
        }
        return ret;
    }

    /* A curve within a cubic Bezier is completely defined by four points: Two 'anchor points' denote the start and
     end of the curve, and two 'control points' which define the shape of the curve. Bezier curves may also be
     * constructed in higher dimensions*/
    private float getPt(float n1, float n2, float perc) {
        // Linear interpolation, so getPt(2700, 4000, 0.5) gives 3350; nested calls evaluate the
        // cubic in findPerc and getYAtX.
        float diff = n2 - n1;
        return n1 + (diff * perc);
    }

    public void setOnGraphChangedListener(OnGraphChangedListener l) {
        mGraphListener = l;
    }

    public void setCurrentTime(int time) {
        // invalidate leads to onDraw, which recomputes the temperature and calls the listener with
        // it.
        mCurrentTime = time;
        invalidate();
    }

    public void setShowBlurMask(boolean show) {
        // Takes effect on the next draw, since nothing here calls invalidate.
        mShowBlurMask = show;
    }
}
