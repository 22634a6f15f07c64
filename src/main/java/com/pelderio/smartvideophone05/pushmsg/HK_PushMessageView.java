package com.pelderio.smartvideophone05.pushmsg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;

/**
 * 推送消息列表，带下拉刷新和上拉加载更多功能
 */
public class HK_PushMessageView extends ListView implements AbsListView.OnScrollListener {

	//手动实现上拉下拉刷新效果
	private float mLastY = -1;
	private Scroller mScroller; 											 // used for pull back animation
	private OnScrollListener mScrollListener; // user's scroll listener
	// the interface to trigger refresh and load more.
	private PushMessageListListener mListViewListener;

	private HK_PushMessageHeader mHeader;                         // -- header view
	private RelativeLayout mHeaderViewContent;
	/**
	 * Stays 0 until the header content is first laid out. Until then any visible header height
	 * counts as "ready", and a release starts a refresh.
	 */
	private int mHeaderViewHeight;                         // header view's height
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false; 							// is refreashing.

	private HK_PushMessageViewFooter mFooterView;          		 // footer view
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mIsFooterReady = false;
	private int mTotalItemCount;									 // total list items, used to detect is at the bottom of listview.
	private int mScrollBack;  									// which view the scroller is moving back: header or footer
	private final static int SCROLLBACK_HEADER = 0;
	private final static int SCROLLBACK_FOOTER = 1;





    public HK_PushMessageView(Context context) {
        super(context);
        initView(context);
    }

    public HK_PushMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HK_PushMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
    	// The decelerating interpolator makes the snap-back slow down as it nears its target.
    	mScroller = new Scroller(context, new DecelerateInterpolator());
    	// this view needs the scroll event, and it passes the event on to the user's listener (as a proxy).
    	super.setOnScrollListener(this);

    	// init header view
    	mHeader = new HK_PushMessageHeader(context);
    	mHeaderViewContent = (RelativeLayout) mHeader.findViewById(R.id.msg_header_content);
    	addHeaderView(mHeader);

    	// init footer view
    	mFooterView = new HK_PushMessageViewFooter(context);

