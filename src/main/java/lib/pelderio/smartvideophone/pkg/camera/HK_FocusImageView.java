/*
 * ImageView that marks a tap-to-focus point. startFocus centres it on the point with the focusing
 * icon; the success and failure calls swap in a result icon. One shared hideTask hides the view,
 * and every call removes the pending task before posting a new one, so only the latest timer ever
 * fires. setIcons must come first, or the three resource ids are still 0.
 */
package lib.pelderio.smartvideophone.pkg.camera;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 对焦框：在触摸点显示对焦中图标，对焦完成后显示成功或失败图标，随后隐藏
 */
public class HK_FocusImageView extends ImageView {
	/**
	 * Milliseconds: a result icon stays for 1 s, and an unanswered focus stays for 3 s.
	 */
	private static final long HIDE_DELAY = 1000;
	private int focusingRes;
	private int focusedRes;
	private int failedRes;

	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			setVisibility(View.GONE);
		}
	};

	public HK_FocusImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.GONE);
	}

	/**
	 * 设置对焦中、对焦成功、对焦失败三个图标
	 */
	public void setIcons(int focusing, int focused, int failed) {
		focusingRes = focusing;
		focusedRes = focused;
		failedRes = failed;
	}

	public void startFocus(Point point) {
		removeCallbacks(hideTask);
		setImageResource(focusingRes);
		// Centres the view using its current size. While it is still GONE and unmeasured, width
		// and height are 0, so its top-left corner lands on the point.
		setX(point.x - getWidth() / 2f);
		setY(point.y - getHeight() / 2f);
		setVisibility(View.VISIBLE);
		// 对焦回调未到时也不一直显示
		postDelayed(hideTask, 3 * HIDE_DELAY);
	}

	public void onFocusSuccess() {
		showResult(focusedRes);
	}

	public void onFocusFailed() {
		showResult(failedRes);
	}

	private void showResult(int res) {
		removeCallbacks(hideTask);
		setImageResource(res);
		postDelayed(hideTask, HIDE_DELAY);
	}
}
