/*
 * Draws a list of strings as a wheel and turns vertical drags into a new selection. selectedIndex
 * and moveOffset are the shared state: onTouchEvent changes them as the finger moves, onDraw reads
 * them to place every row, and setData and setSelected put the offset back to zero. The listener
 * hears only selections made by dragging, and only when the gesture ends on a different entry from
 * the one it started on.
 */
package com.privirix.qcsdk.abroad.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical scroll wheel of strings: the selected entry is drawn large in the middle, its
 * neighbours smaller and fainter above and below. Dragging moves the wheel; on release it
 * settles on the nearest entry and, if that entry changed, tells the listener.
 */
public class PickerView extends View {
    public interface OnSelectListener {
        void onSelect(String text);
    }

    /** Rows shown at once; the view's height is split evenly between them. */
    private static final int VISIBLE_ROWS = 5;

    private final List<String> data = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedIndex;
    /**
     * Selection when the current touch went down; compared on release to decide whether the
     * listener is told.
     */
    private int indexAtDown;
    /** Drag distance of the wheel from the selected entry's centre, in pixels; down is positive. */
    private float moveOffset;
    /**
     * Finger y of the previous event, so each MOVE adds only the distance travelled since then.
     */
    private float lastY;
    /**
     * When false, touches are not consumed, so they pass to the parent and the wheel stays put.
     */
    private boolean canScroll = true;
    private OnSelectListener onSelectListener;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
    }

    /** Replaces the entries and selects the first one. */
    public void setData(List<String> list) {
        data.clear();
        data.addAll(list);
        selectedIndex = 0;
        moveOffset = 0;
        invalidate();
    }

    /** Selects the entry equal to the text; an absent text changes nothing. No listener call. */
    public void setSelected(String text) {
        setSelected(data.indexOf(text));
    }

    /** Selects the entry at the index; an index out of range changes nothing. No listener call. */
    public void setSelected(int index) {
        if (index >= 0 && index < data.size()) {
            selectedIndex = index;
            moveOffset = 0;
            invalidate();
        }
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    private float rowHeight() {
        // A 500 px tall view gives 100 px rows; before layout the height is 0, which onDraw treats
        // as nothing to draw.
        return getHeight() / (float) VISIBLE_ROWS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowHeight = rowHeight();
        if (data.isEmpty() || rowHeight <= 0) {
            return;
        }
        float centreX = getWidth() / 2f;
        float centreY = getHeight() / 2f;
        float maxTextSize = rowHeight * 0.6f;
        float minTextSize = maxTextSize * 0.5f;
        // One row beyond each edge is drawn (3 on each side for 5 rows), so a row sliding in
        // during a drag already appears.
        int reach = VISIBLE_ROWS / 2 + 1;
        for (int i = -reach; i <= reach; i++) {
            int index = selectedIndex + i;
            if (index < 0 || index >= data.size()) {
                continue;
            }
            float distance = i * rowHeight + moveOffset;
            // 1 in the middle, falling to 0 at the top and bottom edges.
            float nearness = Math.max(0f, 1f - Math.abs(distance) / centreY);
            // With 100 px rows, centreY is 250 and sizes run 30 to 60; a row 100 px off centre has
            // nearness 0.6, so size 30 + 30 * 0.6 = 48 and alpha 60 + 195 * 0.6 = 177.
            paint.setTextSize(minTextSize + (maxTextSize - minTextSize) * nearness);
            paint.setAlpha((int) (60 + 195 * nearness));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs on
            // the row's y instead of resting them on it.
            float baseline = centreY + distance - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(data.get(index), centreX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here on DOWN means no later events of that gesture reach this view.
        if (!canScroll || data.isEmpty()) {
            return false;
        }
        float rowHeight = rowHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                indexAtDown = selectedIndex;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag once it has
                    // started here.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveOffset += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down brings earlier entries to the middle, dragging up later ones.
                while (moveOffset > rowHeight / 2 && selectedIndex > 0) {
                    selectedIndex--;
                    // Keeps the drawn position continuous: with 100 px rows, a 130 px downward
                    // drag becomes one entry earlier plus 30 px.
                    moveOffset -= rowHeight;
                }
                while (moveOffset < -rowHeight / 2 && selectedIndex < data.size() - 1) {
                    selectedIndex++;
                    moveOffset += rowHeight;
                }
                // At either end the wheel gives at most half a row.
                moveOffset = Math.max(-rowHeight / 2, Math.min(rowHeight / 2, moveOffset));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps straight to the entry now in the middle; no fling or settling animation
                // runs.
                moveOffset = 0;
                invalidate();
                // CANCEL takes this path too, so a cancelled drag that crossed an entry still
                // reports the new one.
                if (selectedIndex != indexAtDown && onSelectListener != null) {
                    onSelectListener.onSelect(data.get(selectedIndex));
                }
                break;
            default:
                break;
        }
        // True for every action keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }
}
