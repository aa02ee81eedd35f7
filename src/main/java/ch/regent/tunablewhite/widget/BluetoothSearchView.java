package ch.regent.tunablewhite.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import ch.regent.tunablewhite.R;

import java.util.Arrays;

/**
 * Bluetooth search view, with concentric moving circles
 * providing a reverse array visual of a bluetooth symbol
 * along a bluetooth signal.
 */
public class BluetoothSearchView extends View {

  private static final int MAX_SCALE = 2;

  /**
   * Wave scales, kept sorted ascending so smaller waves draw first; each grows from 0 to MAX_SCALE
   * and then restarts at 0.
   */
  private float[] waves = {0.5f, 1f, 1.5f, 2f};

  private Paint mPaint;
  private RectF mRectF;

  // Actual icon info
  private Drawable mIcon;
  private Matrix mMatrix;
  private boolean isInit;
  private boolean mShowAnimation = true; // Auto-plays animation instead of statically show the icon
  private int mWaveColor;

  public BluetoothSearchView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);

    TypedArray a = context.getTheme().obtainStyledAttributes(
        attributeSet, R.styleable.BluetoothSearchView, 0, 0);

    try {
      mWaveColor = a.getColor(R.styleable.BluetoothSearchView_waveColor, Color.WHITE);
      mShowAnimation = a.getBoolean(R.styleable.BluetoothSearchView_showAnimation, false);
    } finally {
      a.recycle();
    }
  }

  private void init() {

    Resources res = getResources();
    if (res != null) {
      mPaint = new Paint();
      mRectF = new RectF();
      mIcon = res.getDrawable(R.drawable.ic_pairing_bluetooth_active);
      mMatrix = new Matrix();

      isInit = true;
    } else {
      isInit = false;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Width follows the given spec and the height is 3 times the height of the icon
    Drawable icon = getResources().getDrawable(R.drawable.ic_pairing_bluetooth_active);
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), icon.getIntrinsicHeight() * 3);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Resources are loaded lazily on the first draw. If they are unavailable, init leaves isInit
    // false and the fields stay null.
    if (!isInit) {
      init();
    }

    // Places the bluetooth icon horizontally centred at the bottom of the view
    int right = this.getWidth();
    int bottom = this.getHeight();

    mIcon.setBounds(right / 2 - getIconWidth() / 2, bottom - getIconHeight(), right / 2 + getIconWidth() / 2, bottom);

    if (mShowAnimation) {
      updateArray();

      for (int i = 0, z = waves.length; i < z; i++) {
        // Each wave concatenates its own matrix, so the canvas is saved and restored to keep
        // scales from stacking across waves.
        canvas.save();
        draw(canvas, waves[i]);
        canvas.restore();
      }
    }

    mPaint.reset();
    mPaint.setColor(Color.BLACK);
    // A black disc behind the icon hides the wave arcs' filled centres where the icon sits.
    canvas.drawCircle(getCenterX(), getHeight() - getIconHeight() / 2, getIconWidth() / 3, mPaint);
    mIcon.draw(canvas);


    if (mShowAnimation) {
      // This keeps the animation running by scheduling the next frame 50 ms later, as long as
      // animation stays enabled.
      postInvalidateDelayed(50);
    }
  }

  /**
   * Updates wave array with new value, and resets its value if reaching max scale
   */
  private void updateArray() {
    for (int i = 0, z = waves.length; i < z; i++) {
      if (waves[i] < MAX_SCALE) {
        // With a 0.075 step, a wave needs about 27 frames to go from 0 to 2, roughly 1.3 s at the
        // 50 ms redraw delay.
        waves[i] += 0.075f;
      } else {
        waves[i] = 0f;
      }
    }
    // Sorting after a reset moves the wave that restarted at 0 to the front, so draw order stays
    // smallest to largest.
    Arrays.sort(waves);
  }

  private int getIconWidth() {
    return mIcon.getIntrinsicWidth();
  }

  private int getIconHeight() {
    return mIcon.getIntrinsicHeight();
  }

  /**
   * @param canvas Canvas the current canvas to draw on
   * @param scale  float the current scale of the animation
   */
  private void draw(Canvas canvas, float scale) {
    // The vertical scale is twice the horizontal one, so arcs stretch upwards. The pivot is the
    // icon's centre, so every wave grows out of the icon.
    mMatrix.setScale(scale, scale * 2f, getCenterX(), getHeight() - getIconHeight() / 2);
    canvas.concat(mMatrix);
    this.drawArc(canvas, this.getIconWidth(), this.getIconHeight(), scale);
  }

  /**
   * Draws one wave arc, fading out as its scale grows.
   *
   * @param canvas     the canvas to draw on
   * @param iconWidth  half the width of the arc bounds
   * @param iconHeight the height of the arc bounds
   * @param scale      the current scale of the wave
   */
  private void drawArc(Canvas canvas, int iconWidth, int iconHeight, float scale) {
    mPaint.reset();
    mPaint.setColor(mWaveColor);
    mPaint.setAntiAlias(true);
    // Alpha runs from 0 at scale 0 to 255 at scale 2, so the painted opacity of 255 - alpha fades
    // each wave out as it reaches MAX_SCALE.
    int alpha = (int) (scale / 2 * 255);
    if (alpha > 255) {
      alpha = 255;
    }
    mPaint.setAlpha(255 - alpha);
    mRectF.set(
        this.getCenterX() - iconWidth,
        this.getHeight() - iconHeight,
        this.getCenterX() + iconWidth,
        this.getHeight());
    // A filled wedge of 170 degrees starting at 185, so it spans the upper half and leaves 5
    // degrees clear at each side.
    canvas.drawArc(mRectF, 185, 170, true, mPaint);
  }

  private int getCenterX() {
    return getWidth() / 2;
  }

  private int getCenterY() {
    return getHeight() / 2;
  }

  /**
   * Only enabling triggers a redraw. Disabling takes effect by not scheduling the next frame.
   */
  public void showAnimation(boolean show) {
    mShowAnimation = show;
    if (mShowAnimation) {
      invalidate();
    }
  }
}
