/*
 * Custom-drawn picker column that draws adapter text around currentItem, with the centre row
 * highlighted and followed by the label. Dragging builds up a pixel offset; each half row crossed
 * steps currentItem through setCurrentItem, which notifies listeners, and the leftover offset
 * shifts the drawing between steps. Row height is textSize plus itemHeight, both converted to
 * pixels by their setters, and measurement uses the widest item plus room for the label. Cyclic
 * mode wraps indexes modulo the item count; otherwise stepping stops at the ends.
 */
package cn.lanroren.base.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：上下拖动切换当前项，中间一行是选中项（选中背景、选中颜色与标签）。
 */
public class WheelView extends View {

	/** 可见的行数 */
	private static final int VISIBLE_ITEMS = 5;
	/** 未选中项的文字颜色 */
	private static final int ITEM_TEXT_COLOR = 0xFF999999;

	/**
	 * Null until setAdapter; drawing and touch handling do nothing until it is set.
	 */
	private WheelAdapter adapter;
	/**
	 * Index of the centre row, kept within 0 to count - 1 by setAdapter and setCurrentItem.
	 */
	private int currentItem;
	private String label;
	private boolean cyclic;
	/** 文字大小（px） */
	private float textSize;
	/** 每行文字上下留白之和（px） */
	private float itemHeight;
	private int valueTextColor = 0xFF333333;
	private Drawable centerSelectDrawable;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 拖动中未满一行的偏移（px） */
	private float scrollOffset;
	private float lastY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Defaults give 16sp text and a 20dp gap; at density 2 and font scale 1 that is 32px +
		// 40px = 72px per row.
		setTextSize(16);
		setItemHeight(20);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// 换成更短的数据时，当前项落到最后一项
		currentItem = Math.max(0, Math.min(currentItem, adapter.getItemsCount() - 1));
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	/** 显示在选中项右侧的单位 */
	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	/** 文字大小（sp） */
	public void setTextSize(int size) {
		// Stored in pixels, converted from sp so it follows the user's font scale.
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
		requestLayout();
		invalidate();
	}

	/** 每行文字上下留白之和（dp） */
	public void setItemHeight(int height) {
		itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
		requestLayout();
		invalidate();
	}

	/** 选中项的文字颜色 */
	public void setValueTextColor(int color) {
		valueTextColor = color;
		invalidate();
	}

	/** 画在选中行后面的背景 */
	public void setCenterSelectDrawable(Drawable drawable) {
		centerSelectDrawable = drawable;
		invalidate();
	}

	/** 首尾相连 */
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 选中第 index 项（首尾相连时取模，否则限制在范围内）；位置变了就通知 OnWheelChangedListener。
	 */
	public void setCurrentItem(int index) {
		// Does nothing without data, so listeners never see a change on an empty wheel.
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		// The double modulo also maps negatives: with 12 items, -1 becomes ((-1 % 12) + 12) % 12 =
		// 11; non-cyclic, -1 is clamped to 0.
		index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
		// Listeners fire only when the index actually changes.
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		invalidate();
		// Iterates a copy so a listener can add listeners during the callback.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	private float rowHeight() {
		return textSize + itemHeight;
	}

	/** 第 index 项的文字；不存在时为 null */
	private String itemText(int index) {
		int count = adapter.getItemsCount();
		// Non-cyclic indexes pass through unchanged, so rows beyond the ends come back null from
		// the adapter and onDraw skips them.
		if (cyclic && count > 0) {
			index = ((index % count) + count) % count;
		}
		return adapter.getItem(index);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint.setTextSize(textSize);
		float width = 0;
		if (adapter != null) {
			// Measures every item, so the width fits the widest text whichever item is selected.
			for (int i = 0; i < adapter.getItemsCount(); i++) {
				width = Math.max(width, paint.measureText(String.valueOf(adapter.getItem(i))));
			}
		}
		if (label != null) {
			// 文字居中，标签画在右侧：两侧各留出标签宽度
			width += 2 * paint.measureText(label);
		}
		// Adds one text size of slack plus the horizontal padding.
		width += textSize + getPaddingLeft() + getPaddingRight();
		// Asks for five rows, e.g. 5 × 72 = 360px; an exact or smaller parent spec overrides
		// either size through resolveSize.
		setMeasuredDimension(resolveSize((int) width, widthMeasureSpec),
				resolveSize((int) (rowHeight() * VISIBLE_ITEMS), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float rowHeight = rowHeight();
		float centerY = getHeight() / 2f;
		if (centerSelectDrawable != null) {
			// The highlight spans the full width and one row height centred on the view's middle.
			centerSelectDrawable.setBounds(0, (int) (centerY - rowHeight / 2), getWidth(), (int) (centerY + rowHeight / 2));
			centerSelectDrawable.draw(canvas);
		}
		if (adapter == null) {
			return;
		}
		paint.setTextSize(textSize);
		float centerX = getWidth() / 2f;
		// Ascent is negative, so -(ascent + descent) / 2 shifts the baseline until the glyphs are
		// vertically centred on y.
		float baseline = -(paint.ascent() + paint.descent()) / 2;
		// half = 3, so rows -3 to 3 are drawn: one more than visible on each side, ready to slide
		// in while scrollOffset moves everything by up to half a row.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = itemText(currentItem + i);
			if (text == null) {
				continue;
			}
			float y = centerY + i * rowHeight + scrollOffset + baseline;
			paint.setColor(i == 0 ? valueTextColor : ITEM_TEXT_COLOR);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(text, centerX, y, paint);
			if (i == 0 && label != null) {
				paint.setTextAlign(Paint.Align.LEFT);
				// The label starts past the centred value's right edge plus a gap of a quarter
				// text size.
				canvas.drawText(label, centerX + paint.measureText(text) / 2 + textSize / 4, y, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed even without an adapter.
		if (adapter == null) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				if (getParent() != null) {
					// Keeps ancestors such as a scrolling list from taking over the vertical drag.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float rowHeight = rowHeight();
				scrollOffset += event.getY() - lastY;
				lastY = event.getY();
				// 向下拖出半行换到上一项，向上拖出半行换到下一项
				while (scrollOffset > rowHeight / 2 && canMove(-1)) {
					scrollOffset -= rowHeight;
					setCurrentItem(currentItem - 1);
				}
				while (scrollOffset < -rowHeight / 2 && canMove(1)) {
					scrollOffset += rowHeight;
					setCurrentItem(currentItem + 1);
				}
				// In non-cyclic mode at an end the loops stop, and this clamp keeps the offset
				// within half a row so the last item can't be dragged further.
				scrollOffset = Math.max(-rowHeight / 2, Math.min(rowHeight / 2, scrollOffset));
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Release snaps the offset to zero without animation; the selection is whatever
				// the last step chose.
				scrollOffset = 0;
				invalidate();
				break;
		}
		return true;
	}

	/**
	 * Always true when cyclic; otherwise the target index must exist.
	 */
	private boolean canMove(int step) {
		return cyclic || (currentItem + step >= 0 && currentItem + step < adapter.getItemsCount());
	}
}
