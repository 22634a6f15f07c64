/*
 * FrameLayout row driven by a ViewDragHelper. The helper captures only the surface (child 1),
 * clamps its left offset between closed and open, and on release settles it to one end while
 * computeScroll steps the animation. Each surface move re-places the bottom view (child 0) for the
 * show mode and passes through dispatchSwipe. dispatchSwipe maps the offset to CLOSED, MIDDLE or
 * OPEN and fires listener events on each change. Both children must exist, because the bottom
 * view's measured width is the drag distance.
 */
package lib.pelderio.smartvideophone.pkg.zlistview;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A list row of two children: the bottom view (first) and the surface (second). Dragging the
 * surface sideways away from the drag edge shows the bottom view; released past half its width
 * the row opens, else it closes.
 */
public class ZSwipeItem extends FrameLayout {
	private static final int CLOSED = 0, MIDDLE = 1, OPEN = 2;

	private final ViewDragHelper dragHelper;
	private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
	private ShowMode showMode = ShowMode.PullOut;
	private DragEdge dragEdge = DragEdge.Right;
	/**
	 * State as of the last dispatchSwipe; onLayout uses it to put the surface back where it was.
	 */
	private int status = CLOSED;
	/** No capture on a touch down: the surface is taken only by a sideways move. */
	private boolean touchDown;

	public ZSwipeItem(Context context) {
		this(context, null);
	}

	public ZSwipeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
			@Override
			public boolean tryCaptureView(View child, int pointerId) {
				return child == getSurfaceView() && !touchDown;
			}

			@Override
			public int getViewHorizontalDragRange(View child) {
				// A non-zero range lets the helper detect a sideways move past touch slop. A
				// bottom view 0 wide gives range 0, and the row cannot be dragged.
				return getDragDistance();
			}

			@Override
			public int clampViewPositionHorizontal(View child, int left, int dx) {
				int open = getOpenLeft();
				// With drag edge Right and a bottom view 200 wide, open is -200 and left is kept
				// in [-200, 0]: a move to -250 gives -200, and a move to 30 gives 0. With edge
				// Left the range is [0, 200].
				return Math.max(Math.min(0, open), Math.min(Math.max(0, open), left));
			}

			@Override
			public void onViewCaptured(View capturedChild, int activePointerId) {
				// The list must not take the gesture over while the row is dragged.
				getParent().requestDisallowInterceptTouchEvent(true);
			}

			@Override
			public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
				// Re-places the bottom view for the new offset on every drag and settle frame.
				layoutBottom(left);
				dispatchSwipe(left, top);
			}

			@Override
			public void onViewReleased(View releasedChild, float xvel, float yvel) {
				for (SwipeListener l : listeners) {
					l.onHandRelease(ZSwipeItem.this, xvel, yvel);
				}
				// The row opens only when released past half the drag distance; velocity is
				// ignored. With a width of 200, |left| 101 opens and 100 closes.
				boolean open = Math.abs(releasedChild.getLeft()) > getDragDistance() / 2;
				dragHelper.settleCapturedViewAt(open ? getOpenLeft() : 0, 0);
				// The invalidate leads to computeScroll, which drives the settle frame by frame.
				invalidate();
			}
		});
	}

	public void setShowMode(ShowMode mode) {
		showMode = mode;
		// The layout pass re-places the bottom view for the new mode.
		requestLayout();
	}

	public void setDragEdge(DragEdge edge) {
		dragEdge = edge;
		requestLayout();
	}

	public void addSwipeListener(SwipeListener l) {
		listeners.add(l);
	}

	/** Closes the row at once. */
	public void close() {
		View surface = getSurfaceView();
		// An already closed row, or one without children, returns here and fires no events.
		if (surface == null || surface.getLeft() == 0) {
			return;
		}
		// abort ends any drag or settle first (a settle jumps to its end), so the helper does not
		// move the surface after this jump.
		dragHelper.abort();
		// Shifts by -left to land at 0 without a layout pass.
		surface.offsetLeftAndRight(-surface.getLeft());
		layoutBottom(0);
		// Fires the same events as a drag closing, so an open row reports onStartClose, onUpdate
		// and then onClose.
		dispatchSwipe(0, surface.getTop());
	}

	private View getSurfaceView() {
		return getChildAt(1);
	}

	private View getBottomView() {
		return getChildAt(0);
	}

	private int getDragDistance() {
		// Uses the measured width, which is valid after measure and before layout.
		return getBottomView().getMeasuredWidth();
	}

	/** The surface's left when the row is open. */
	private int getOpenLeft() {
		// With edge Right and a bottom view 200 wide, the surface opens to -200 and uncovers the
		// right side.
		return dragEdge == DragEdge.Right ? -getDragDistance() : getDragDistance();
	}

	private void layoutBottom(int surfaceLeft) {
		View bottom = getBottomView();
		int w = getWidth();
		int d = getDragDistance();
		int left;
		// On a row 1000 wide with a drag distance of 200 and edge Right, LayDown fixes the bottom
		// view at 800. PullOut ties it to the surface: it sits at 1000, just outside the row, when
		// closed and at 800 when the surface is at -200.
		if (showMode == ShowMode.LayDown) {
			left = dragEdge == DragEdge.Right ? w - d : 0;
		} else {
			left = dragEdge == DragEdge.Right ? surfaceLeft + w : surfaceLeft - d;
		}
		bottom.layout(left, 0, left + d, getHeight());
	}

	private void dispatchSwipe(int left, int top) {
		// Only a left exactly at the open position counts as OPEN; any other non-zero offset is
		// MIDDLE.
		int now = left == 0 ? CLOSED : left == getOpenLeft() ? OPEN : MIDDLE;
		for (SwipeListener l : listeners) {
			// Start events fire only on leaving an end state. A single step from closed to open
			// gives onStartOpen, onUpdate and onOpen, in that order, to each listener.
			if (status == CLOSED && now != CLOSED) {
				l.onStartOpen(this);
			} else if (status == OPEN && now != OPEN) {
				l.onStartClose(this);
			}
			l.onUpdate(this, left, top);
			if (now == OPEN && status != OPEN) {
				l.onOpen(this);
			} else if (now == CLOSED && status != CLOSED) {
				l.onClose(this);
			}
		}
		// Updated after the loop so every listener sees the same transition.
		status = now;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A layout pass keeps the surface where it was.
		int left = status == OPEN ? getOpenLeft() : status == MIDDLE ? getSurfaceView().getLeft() : 0;
		// The surface fills the row's width and height, shifted by left.
		getSurfaceView().layout(left, 0, left + r - l, b - t);
		layoutBottom(left);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returns true once the helper starts dragging, taking the gesture from the row's
		// children.
		return dragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// touchDown is true only while the helper handles a down event, and is reset right after
		// so later moves can capture.
		touchDown = event.getActionMasked() == MotionEvent.ACTION_DOWN;
		dragHelper.processTouchEvent(event);
		touchDown = false;
		// Returning true keeps the rest of the gesture coming to this row.
		return true;
	}

	@Override
	public void computeScroll() {
		// Re-posts itself on every animation frame until the settle finishes.
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
}
