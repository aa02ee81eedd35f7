package ch.regent.tunablewhite.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import ch.regent.tunablewhite.R;

/**
 * Extendable SeekBar with customizable thumb, and color dots along its track.
 */
public class DottedSeekBar extends AppCompatSeekBar {

  private static final int ROTATION_ANGLE = -90;

  private final boolean mIsVertical;
  private final int     mStartColor;
  private final int     mEndColor;
  private final int     mCenterColor;
  private final Paint   mDot;

  private Drawable mThumbActive;
  private Drawable mThumbDefault;

  private OnSeekBarChangeListener mOnSeekBarChangeListener;

  public DottedSeekBar(Context context) {
    super(context);
    mIsVertical = false;
    mStartColor = 0;
    mCenterColor = 0;
    mEndColor = 0;
    mDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    mDot.setStyle(Paint.Style.FILL);
  }

  public DottedSeekBar(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.seekBarStyle);
  }

  public DottedSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.getTheme().obtainStyledAttributes(
        attrs, R.styleable.DottedSeekBar, 0, 0);
    try {
      mIsVertical = a.getBoolean(R.styleable.DottedSeekBar_vertical, false);
      mStartColor = a.getColor(R.styleable.DottedSeekBar_lightBackgroundColor, 0);
      mCenterColor = a.getColor(R.styleable.DottedSeekBar_centerColor, 0);
      mEndColor = a.getColor(R.styleable.DottedSeekBar_darkBackgroundColor, 0);
      mThumbActive = a.getDrawable(R.styleable.DottedSeekBar_thumbInteractive);
      mThumbDefault = a.getDrawable(R.styleable.DottedSeekBar_thumbStatic);
    } finally {
      a.recycle();
    }

    // Paint used for the dots
    mDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    mDot.setStyle(Paint.Style.FILL);

    // Set Default thumb
    if (mThumbDefault != null) {
      setThumb(mThumbDefault);
    }
  }

  @Override
  protected final void onSizeChanged(int w, int h, int oldW, int oldH) {
    // A vertical bar is laid out as a horizontal one with width and height swapped. onDraw then
    // rotates the canvas to match.
    if (mIsVertical) {
      super.onSizeChanged(h, w, oldH, oldW);
    } else {
      super.onSizeChanged(w, h, oldW, oldH);
    }
  }

  @Override
  protected final synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (mIsVertical) {
      super.onMeasure(heightMeasureSpec, widthMeasureSpec);
      // The parent measured with swapped specs, so its result is swapped back to give the real
      // vertical size.
      setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }
  }

  @Override
  protected final void onDraw(Canvas c) {
    c.save();

    // Obtain the width or height of the seek bar according to orientation
    int length = ((mIsVertical ? getBottom() : getRight()) -
        (mIsVertical ? getTop() : getLeft()));

    // Draw dots along the seek bar
    int nDots = length / 40;
    // This uses integer division, so step is truncated. For example, 410 px with 10 dots gives
    // step 41. A bar shorter than 40 px has no dots, and is divided by 1.
    float step = (mIsVertical ? c.getHeight() : c.getWidth()) / Math.max(nDots, 1);
    float rail = (mIsVertical ? c.getWidth() : c.getHeight()) / 2;
    float startDotSide, endDotSide;
    float x, y;
    for (int i = 1; i < nDots; i++) {
      // Dot i spans 20 px centred on i*step. The first dot is shifted so it starts at step rather
      // than being centred on it.
      startDotSide = i == 1 ? 0 + step : i * step - 10;
      endDotSide = i == 1 ? 0 + step + 10 : i * step + 10;
      x = mIsVertical ? rail : (startDotSide + endDotSide) / 2;
      y = mIsVertical ? (startDotSide + endDotSide) / 2 : rail;

      // Blend from the center color towards the ends if a center color is set
      if (mCenterColor != 0) {
        // p rises from the ends towards the middle and is doubled below, so dots near the centre
        // take more of the centre colour.
        float p = i < nDots / 2 ? i * (1 / (float) nDots) : 1f - (i * (1 / (float) nDots));
        mDot.setColor(ColorMixer.mixTwoColors(mCenterColor, i > nDots / 2 ? mStartColor : mEndColor, p * 2));
      } else {
        // Without a centre colour, dots fade linearly from the start colour to the end colour as
        // i/nDots.
        mDot.setColor(ColorMixer.mixTwoColors(mStartColor, mEndColor, i * (1 / (float) nDots)));
      }
      c.drawCircle(x, y, 10, mDot);
    }

    // Rotate if vertical
    if (mIsVertical) {
      c.rotate(ROTATION_ANGLE);
      // Rotating by -90 degrees and shifting by the height maps the parent's horizontal drawing
      // onto the vertical bar.
      c.translate(-getHeight(), 0);
    }

    // Default drawing
    super.onDraw(c);

    // Restore the canvas to normal
    c.restore();
  }

  @Override
  public final void setOnSeekBarChangeListener(final OnSeekBarChangeListener l) {
    // A copy of the listener is kept because vertical touch handling calls it directly instead of
    // going through the parent.
    mOnSeekBarChangeListener = l;
    super.setOnSeekBarChangeListener(l);
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    // The parent always sees the event first, so the thumb and state update even when this method
    // returns false. A vertical bar reports its progress itself below, so the parent's listener is
    // taken away meanwhile; the parent would report the touch across the bar.
    if (mIsVertical) {
      super.setOnSeekBarChangeListener(null);
    }
    super.onTouchEvent(event);
    super.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

    if (!isEnabled()) {
      return false;
    }

    // Switch thumb
    switchThumb(event.getAction());

    // If non-vertical, stop here
    if (!mIsVertical) {
      return true;
    }

    // Continue if vertical: progress is taken from the touch position along the height
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Touch Y is inverted so the top of the bar is max progress. For example, max 100 touched
        // at y = h/4 gives 75.
        setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
        if (mOnSeekBarChangeListener != null) {
          mOnSeekBarChangeListener.onStartTrackingTouch(this);
        }
        Log.i("Action", "Down");
        break;
      case MotionEvent.ACTION_MOVE:
        setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
        if (mOnSeekBarChangeListener != null) {
          mOnSeekBarChangeListener.onProgressChanged(this, getProgress(), true);
        }
        Log.i("Action", "Move");
        break;
      case MotionEvent.ACTION_UP:
        setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
        if (mOnSeekBarChangeListener != null) {
          mOnSeekBarChangeListener.onProgressChanged(this, getProgress(), true);
          mOnSeekBarChangeListener.onStopTrackingTouch(this);
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        // Cancel keeps the current progress and reports the change as not coming from the user.
        setProgress(getProgress());
        if (mOnSeekBarChangeListener != null) {
          mOnSeekBarChangeListener.onProgressChanged(this, getProgress(), false);
          mOnSeekBarChangeListener.onStopTrackingTouch(this);
        }
        break;
    }

    return true;
  }

  /**
   * Switches the thumb according to touch event when alternative drawable set.
   */
  private void switchThumb(int eventState) {

    // Don't switch thumb if alternative thumb not set
    if (mThumbDefault == null || mThumbActive == null) {
      return;
    }

    switch (eventState) {
      case MotionEvent.ACTION_DOWN:
        setThumb(mThumbActive);
        break;
      case MotionEvent.ACTION_UP:
        setThumb(mThumbDefault);
        break;
      case MotionEvent.ACTION_CANCEL:
        setThumb(mThumbDefault);
        break;
    }
  }

  @Override
  public final void setProgress(int progress) {
    super.setProgress(progress);
    // Refreshes the thumb position after the progress changes
    onSizeChanged(getWidth(), getHeight(), 0, 0);
  }
}
