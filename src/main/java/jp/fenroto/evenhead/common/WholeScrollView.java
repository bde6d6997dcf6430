/*
 * Lets its first child be larger than itself in both directions and pans it by dragging. Children
 * are measured with no size limits, scrollTo clamps the offset so the child's far edge never
 * passes the view's edge, and each touch move becomes a scrollBy, which goes through the clamped
 * scrollTo.
 */
package jp.fenroto.evenhead.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 縦にも横にもスクロールするビューです。子ビューは折り返さない大きさで測り、ドラッグでスクロールします。
 * スクロール位置は子ビューの範囲内に収めます。
 */
public class WholeScrollView extends FrameLayout {
	private float m_last_x;
	private float m_last_y;

	public WholeScrollView(Context context) {
		this(context, null);
	}

	public WholeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
		// 幅も高さも制限せずに測るので、長い行も折り返さない
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(unspecified, unspecified);
	}

	@Override
	public void scrollTo(int x, int y) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			// Example: a child 1000 wide in a view 400 wide limits x to 0..600; a child narrower
			// than the view gives a negative upper bound, so x becomes 0.
			x = Math.max(0, Math.min(x, child.getMeasuredWidth() - getWidth()));
			y = Math.max(0, Math.min(y, child.getMeasuredHeight() - getHeight()));
		}
		super.scrollTo(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_last_x = ev.getX();
				m_last_y = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				scrollBy((int)(m_last_x - ev.getX()), (int)(m_last_y - ev.getY()));
				m_last_x = ev.getX();
				m_last_y = ev.getY();
				break;
		}
		// Returning true on every event keeps the move events of a drag coming to this view after
		// ACTION_DOWN.
		return true;
	}
}
