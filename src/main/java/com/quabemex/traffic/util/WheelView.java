/*
 * Draws a vertical picker: a tinted band marks the middle row, which holds the adapter's current
 * item, with its neighbours above and below. onTouchEvent turns a vertical drag into an offset.
 * Each time the offset passes a full row height, the view steps currentItem and tells the changed
 * listeners. Scroll listeners hear when a drag starts and when the finger lifts. The view's height
 * is fixed at visibleItems rows, so setVisibleItems changes the size while setAdapter changes the
 * content.
 */
package com.quabemex.traffic.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.quabemex.traffic.traffic.action.OnWheelChangedListener;
import com.quabemex.traffic.traffic.action.OnWheelScrollListener;
import com.quabemex.traffic.traffic.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件: shows visibleItems rows of the adapter around the current item, which sits in the
 * middle band. Dragging up or down moves the current item one row per row height.
 */
public class WheelView extends View {

	private WheelAdapter adapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	private final int itemHeight;
	private float lastY, offset;
	private boolean scrolling;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		bandPaint.setColor(Color.parseColor("#3320a0e8"));
		// The row height is twice the 18sp text size and is fixed at construction; both measuring
		// and scrolling use it.
		itemHeight = (int) (textPaint.getTextSize() * 2);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height ignores the parent's spec; for example, 5 rows of 40px give 200px.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), itemHeight * visibleItems);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int centerY = getHeight() / 2;
		canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, bandPaint);
		if (adapter == null) return;
		// Draws one extra row past each end so rows sliding in during a drag are visible;
		// visibleItems 5 draws i from -3 to 3. Indexes beyond the adapter's ends return null and
		// are skipped.
		for (int i = -visibleItems / 2 - 1; i <= visibleItems / 2 + 1; i++) {
			String text = adapter.getItem(currentItem + i);
			if (text == null) continue;
			textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// Row i sits i row heights from the centre, shifted by the drag offset. Subtracting
			// half of ascent plus descent centres the glyphs vertically on that line.
			float y = centerY + i * itemHeight + offset - (textPaint.ascent() + textPaint.descent()) / 2;
			canvas.drawText(text, getWidth() / 2, y, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no adapter set, touches are consumed but ignored.
		if (adapter == null) return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling) {
				scrolling = true;
				for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
			}
			// A downward drag makes the offset positive, which moves earlier items toward the
			// band.
			offset += event.getY() - lastY;
			lastY = event.getY();
			// Each full row of drag moves one item: offset 95 with a row height of 40 steps twice
			// and leaves 15. At item 0 the offset is not reduced and keeps growing while the
			// finger moves down.
			while (offset >= itemHeight && currentItem > 0) {
				offset -= itemHeight;
				setCurrent(currentItem - 1);
			}
			// Does the same for upward drags, stopping at the last item.
			while (offset <= -itemHeight && currentItem < adapter.getItemsCount() - 1) {
				offset += itemHeight;
				setCurrent(currentItem + 1);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release the leftover offset is dropped, so the wheel snaps to the current item
			// without animation; currentItem was already updated during the drag.
			offset = 0;
			invalidate();
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
			}
			break;
		}
		return true;
	}

	/**
	 * Listeners get the old and new index on every single step, so a long drag fires one call per
	 * row passed.
	 */
	private void setCurrent(int item) {
		int old = currentItem;
		currentItem = item;
		for (OnWheelChangedListener l : changingListeners) l.onChanged(this, old, item);
	}
}
