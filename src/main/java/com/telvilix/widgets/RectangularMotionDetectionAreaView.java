package com.telvilix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.json.JSONArray;

/**
 * Grid of motion detection cells laid over a camera image. The mask is one int per row, bit c
 * set when cell c of that row detects motion. A touch toggles a block of rowGroupFactor by
 * columnGroupFactor cells; dragging applies the same value to every block passed over. A click is
 * performed when the finger is lifted, so the click listener learns of each edit.
 */
public class RectangularMotionDetectionAreaView extends View {
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint();

    private int mRows = 1;
    private int mColumns = 1;
    private int mRowGroupFactor = 1;
    private int mColumnGroupFactor = 1;
    private boolean[][] mCells = new boolean[1][1];

    /**
     * The mask last given to setAreaMask. getAreaMask hands this same object back while the
     * cells still match it, so callers can tell an edit apart by identity.
     */
    private JSONArray mGivenMask;

    private boolean mDragValue;
    private int mLastGroupRow = -1;
    private int mLastGroupColumn = -1;

    public RectangularMotionDetectionAreaView(Context context) {
        super(context);
        init();
    }

    public RectangularMotionDetectionAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RectangularMotionDetectionAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mGridPaint.setColor(Color.argb(160, 255, 255, 255));
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mSelectedPaint.setColor(Color.argb(96, 255, 64, 64));
        mSelectedPaint.setStyle(Paint.Style.FILL);
        setClickable(true);
    }

    public void setRows(int rows) {
        mRows = Math.max(1, rows);
        resetCells();
    }

    public void setColumns(int columns) {
        mColumns = Math.max(1, columns);
        resetCells();
    }

    public void setRowGroupFactor(int factor) {
        mRowGroupFactor = Math.max(1, factor);
        invalidate();
    }

    public void setColumnGroupFactor(int factor) {
        mColumnGroupFactor = Math.max(1, factor);
        invalidate();
    }

    private void resetCells() {
        mCells = new boolean[mRows][mColumns];
        mGivenMask = null;
        invalidate();
    }

    /**
     * Missing rows read as empty; rows beyond the grid are ignored.
     */
    public void setAreaMask(JSONArray mask) {
        mGivenMask = mask;
        for (int r = 0; r < mRows; r++) {
            final int rowMask = (mask != null && r < mask.length()) ? mask.optInt(r) : 0;
            for (int c = 0; c < mColumns; c++) {
                mCells[r][c] = ((rowMask >>> c) & 1) == 1;
            }
        }
        invalidate();
    }

    public JSONArray getAreaMask() {
        final int[] rows = new int[mRows];
        for (int r = 0; r < mRows; r++) {
            for (int c = 0; c < mColumns; c++) {
                if (mCells[r][c]) {
                    rows[r] |= 1 << c;
                }
            }
        }
        if (mGivenMask != null && matches(mGivenMask, rows)) {
            return mGivenMask;
        }
        final JSONArray mask = new JSONArray();
        for (int row : rows) {
            mask.put(row);
        }
        return mask;
    }

    private boolean matches(JSONArray mask, int[] rows) {
        if (mask.length() > rows.length) {
            return false;
        }
        for (int r = 0; r < rows.length; r++) {
            final int given = r < mask.length() ? mask.optInt(r) : 0;
            // Bits of columns the grid does not have are not compared.
            if ((given & ((1 << mColumns) - 1)) != rows[r]) {
                return false;
            }
        }
        return true;
    }

    public void selectAll() {
        setAll(true);
    }

    public void clear() {
        setAll(false);
    }

    private void setAll(boolean value) {
        for (boolean[] row : mCells) {
            Arrays.fill(row, value);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float cellWidth = (float) getWidth() / mColumns;
        final float cellHeight = (float) getHeight() / mRows;

        for (int r = 0; r < mRows; r++) {
            for (int c = 0; c < mColumns; c++) {
                if (mCells[r][c]) {
                    canvas.drawRect(c * cellWidth, r * cellHeight, (c + 1) * cellWidth,
                            (r + 1) * cellHeight, mSelectedPaint);
                }
            }
        }
        // Lines are drawn around blocks, the unit a touch toggles.
        for (int r = 0; r <= mRows; r += mRowGroupFactor) {
            canvas.drawLine(0, r * cellHeight, getWidth(), r * cellHeight, mGridPaint);
        }
        for (int c = 0; c <= mColumns; c += mColumnGroupFactor) {
            canvas.drawLine(c * cellWidth, 0, c * cellWidth, getHeight(), mGridPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        final int row = Math.min(mRows - 1, Math.max(0, (int) (event.getY() * mRows / getHeight())));
        final int column = Math.min(mColumns - 1, Math.max(0, (int) (event.getX() * mColumns / getWidth())));
        final int groupRow = row / mRowGroupFactor;
        final int groupColumn = column / mColumnGroupFactor;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // The first block decides whether this gesture selects or clears.
                mDragValue = !mCells[row][column];
                setGroup(groupRow, groupColumn);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (groupRow != mLastGroupRow || groupColumn != mLastGroupColumn) {
                    setGroup(groupRow, groupColumn);
                }
                return true;
            case MotionEvent.ACTION_UP:
                mLastGroupRow = -1;
                mLastGroupColumn = -1;
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                mLastGroupRow = -1;
                mLastGroupColumn = -1;
                // The blocks already changed stay changed, so the listener still hears of them.
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void setGroup(int groupRow, int groupColumn) {
        mLastGroupRow = groupRow;
        mLastGroupColumn = groupColumn;
        final int firstRow = groupRow * mRowGroupFactor;
        final int firstColumn = groupColumn * mColumnGroupFactor;
        for (int r = firstRow; r < Math.min(mRows, firstRow + mRowGroupFactor); r++) {
            for (int c = firstColumn; c < Math.min(mColumns, firstColumn + mColumnGroupFactor); c++) {
                mCells[r][c] = mDragValue;
            }
        }
        invalidate();
    }
}