    	// init header height
    	mHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    		@Override
    		public void onGlobalLayout() {
    			// Reads the content height only once layout has given the content a size.
    			mHeaderViewHeight = mHeaderViewContent.getHeight();
    			getViewTreeObserver().removeGlobalOnLayoutListener(this);
    		}});
    }
	

    @Override
    public void setAdapter(ListAdapter adapter) {
        // make sure the footer view is the last footer view, and only add once.
        if (mIsFooterReady == false) {
        	mIsFooterReady = true;
            // Adding the footer before super.setAdapter lets the list wrap the adapter with the
            // header and footer rows.
            addFooterView(mFooterView);
        }
        super.setAdapter(adapter);
    }
    
    /**
     * 监控下拉上拉效果
     */
    @Override
	public boolean onTouchEvent(MotionEvent ev) {
		// -1 means no gesture is being tracked. If ACTION_DOWN never reached this view, the first
		// event seen seeds mLastY, so the first delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen Y keeps the delta free of the list's own movement while it scrolls.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header is checked first. When a short list shows both ends, a downward pull
			// resizes the header, and an upward pull falls through to the footer.
			if (getFirstVisiblePosition() == 0
					&& (mHeader.getVisiableHeight() > 0 || deltaY > 0)) {
				// the first item is showing, header has shown or pull down.
				updateHeader(deltaY / OFFSET_RADIO);
				invokeOnScrolling();
			} else if (getLastVisiblePosition() == mTotalItemCount - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				// last item, already pulled up or want to pull up.
				updateFooter(-deltaY / OFFSET_RADIO);
			}
			break;
		// Every action other than DOWN and MOVE, including UP and CANCEL, ends the pull here.
		default:
			mLastY = -1; // reset
			if (getFirstVisiblePosition() == 0) {
				// invoke refresh
				if (mEnablePullRefresh
						&& mHeader.getVisiableHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					mHeader.setState(2); // refreshing
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				// Called after mPullRefreshing is set, so an over-pulled header settles at full
				// height instead of collapsing to 0.
				resetHeaderHeight();
			} else if (getLastVisiblePosition() == mTotalItemCount - 1) {
				// invoke load more.
				AppLogger.getInstance().log("msg001", "invoke load more");
				if (mEnablePullLoad
						&& mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				// The footer margin always animates back to 0 on release, whether or not loading
				// started.
				resetFooterHeight();
			}
			break;
		}
		// The event always goes on to the ListView, so normal scrolling keeps working during a
		// pull.
		return super.onTouchEvent(ev);
	}
    
	private void updateHeader(float delta) {
		// The cast truncates, so tiny moves are lost. A 1.5 px finger move becomes 1.5 / 1.8 =
		// 0.83, which truncates to 0.
		mHeader.setVisiableHeight((int) delta + mHeader.getVisiableHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			if (mHeader.getVisiableHeight() > mHeaderViewHeight) {
				mHeader.setState(1); // ready
			} else {
				mHeader.setState(0); // normal
			}
		}
		setSelection(0); // scroll to top each time
	}

	/**
	 * reset header view's height.
	 */
	private void resetHeaderHeight() {
		int height = mHeader.getVisiableHeight();
		if (height == 0) // not visible.
			return;
		// refreshing and header isn't shown fully. do nothing.
		if (mPullRefreshing && height <= mHeaderViewHeight) {
			return;
		}
		int finalHeight = 0; // default: scroll back to dismiss header.
		// is refreshing, just scroll back to show all the header.
		if (mPullRefreshing && height > mHeaderViewHeight) {
			finalHeight = mHeaderViewHeight;
		}
		mScrollBack = SCROLLBACK_HEADER;
		// The y arguments are the current height and the signed change. For example, height 300
		// with a 200 px header while refreshing gives dy -100, ending at 200 after 400 ms.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		// trigger computeScroll
		invalidate();
	}

	/**
	 * Pushing below zero leaves the margin unchanged, because setBottomMargin ignores negative
	 * values.
	 */
	private void updateFooter(float delta) {
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			if (height > PULL_LOAD_MORE_DELTA) { // height enough to invoke load more.
				mFooterView.setState(HK_PushMessageViewFooter.STATE_READY);
			} else {
				mFooterView.setState(HK_PushMessageViewFooter.STATE_NORMAL);
			}
		}
		mFooterView.setBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = mFooterView.getBottomMargin();
		if (bottomMargin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin,
					SCROLL_DURATION);
			invalidate();
		}
	}

	/**
	 * Shared by pull-up release and footer click. The owner clears the loading state with
	 * stopLoadMore.
	 */
	private void startLoadMore() {
		mPullLoading = true;
		mFooterView.setState(HK_PushMessageViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}





    /**
     * 设置刷新、加载监听器
     */
    public void setPushMessageListViewListener(PushMessageListListener l) {
        mListViewListener = l;
    }
    
    /**
     * enable or disable pull up load more feature.
     * 
     * @param enable
     */
    public void setPullLoadEnable(boolean enable) {
    	mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
		} else {
			// Re-enabling clears any loading state that was in progress.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(HK_PushMessageViewFooter.STATE_NORMAL);
			// both "pull up" and "click" will invoke load more.
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}});
		}
	}
    
    /**
     * enable or disable pull down refresh feature.
     * 
     * @param enable
     */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!mEnablePullRefresh) { // disable, hide the content
			// INVISIBLE keeps the content's layout space. The header can still be pulled open, but
			// it shows nothing and never triggers a refresh.
			mHeaderViewContent.setVisibility(View.INVISIBLE);
		} else {
			mHeaderViewContent.setVisibility(View.VISIBLE);
		}
	}
	
	public void stopRefresh() {
		if (mPullRefreshing == true) {
			mPullRefreshing = false;
			// The flag is cleared first, so resetHeaderHeight scrolls the header back to 0.
			resetHeaderHeight();
		}
	}
	
	public void stopLoadMore() {
		if (mPullLoading == true) {
			mPullLoading = false;
			// The footer's position is not touched here. Its margin was already animated back on
			// release.
			mFooterView.setState(HK_PushMessageViewFooter.STATE_NORMAL);
		}
	}

	@Override
	public void computeScroll() {
		// Runs each frame while the scroller is active. postInvalidate requests the next frame
		// until the animation ends.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				mHeader.setVisiableHeight(mScroller.getCurrY());
			} else {
				mFooterView.setBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
			invokeOnScrolling();
		}
		super.computeScroll();
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Stores the listener for forwarding. The list's own listener, set in initView, stays this
		// view.
		mScrollListener = l;
	}
	
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem,
        int visibleItemCount, int totalItemCount) {
		// The count the list reports includes the header and footer rows, so the last position
		// belongs to the footer.
		mTotalItemCount = totalItemCount;
        AppLogger.getInstance().log("onScroll",totalItemCount+"");	
    	if (mScrollListener != null) {
    		mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    	}
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
    	if (mScrollListener != null) {
    		mScrollListener.onScrollStateChanged(view, scrollState);
    	}
	}
	
	private void invokeOnScrolling() {
		// Only listeners that also implement PullProgressListener receive pull progress.
		if (mScrollListener instanceof PullProgressListener) {
			PullProgressListener l = (PullProgressListener) mScrollListener;
			l.onPullProgress(this);
		}
	}

	/**
	 * Finger travel is divided by this factor. A 90 px drag moves the header or footer 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f; // damping factor while pulling
	/**
	 * you can listen ListView.OnScrollListener or this one. it will invoke onScrollListener when
	 * scrolling
	 */
	public interface PullProgressListener extends OnScrollListener{
		/**
		 * called while the header or footer is being moved
		 */
		public void onPullProgress(View view);
	}

	/**
	 * implements this interface to get refresh/load more event.
	 */
	public interface PushMessageListListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public interface HK_PushMessageListListener extends PushMessageListListener {
	}
	
	/**
	 * The footer margin must exceed 50 px on release to load more.
	 */
	private static final float PULL_LOAD_MORE_DELTA = 50;
	private static final int SCROLL_DURATION = 400; // scroll back duration


}
