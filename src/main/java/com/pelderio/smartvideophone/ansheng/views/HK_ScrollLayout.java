/*
 * Horizontal pager: children sit side by side in one row, and page n is shown when the scroll x
 * equals n times the view width. Dragging scrolls the content directly. Releasing the drag always
 * ends in scrollToPage: a fling faster than 600 px/s moves one page, and anything slower snaps to
 * the nearest page. A Scroller animates each move, and computeScroll applies its offsets frame by
 * frame. With setFlip(false), touches do nothing.
 */
package com.pelderio.smartvideophone.ansheng.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

public class HK_ScrollLayout extends ViewGroup {

    private Scroller         scroller;
    private VelocityTracker  velocityTracker;

    /**
     * Index of the page last chosen by scrollToPage; onMeasure scrolls back to it after each size
     * change.
     */
    private int              currentPage;
    private int              initialPage = 0;

    private float            lastTouchX;

    /**
     * When false, onTouchEvent ignores every event but still consumes it.
     */
    private boolean          flip        = true;

    private PageChangeListener listener;

    public HK_ScrollLayout(Context context) {
        super(context);
        init(context);
    }

    public HK_ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HK_ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        currentPage = initialPage;
        scroller = new Scroller(context);
    }

    /**
     * Rounds the scroll position to the nearest page by adding half a width before dividing: with
     * width 480, scroll x 700 gives (700+240)/480 = 1, while 730 gives 2. The view needs a
     * non-zero width, since the width is the divisor.
     */
    public void snapToNearest() {
        int w = getWidth();
        int dest = (getScrollX() + (w / 2)) / w;
        scrollToPage(dest);
    }

    /**
     * Clamps page to the existing children, so with 3 children 5 becomes 2 and -1 becomes 0. The
     * animation lasts twice the distance in milliseconds, so a 480 px move takes 960 ms. The
     * listener fires on every call, even when the page does not change.
     */
    public void scrollToPage(int page) {
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        // When the page is already aligned, no animation starts; the page is taken either way.
        if (getScrollX() != (getWidth() * page)) {
            final int delta = (getWidth() * page) - getScrollX();
            scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
            invalidate();
        }
        currentPage = page;
        if (null != listener)
            listener.onPageSelected(currentPage);
    }

    public void setOnPageChangeListener(PageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Blocks a drag that would go left of the first page or right of the last; a positive dx moves
     * the content toward later pages.
     */
    public boolean canScroll(int dx) {
        boolean allow = true;
        if (getScrollX() <= 0) {
            if (dx < 0) {
                allow = false;
            }
        }
        if (getScrollX() >= ((getChildCount() - 1) * getWidth())) {
            if (dx > 0) {
                allow = false;
            }
        }
        return allow;
    }

    @Override
    public void computeScroll() {
        // The framework calls this while drawing; postInvalidate keeps frames coming until the
        // Scroller reports it is finished.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Lays out only when the size or position changed; GONE children take no space, so the
        // children after them move left.
        if (changed) {
            int childLeft = 0;

            final int count = getChildCount();

            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    final int childWidth = child.getMeasuredWidth();
                    child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                    childLeft += childWidth;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getMode(widthMeasureSpec);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Each child gets the parent's own specs, so every page is as wide as the view, which
            // the page arithmetic relies on.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        scrollTo(currentPage * width, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();
        event.getY();
        if (flip) {
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }

                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                lastTouchX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left by 30 px gives deltaX 30 and scrolls toward the next page.
                // A blocked move leaves lastTouchX unchanged, so the next delta still counts from
                // the last accepted point.
                int deltaX = (int) (lastTouchX - x);
                if (canScroll(deltaX)) {
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                    }
                    lastTouchX = x;
                    scrollBy(deltaX, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                int velocityX = 0;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    // Velocity in pixels per second; a positive value means the finger moved
                    // right, which goes back a page.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityX = (int) velocityTracker.getXVelocity();
                }
                if (velocityX > 600 && currentPage > 0) {
                    if (flip) {
                        scrollToPage(currentPage - 1);
                    }
                } else if (velocityX < -600 && currentPage < getChildCount() - 1) {
                    if (flip) {
                        scrollToPage(currentPage + 1);
                    }
                } else {
                    snapToNearest();
                }

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
    }
}
