// Stand-in for the colour picker library com.flask.colorpicker, which Maven Central does not
// serve: a colour wheel (hue around the circle, saturation from the centre out, in `density`
// rings) with a lightness value applied on top. A touch picks the colour under the finger.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    /**
     * This stub offers only CIRCLE, whereas the library's enum also has FLOWER.
     */
    public enum WHEEL_TYPE {
        CIRCLE
    }

    private final Paint mWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mDensity = 10;
    // Hue, saturation and value of the selected colour.
    private final float[] mHsv = {0f, 0f, 1f};
    private OnColorChangedListener mListener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(3f * context.getResources().getDisplayMetrics().density);
    }

    public void setDensity(int density) {
        mDensity = Math.max(2, density);
        invalidate();
    }

    public void setInitialColor(int color) {
        Color.colorToHSV(color, mHsv);
        invalidate();
    }

    /** Lightness from 0 (black) to 1 (the wheel's colours). */
    public void setLightness(float lightness) {
        mHsv[2] = Math.max(0f, Math.min(1f, lightness));
        invalidate();
        notifyChanged();
    }

    public float getLightness() {
        return mHsv[2];
    }

    /**
     * The colour returned is always opaque here, because the HSV array holds no alpha and
     * setInitialColor drops it, unlike the library, which keeps an alpha value and applies it to
     * the selected colour.
     */
    public int getSelectedColor() {
        return Color.HSVToColor(mHsv);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Square, as wide as it may be.
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float radius = radius();
        if (radius <= 0f) {
            return;
        }
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{(360f - i * 60f) % 360f, 1f, 1f});
        }
        Shader sweep = new SweepGradient(w / 2f, h / 2f, hues, null);
        Shader fade = new RadialGradient(w / 2f, h / 2f, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        mWheelPaint.setShader(new ComposeShader(sweep, fade, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = radius();
        canvas.drawCircle(cx, cy, radius, mWheelPaint);
        // The lightness darkens the whole wheel.
        mShadePaint.setColor(Color.argb(Math.round((1f - mHsv[2]) * 255), 0, 0, 0));
        canvas.drawCircle(cx, cy, radius, mShadePaint);

        double angle = Math.toRadians(-mHsv[0]);
        float mx = cx + (float) (Math.cos(angle) * mHsv[1] * radius);
        float my = cy + (float) (Math.sin(angle) * mHsv[1] * radius);
        mMarkerPaint.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(mx, my, radius / (2f * mDensity), mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                pick(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                pick(event.getX(), event.getY());
                notifyChanged();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void pick(float x, float y) {
        float radius = radius();
        if (radius <= 0f) {
            return;
        }
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        float hue = (float) Math.toDegrees(Math.atan2(-dy, dx));
        float saturation = (float) Math.min(1.0, Math.hypot(dx, dy) / radius);
        mHsv[0] = (hue + 360f) % 360f;
        // Saturation moves in density steps, one per ring of the wheel.
        mHsv[1] = Math.round(saturation * (mDensity - 1)) / (float) (mDensity - 1);
        invalidate();
    }

    private void notifyChanged() {
        if (mListener != null) {
            mListener.onColorChanged(getSelectedColor());
        }
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - getPaddingLeft();
    }
}
