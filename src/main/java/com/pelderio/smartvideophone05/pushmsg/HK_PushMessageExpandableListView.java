/*
 * Adds a pull-down header and a pull-up footer to an ExpandableListView. onTouchEvent turns
 * vertical drags into header height at the top of the list, or footer bottom margin at its end. On
 * release it starts a refresh or a load through RefreshListener, then animates the header or
 * footer back with a Scroller. computeScroll applies that Scroller frame by frame. The view
 * registers itself as its own scroll listener to track the item count, and forwards scroll events
 * to the listener given to setOnScrollListener.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;

public class HK_PushMessageExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {
    /**
     * -1 marks that no touch position is stored; a release resets it and the next event reloads
     * it.
     */
    private float lastY = -1.0F;
    private Scroller scroller;
    private AbsListView.OnScrollListener scrollListener;
    private RefreshListener refreshListener;
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled;
    private boolean refreshing = false;
    private boolean loading;
    private boolean footerAdded = false;
    private int totalItems;
    /**
     * Chooses what computeScroll animates: 0 for the header's visible height, 1 for the footer's
     * bottom margin.
     */
    private int scrollTarget;
    /**
     * Header content height, read once after the first layout and 0 until then; pulling the header
     * taller than this arms a refresh.
     */
    private int headerHeight;
    private RelativeLayout headerContent;
    private TextView headerTime;
    private HK_PushMessageHeader headerView;
    private HK_PushMessageViewFooter footerView;
    
    public HK_PushMessageExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    public HK_PushMessageExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context);
    }

    private void initView(Context context) {
        this.scroller = new Scroller(context, new DecelerateInterpolator());
        // The superclass listener is this view itself, so onScroll can record totalItems; outside
        // listeners are held in scrollListener.
        super.setOnScrollListener(this);
        this.headerView = new HK_PushMessageHeader(context);
        this.headerContent = (RelativeLayout)this.headerView.findViewById(R.id.msg_header_content);
        this.headerTime = (TextView)this.headerView.findViewById(R.id.xlistview_header_time);
        this.addHeaderView(this.headerView);
        this.footerView = new HK_PushMessageViewFooter(context);
        this.footerAdded = true;
        this.addFooterView(this.footerView);
        this.headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                HK_PushMessageExpandableListView.this.headerHeight = HK_PushMessageExpandableListView.this.headerContent.getHeight();
                HK_PushMessageExpandableListView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Even when disabled, drags still resize the header; only its state changes and the refresh on
     * release are turned off.
     */
    public void setPullRefreshEnable(boolean enable) {
        this.pullRefreshEnabled = enable;
        if(!this.pullRefreshEnabled) {
            this.headerContent.setVisibility(View.INVISIBLE);
        } else {
            this.headerContent.setVisibility(View.VISIBLE);
        }

    }

    public void setPullLoadEnable(boolean enable) {
        this.pullLoadEnabled = enable;
        if(!this.pullLoadEnabled) {
            this.footerView.hide();
            this.footerView.setOnClickListener((android.view.View.OnClickListener)null);
        } else {
            // Clearing loading lets the footer arm and start a load again.
            this.loading = false;
            this.footerView.show();
            this.footerView.setState(0);
            this.footerView.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                	 HK_PushMessageExpandableListView.this.startLoadMore();
                }
            });
        }

    }

    public void setAdapter(ListAdapter adapter) {
        if(!this.footerAdded) {
            this.footerAdded = true;
            this.addFooterView(this.footerView);
        }

        super.setAdapter(adapter);
    }

    private void notifyHeaderScroll() {
        if(this.scrollListener instanceof HK_PushMessageExpandableListView.ScrollHeaderListener) {
            ((HK_PushMessageExpandableListView.ScrollHeaderListener)this.scrollListener).attachHeader(this);
        }

    }

    /**
     * Header state becomes 1 when it is taller than headerHeight and 0 otherwise, but it is left
     * alone during a refresh so state 2 stays.
     */
    private void updateHeaderHeight(float delta) {
        this.headerView.setVisiableHeight((int)delta + this.headerView.getVisiableHeight());
        if(this.pullRefreshEnabled && !this.refreshing) {
            if(this.headerView.getVisiableHeight() > this.headerHeight) {
                this.headerView.setState(1);
            } else {
                this.headerView.setState(0);
            }
        }

        this.setSelection(0);
    }

    /**
     * Animates over 400 ms. When not refreshing, the header closes to 0. When refreshing and
     * taller than headerHeight, it settles there, e.g. from 200 with headerHeight 80 it moves by
     * -120. When refreshing and not taller, it stays as it is.
     */
    private void resetHeader() {
        int height = this.headerView.getVisiableHeight();
        if(height != 0) {
            if(!this.refreshing || height > this.headerHeight) {
                int destHeight = 0;
                if(this.refreshing && height > this.headerHeight) {
                    destHeight = this.headerHeight;
                }

                this.scrollTarget = 0;
                this.scroller.startScroll(0, height, 0, destHeight - height, 400);
                this.invalidate();
            }
        }
    }

    private void updateFooter(float margin) {
        int footerMargin = this.footerView.getBottomMargin() + (int)margin;
        // The 50 px threshold matches the one onTouchEvent uses on release, e.g. a 100 px upward
        // drag adds 55 to the margin and sets state 1.
        if(this.pullLoadEnabled && !this.loading) {
            if(footerMargin > 50) {
                this.footerView.setState(1);
            } else {
                this.footerView.setState(0);
            }
        }

        this.footerView.setBottomMargin(footerMargin);
    }

    private void resetFooter() {
        int height = this.footerView.getBottomMargin();
        if(height > 0) {
            this.scrollTarget = 1;
            this.scroller.startScroll(0, height, 0, -height, 400);
            this.invalidate();
        }
    }

    private void startLoadMore() {
        // loading stays true until setPullLoadEnable(true) clears it, and while it is set
        // updateFooter leaves the footer state alone.
        this.loading = true;
        this.footerView.setState(2);
        if(this.refreshListener != null) {
            this.refreshListener.onLoadMore();
        }

    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(this.scrollListener != null) {
            this.scrollListener.onScrollStateChanged(view, scrollState);
        }

    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Used by onTouchEvent, which treats the last visible position equal to totalItems - 1 as
        // the end of the list.
        this.totalItems = totalItemCount;
        if(this.scrollListener != null) {
            this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

    }

    public boolean onTouchEvent(MotionEvent ev) {
        // The first event after a reset may not be a down event, so lastY is seeded to keep deltaY
        // from being measured against -1.
        if(this.lastY == -1.0F) {
            this.lastY = ev.getRawY();
        }

        switch(ev.getAction()) {
            // 0 is MotionEvent.ACTION_DOWN and 2 is ACTION_MOVE; every other action, up and cancel
            // included, ends the drag in the default branch.
            case 0:
                this.lastY = ev.getRawY();
                break;
            case 2:
                float deltaY = ev.getRawY() - this.lastY;
                this.lastY = ev.getRawY();
                // Drags are damped by 1.8, so 90 px of finger travel changes the header by 50 px;
                // once the header is open, upward moves shrink it.
                if(this.getFirstVisiblePosition() == 0 && (this.headerView.getVisiableHeight() > 0 || deltaY > 0.0F)) {
                    this.updateHeaderHeight(deltaY / 1.8F);
                    this.notifyHeaderScroll();
                } else if(this.getLastVisiblePosition() == this.totalItems - 1 && (this.footerView.getBottomMargin() > 0 || deltaY < 0.0F)) {
                    this.updateFooter(-deltaY / 1.8F);
                }
                break;
            default:
                this.lastY = -1.0F;
                // The refresh starts before resetHeader, so resetHeader settles the header at
                // headerHeight instead of closing it.
                if(this.getFirstVisiblePosition() == 0) {
                    if(this.pullRefreshEnabled && this.headerView.getVisiableHeight() > this.headerHeight) {
                        // The owner ends the refresh with stopRefresh.
                        this.refreshing = true;
                        this.headerView.setState(2);
                        if(this.refreshListener != null) {
                            this.refreshListener.onRefresh();
                        }
                    }

                    this.resetHeader();
                } else if(this.getLastVisiblePosition() == this.totalItems - 1) {
                    if(this.pullLoadEnabled && this.footerView.getBottomMargin() > 50) {
                        this.startLoadMore();
                    }

                    this.resetFooter();
                }
        }

        // Passing the event on keeps normal scrolling and group expansion working.
        return super.onTouchEvent(ev);
    }

    public void computeScroll() {
        // Returns false once the animation ends; until then each frame writes the current value
        // and requests another frame.
        if(this.scroller.computeScrollOffset()) {
            if(this.scrollTarget == 0) {
                this.headerView.setVisiableHeight(this.scroller.getCurrY());
            } else {
                this.footerView.setBottomMargin(this.scroller.getCurrY());
            }

            this.postInvalidate();
            this.notifyHeaderScroll();
        }

        super.computeScroll();
    }

    public void stopRefresh() {
        // Clearing refreshing first makes resetHeader close the header fully.
        if(this.refreshing) {
            this.refreshing = false;
            this.resetHeader();
        }

    }

    /**
     * Overridden so an outside listener does not replace this view's own registration with the
     * superclass.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setXListViewListener(RefreshListener l) {
        this.refreshListener = l;
    }

    public void setRefreshTime(String refreshTime) {
        this.headerTime.setText(refreshTime);
    }

    public interface RefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    public interface ScrollHeaderListener extends AbsListView.OnScrollListener {
        void attachHeader(View view);
    }
}
