// Stand-in for Material Range Bar (com.appyvet.materialrangebar), which Maven Central does not
// serve: a slider over evenly spaced ticks with one thumb (the right pin). Ticks run from
// app:rangeBarTickStart to app:rangeBarTickEnd in steps of app:rangeBarTickInterval (defaults
// 0, 100, 1); each tick can have its own colour, and labels can be spread under the bar.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telvilix.R;

import java.util.ArrayList;
import java.util.List;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onTouchStarted(RangeBar rangeBar);

        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);

        void onTouchEnded(RangeBar rangeBar);
    }

    public interface PinTextFormatter {
        String getText(String value);
    }

    private final float mTickStart;
    private final float mTickInterval;
    private final int mTickCount;
    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mRightIndex;
    private boolean mDrawTicks = true;
    private boolean mDragging;
    private int mBarColor = 0xFFCCCCCC;
    private int mTickDefaultColor = Color.BLACK;
    private int mConnectingLineColor = 0xFF3F51B5;
    private int mThumbColor = 0xFF3F51B5;
    private int mThumbBoundaryColor = 0xFF3F51B5;
    private int mPinColor = 0xFF3F51B5;
    private List<Integer> mTickColors = new ArrayList<>();
    private CharSequence[] mTickBottomLabels;
    private PinTextFormatter mPinTextFormatter = value -> value;
    private OnRangeBarChangeListener mListener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar);
        float start = a.getFloat(R.styleable.RangeBar_rangeBarTickStart, 0f);
        float end = a.getFloat(R.styleable.RangeBar_rangeBarTickEnd, 100f);
        float interval = a.getFloat(R.styleable.RangeBar_rangeBarTickInterval, 1f);
        a.recycle();
        mTickStart = start;
        mTickInterval = interval > 0f ? interval : 1f;
        mTickCount = Math.max(2, Math.round((end - start) / mTickInterval) + 1);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    public void setPinTextFormatter(PinTextFormatter formatter) {
        mPinTextFormatter = formatter;
        invalidate();
    }

    public void setDrawTicks(boolean drawTicks) {
        mDrawTicks = drawTicks;
        invalidate();
    }

    public void setPinColor(int color) {
        mPinColor = color;
        invalidate();
    }

    public void setThumbColor(int color) {
        mThumbColor = color;
        invalidate();
    }

    public void setThumbBoundaryColor(int color) {
        mThumbBoundaryColor = color;
        invalidate();
    }

    public void setConnectingLineColor(int color) {
        mConnectingLineColor = color;
        invalidate();
    }

    public void setTickDefaultColor(int color) {
        mTickDefaultColor = color;
        invalidate();
    }

    /** One colour per tick, from the first; ticks past the list use the default colour. */
    public void setTickColors(ArrayList<Integer> colors) {
        mTickColors = colors != null ? colors : new ArrayList<>();
        invalidate();
    }

    /** Labels spread evenly under the bar, the first at the start and the last at the end. */
    public void setTickBottomLabels(CharSequence[] labels) {
        mTickBottomLabels = labels;
        requestLayout();
        invalidate();
    }

    /**
     * An index outside the ticks is clamped to the first or last one in this stub, whereas the
     * library's setSeekPinByIndex throws IllegalArgumentException for an out-of-bounds index.
     */
    public void setSeekPinByIndex(int index) {
        moveTo(index);
    }

    /**
     * A value is rounded to the nearest tick and then clamped: with the defaults 0, 100 and 1, a
     * value of 250.4 gives index 250, clamped to 100. The library instead throws
     * IllegalArgumentException for a value outside its tick range.
     */
    public void setSeekPinByValue(float value) {
        moveTo(Math.round((value - mTickStart) / mTickInterval));
    }

    public int getRightIndex() {
        return mRightIndex;
    }

    public String getRightPinValue() {
        return valueAt(mRightIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(dp(48) + (mTickBottomLabels != null ? dp(16) : 0));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = barLeft();
        float right = barRight();
        float y = barY();

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(2));
        mPaint.setColor(mBarColor);
        canvas.drawLine(left, y, right, y, mPaint);

        if (mDrawTicks) {
            mPaint.setStrokeWidth(Math.max(1f, dp(1)));
            float tickHalf = dp(4);
            for (int i = 0; i < mTickCount; i++) {
                int color = i < mTickColors.size() && mTickColors.get(i) != null
                        ? mTickColors.get(i) : mTickDefaultColor;
                if (Color.alpha(color) == 0) {
                    continue;
                }
                mPaint.setColor(color);
                float x = xAt(i);
                canvas.drawLine(x, y - tickHalf, x, y + tickHalf, mPaint);
            }
        }

        float thumbX = xAt(mRightIndex);
        mPaint.setStrokeWidth(dp(4));
        mPaint.setColor(mConnectingLineColor);
        canvas.drawLine(left, y, thumbX, y, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mThumbColor);
        canvas.drawCircle(thumbX, y, dp(8), mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(2));
        mPaint.setColor(mThumbBoundaryColor);
        canvas.drawCircle(thumbX, y, dp(8), mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        if (mTickBottomLabels != null && mTickBottomLabels.length > 0) {
            mPaint.setColor(mTickDefaultColor);
            mPaint.setTextSize(dp(10));
            int n = mTickBottomLabels.length;
            for (int i = 0; i < n; i++) {
                float x = n == 1 ? left : left + (right - left) * i / (n - 1);
                canvas.drawText(String.valueOf(mTickBottomLabels[i]), x, y + dp(24), mPaint);
            }
        }

        // While the thumb is dragged, a pin above it shows its value.
        String pinText = mPinTextFormatter != null ? mPinTextFormatter.getText(getRightPinValue()) : null;
        if (mDragging && pinText != null && !pinText.isEmpty()) {
            float pinY = y - dp(20);
            mPaint.setColor(mPinColor);
            canvas.drawCircle(thumbX, pinY, dp(12), mPaint);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(dp(10));
            canvas.drawText(pinText, thumbX, pinY - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onTouchStarted(this);
                }
                moveTo(indexAt(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(indexAt(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    moveTo(indexAt(event.getX()));
                }
                mDragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                if (mListener != null) {
                    mListener.onTouchEnded(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(int index) {
        int clamped = Math.max(0, Math.min(mTickCount - 1, index));
        if (clamped == mRightIndex) {
            return;
        }
        mRightIndex = clamped;
        invalidate();
        if (mListener != null) {
            mListener.onRangeChangeListener(this, 0, mRightIndex, valueAt(0), valueAt(mRightIndex));
        }
    }

    private String valueAt(int index) {
        float value = mTickStart + index * mTickInterval;
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    private int indexAt(float x) {
        float fraction = (x - barLeft()) / Math.max(1f, barRight() - barLeft());
        return Math.round(fraction * (mTickCount - 1));
    }

    private float xAt(int index) {
        return barLeft() + (barRight() - barLeft()) * index / (mTickCount - 1);
    }

    private float barLeft() {
        return getPaddingLeft() + dp(16);
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - dp(16);
    }

    private float barY() {
        return getPaddingTop() + dp(24);
    }

    private float dp(float value) {
        return value * mDensity;
    }
}
