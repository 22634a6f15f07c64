/*
 * Lays out a content view (child 0) and a panel (child 1) and lets the user drag the panel in from
 * the edge picked by direction. onLayout parks the panel off-screen through its margins.
 * onInterceptTouchEvent takes the gesture once it leans along the drag axis, and onTouchEvent
 * passes each event to that edge's handler, which moves the panel with the finger. On release the
 * handler calls open() or close(), which start a SlideTask that steps the margins 30 px every 10
 * ms to the shown or hidden position and then sets isOpen.
 */
package lib.pelderio.smartvideophone.pkg.views;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.LinkedList;

public class Drawer extends RelativeLayout {
	/**
	 * Edge the panel comes from: 1 left, 2 right, 3 top, 4 bottom. onLayout, both touch callbacks
	 * and SlideTask branch on it; another value leaves the panel where layout put it.
	 */
	private int direction = 1;//方向
	/**
	 * Changed in place; each margin change is pushed back with panel.setLayoutParams so the panel
	 * is laid out again.
	 */
	private ViewGroup.MarginLayoutParams panelParams;
	private View panel;
	private View mainView;
	private SlideTask slideTask;
	/**
	 * A descendant of the content that setContentEnabled leaves alone, together with everything
	 * under it.
	 */
	private View excludedView;
	private int panelWidth = 0;
	private int panelHeight = 0;
	/**
	 * Written by SlideTask when a slide ends, so during a slide it still holds the state from
	 * before it.
	 */
	private boolean isOpen = false;// 面板展开标志
	/**
	 * Set by the first accepted move and cleared when a slide ends; once set, moves skip the 20 px
	 * cross-axis check, and ACTION_UP starts a slide only while it is set.
	 */
	private boolean isDragging = false;// 滑动标志
	/**
	 * onInterceptTouchEvent records this too, because after an intercept onTouchEvent can get the
	 * gesture's moves without its ACTION_DOWN.
	 */
	private float downX;// 按下X坐标
	private float downY;// 按下Y坐标
	private float upX;// 抬起X坐标
	private float upY;// 抬起Y坐标
	private float moveX;// 移动X坐标

	public Drawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Drawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Paces animation frames inside SlideTask.doInBackground, off the UI thread; an interrupt such
	 * as cancel(true) sends only ends the sleep early.
	 */
	private void pause(final long t) {// 控制暂停，显示过程动画
		try {
			Thread.sleep(t);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For a ViewGroup, walks the tree breadth-first with a queue, calling setEnabled on each
	 * nested group as it is dequeued and on each leaf; a plain View is toggled alone.
	 */
	private void setContentEnabled(boolean enabled) {
		if (mainView instanceof ViewGroup) {// 辅助线程终止时执行
			mainView.setPressed(enabled);
			mainView.setFocusable(enabled);
			mainView.setFocusableInTouchMode(enabled);
			ViewGroup vg = (ViewGroup) mainView;
			LinkedList<ViewGroup> queue = new LinkedList<ViewGroup>();
			queue.add(vg);
			while (!queue.isEmpty()) {
				vg = queue.removeFirst();
				vg.setEnabled(enabled);
				for (int i = 0; i < vg.getChildCount(); i++) {
					// A skipped group is never queued, so its descendants are left alone too.
					if (vg.getChildAt(i) != excludedView) {
						if (vg.getChildAt(i) instanceof ViewGroup) {
							queue.addLast((ViewGroup) vg.getChildAt(i));
						} else {
							vg.getChildAt(i).setEnabled(enabled);
						}
					}
				}

			}

		} else {
			mainView.setEnabled(enabled);
		}
	}

	/**
	 * Bottom-edge panel. While closed it follows an upward offset oy with topMargin = height + oy,
	 * clamped at height - panelHeight; e.g. height 1920, panelHeight 400, oy -150 gives topMargin
	 * 1770 and bottomMargin -250.
	 */
	private void setBottomMenuOnTouch(MotionEvent ev) {// 上拉
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:// 按下
			downX = ev.getRawX();
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:// 移动
			moveX = ev.getRawX();
			final int oy = (int) (ev.getRawY() - downY);
			int ox = (int) (moveX - downX);
			if (!isOpen) {
				if (oy <= 0) {
					// The first move must stay within 20 px sideways; once isDragging is set the
					// drag continues however far the finger drifts.
					if (isDragging || Math.abs(ox) <= 20) {
						Log.i("Drawer", "上滑:");
						isDragging = true;
						panelParams.topMargin = getMeasuredHeight() + oy;
						panelParams.bottomMargin = -panelHeight - oy;
						if (panelParams.bottomMargin >= 0) {
							panelParams.topMargin = getMeasuredHeight()
									- panelHeight;
							panelParams.bottomMargin = 0;
						}
						panel.setLayoutParams(panelParams);
						break;
					}
				}

			} else {
				if (oy >= 0) {
					Log.i("Drawer", "下滑:");
					isDragging = true;
					panelParams.topMargin = getMeasuredHeight() - panelHeight
							+ oy;
					panelParams.bottomMargin = -oy;
					if (panelParams.bottomMargin <= -panelHeight) {
						panelParams.topMargin = getMeasuredHeight();
						panelParams.bottomMargin = -panelHeight;
					}
					panel.setLayoutParams(panelParams);
					break;
				}
			}
			// Reached when no branch above moved the panel; a closed panel dragged the wrong way,
			// here downward, is pinned at its hidden margins.
			if (!isOpen && oy >= 0) {
				panelParams.topMargin = getMeasuredHeight();
				panelParams.bottomMargin = -panelHeight;
				panel.setLayoutParams(panelParams);
			}
			break;
		case MotionEvent.ACTION_UP:// 松开
			upX = ev.getRawX();
			upY = ev.getRawY();
			// The threshold is a quarter of panelParams.height, the declared layout height rather
			// than the measured panelHeight: with 400, releasing 120 px above the start opens, 60
			// px slides back closed. A release opposite to the open state starts nothing.
			if (isDragging) {
				if (upY - downY < 0 && !isOpen) {
					if (upY - downY < -panelParams.height / 4) {
						Log.i("Drawer", "自动上滑:");
						open();
					} else {
						close();
					}
				}
				if (upY - downY > 0 && isOpen) {
					if (upY - downY > panelParams.height / 4) {
						Log.i("Drawer", "自动下滑:");
						close();
					} else {
						open();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Left-edge panel. A closed panel follows a rightward ox with leftMargin = -panelWidth + ox
	 * until 0; an open one follows a leftward ox with leftMargin = ox until -panelWidth. E.g.
	 * panelWidth 300, width 1080, ox 120 gives margins -180 and 960.
	 */
	private void setLeftMenuOnTouch(MotionEvent ev) {// 右拉
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:// 按下
			downX = ev.getRawX();
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:// 移动
			moveX = ev.getRawX();
			final int oy = (int) (ev.getRawY() - downY);
			final int ox = (int) (moveX - downX);
			if (!isOpen) {
				if (ox >= 0) {
					if (isDragging || Math.abs(oy) <= 20) {
						Log.i("Drawer", "右滑");
						isDragging = true;
						panelParams.leftMargin = -panelWidth + ox;
						panelParams.rightMargin = getMeasuredWidth() - ox;
						if (panelParams.leftMargin >= 0) {
							panelParams.leftMargin = 0;
							panelParams.rightMargin = getMeasuredWidth()
									- panelWidth;
						}
						panel.setLayoutParams(panelParams);
						break;
					}
				}
			} else {
				// Same as ox <= 0: only leftward moves drag an open panel, and rightward ones
				// change nothing.
				if (-ox >= 0) {
					Log.i("Drawer", "左滑");
					isDragging = true;
					panelParams.leftMargin = ox;
					panelParams.rightMargin = getMeasuredWidth() - panelWidth
							- ox;
					if (panelParams.leftMargin <= -panelWidth) {
						panelParams.leftMargin = -panelWidth;
						panelParams.rightMargin = getMeasuredWidth();
					}
					panel.setLayoutParams(panelParams);
					break;
				}
			}
			if (!isOpen && ox <= 0) {
				panelParams.leftMargin = -panelWidth;
				panelParams.rightMargin = getMeasuredWidth();
				panel.setLayoutParams(panelParams);
			}
			break;
		case MotionEvent.ACTION_UP:// 松开
			upX = ev.getRawX();
			if (isDragging) {
				if (upX - downX >= 0 && !isOpen) {
					// Net travel past half of panelParams.width decides: with 300, a release 160
					// px to the right opens, 100 px slides back shut.
					if (upX - downX > panelParams.width / 2) {
						open();
					} else {
						close();
					}
				}
				if (upX - downX <= 0 && isOpen) {
					if (upX - downX < -panelParams.width / 2) {
						close();
					} else {
						open();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Right-edge panel: a closed panel tracks a leftward ox with leftMargin = width + ox down to
	 * width - panelWidth, an open one a rightward ox with leftMargin = width - panelWidth + ox up
	 * to width.
	 */
	private void setRightMenuOnTouch(MotionEvent ev) {// 左拉
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:// 按下
			downX = ev.getRawX();
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:// 移动
			moveX = ev.getRawX();
			final int oy = (int) (ev.getRawY() - downY);
			final int ox = (int) (moveX - downX);
			if (!isOpen) {
				if (ox <= 0) {
					if (isDragging || Math.abs(oy) <= 20) {
						Log.i("Drawer", "左滑:");
						isDragging = true;
						panelParams.leftMargin = getMeasuredWidth() + ox;
						panelParams.rightMargin = -(ox + panelWidth);
						if (panelParams.leftMargin <= getMeasuredWidth()
								- panelWidth) {
							panelParams.leftMargin = getMeasuredWidth()
									- panelWidth;
							panelParams.rightMargin = 0;
						}
						panel.setLayoutParams(panelParams);
						break;
					}
				}
			} else {
				if (ox >= 0) {
					Log.i("Drawer", "右滑:");
					isDragging = true;
					panelParams.leftMargin = getMeasuredWidth() - panelWidth
							+ ox;
					panelParams.rightMargin = -ox;
					if (panelParams.leftMargin >= getMeasuredWidth()) {
						panelParams.leftMargin = getMeasuredWidth();
						panelParams.rightMargin = panelWidth;
					}
					panel.setLayoutParams(panelParams);
					break;
				}
			}
			if (!isOpen && ox >= 0) {
				panelParams.leftMargin = getMeasuredWidth();
				panelParams.rightMargin = panelWidth;
				panel.setLayoutParams(panelParams);
			}
			break;
		case MotionEvent.ACTION_UP:// 松开
			upX = ev.getRawX();
			if (isDragging) {
				if (upX - downX > 0 && isOpen) {
					if (upX - downX > panelParams.width / 2) {
						close();
					} else {
						open();
					}
				}
				if (upX - downX < 0 && !isOpen) {
					if (upX - downX < -panelParams.width / 2) {
						open();
					} else {
						close();
					}
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Top-edge panel: topMargin = -panelHeight + oy while pulling a closed panel down, clamped at
	 * 0, and topMargin = oy while pushing an open one up, clamped at -panelHeight; bottomMargin
	 * moves the opposite way, so the panel keeps its size.
	 */
	private void setTopMenuOnTouch(MotionEvent ev) {// 下拉
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:// 按下
			downX = ev.getRawX();
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:// 移动
			moveX = ev.getRawX();
			final int oy = (int) (ev.getRawY() - downY);
			final int ox = (int) (moveX - downX);
			if (!isOpen) {
				if (oy >= 0) {
					if (isDragging || Math.abs(ox) <= 20) {
						Log.i("Drawer", "下滑:");
						isDragging = true;
						panelParams.topMargin = -panelHeight + oy;
						panelParams.bottomMargin = getMeasuredHeight() - oy;
						if (panelParams.topMargin >= 0) {
							panelParams.topMargin = 0;
							panelParams.bottomMargin = getMeasuredHeight()
									- panelHeight;
						}
						panel.setLayoutParams(panelParams);
						break;
					}
				}

			} else {
				if (-oy >= 0) {
					Log.i("Drawer", "上滑:");
					isDragging = true;
					panelParams.topMargin = oy;
					panelParams.bottomMargin = getMeasuredHeight()
							- panelHeight - oy;
					if (panelParams.topMargin <= -panelHeight) {
						panelParams.topMargin = -panelHeight;
						panelParams.bottomMargin = getMeasuredHeight();
					}
					panel.setLayoutParams(panelParams);
					break;
				}
			}
			if (!isOpen && oy <= 0) {
				panelParams.topMargin = -panelHeight;
				panelParams.bottomMargin = getMeasuredHeight();
				panel.setLayoutParams(panelParams);
			}
			break;
		case MotionEvent.ACTION_UP:// 松开
			upX = ev.getRawX();
			upY = ev.getRawY();
			if (isDragging) {
				if (upY - downY > 0 && !isOpen) {
					if (upY - downY > panelParams.height / 4) {
						Log.i("Drawer", "自动下滑:");
						open();
					} else {
						close();
					}
				}
				if (upY - downY < 0 && isOpen) {
					if (upY - downY < -panelParams.height / 4) {
						Log.i("Drawer", "自动上滑:");
						close();
					} else {
						open();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * After the normal RelativeLayout pass, and only when this view's bounds changed, takes child
	 * 0 as content and child 1 as panel, caches the panel's measured size and hides the panel just
	 * past the chosen edge. The relayouts requested by a drag's setLayoutParams leave these bounds
	 * unchanged, so they don't reset the panel.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {// 在拖拽过程中，会多次调用
			panel = this.getChildAt(1);
			panelParams = (MarginLayoutParams) panel.getLayoutParams();
			panelWidth = panel.getMeasuredWidth();
			panelHeight = panel.getMeasuredHeight();
			mainView = this.getChildAt(0);
			switch (direction) {
			case 1:
				panelParams.leftMargin = -panelWidth;
				panelParams.rightMargin = panelWidth;
				panel.setLayoutParams(panelParams);
				break;
			case 2:
				panelParams.leftMargin = getMeasuredWidth();
				panelParams.rightMargin = getMeasuredWidth() + panelWidth;
				panel.setLayoutParams(panelParams);
				break;
			case 3:
				panelParams.topMargin = -panelHeight;
				panelParams.bottomMargin = getMeasuredHeight();
				panel.setLayoutParams(panelParams);
				break;
			case 4:
				panelParams.topMargin = getMeasuredHeight();
				panelParams.bottomMargin = -panelHeight;
				panel.setLayoutParams(panelParams);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Lets children have events until a move leans along the drag axis: for a left or right panel
	 * it steals the gesture when |oy| is below |ox| and strictly between 3 and 20 px. E.g. ox 40
	 * with oy 5 is intercepted; with oy 2 or 25 it is not.
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:// 按下
			downX = ev.getRawX();
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:// 移动
			moveX = ev.getRawX();
			final int oy = (int) (ev.getRawY() - downY);
			final int ox = (int) (moveX - downX);
			if (direction == 1 || direction == 2) {

				if (Math.abs(oy) < Math.abs(ox) && Math.abs(oy) < 20
						&& Math.abs(oy) > 3) {
					return true;
				}
			}
			if (direction == 3 || direction == 4) {
				if (Math.abs(ox) < Math.abs(oy) && Math.abs(ox) < 20
						&& Math.abs(ox) > 3) {
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:// 松开
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Returns true for every event, so this view keeps receiving the rest of the gesture even when
	 * direction matches no handler.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		switch (direction) {
		case 1:// 左
			setLeftMenuOnTouch(ev);
			break;
		case 2:// 右
			setRightMenuOnTouch(ev);
			break;
		case 3:// 上
			setTopMenuOnTouch(ev);
			break;
		case 4:// 下
			setBottomMenuOnTouch(ev);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * doInBackground only computes margins off the UI thread and publishes each frame;
	 * onProgressUpdate and onPostExecute apply them on the UI thread. The single parameter is the
	 * step in pixels per frame: 30 from open(), -30 from close().
	 */
	class SlideTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			// Starts from wherever the drag left the panel, so a partly dragged panel finishes
			// from that point.
			int margin_left = panelParams.leftMargin;
			int margin_right = panelParams.rightMargin;
			int margin_top = panelParams.topMargin;
			int margin_bottom = panelParams.bottomMargin;
			switch (direction) {
			case 1:// 左
				while (true) {
					// Opening moves leftMargin toward 0, closing toward -panelWidth. E.g.
					// panelWidth 300 opening from -300 publishes -270 through -30, nine frames 10
					// ms apart, then stops at 0.
					margin_left = margin_left + params[0];
					margin_right = margin_right - params[0];
					if (margin_left < 0 && margin_left > -panelWidth) {
						publishProgress(margin_left, margin_right);
						pause(10);
					} else if (margin_left >= 0) {
						margin_left = 0;
						break;
					} else if (margin_left <= -panelWidth) {
						margin_left = -panelWidth;
						break;
					}
				}
				// isOpen follows the sign of the step; clearing isDragging makes the next drag
				// pass the 20 px start check again.
				if (params[0] > 0)
					isOpen = true;
				else
					isOpen = false;
				isDragging = false;
				return margin_left;
			case 2:// 右
				while (true) {
					margin_left = margin_left - params[0];
					margin_right = margin_right + params[0];
					if (margin_left < getMeasuredWidth()
							&& margin_left > getMeasuredWidth() - panelWidth) {
						publishProgress(margin_left, margin_right);
						pause(10);
					} else if (margin_left >= getMeasuredWidth()) {
						margin_left = getMeasuredWidth();
						break;
					} else if (margin_left <= getMeasuredWidth() - panelWidth) {
						margin_left = getMeasuredWidth() - panelWidth;
						break;
					}
				}
				if (params[0] > 0)
					isOpen = true;
				else
					isOpen = false;
				isDragging = false;
				return margin_left;
			case 3:// 上
				// the result is applied as the panel's bottom margin
				while (true) {
					// Opening raises topMargin toward 0, closing lowers it to -panelHeight; at
					// either end margin_bottom takes the matching rest value, height - panelHeight
					// or height.
					margin_top = margin_top + params[0];
					margin_bottom = margin_bottom - params[0];
					if (margin_top > -panelHeight && margin_top < 0) {
						publishProgress(margin_top, margin_bottom);
						pause(10);
					} else if (margin_top <= -panelHeight) {
						margin_top = -panelHeight;
						margin_bottom = getMeasuredHeight();
						break;
					} else if (margin_top >= 0) {
						margin_bottom = getMeasuredHeight() - panelHeight;
						break;
					}
				}
				if (params[0] > 0)
					isOpen = true;
				else
					isOpen = false;
				isDragging = false;
				return margin_bottom;
			case 4:// 下
				// Here the loop tracks margin_bottom and returns the matching topMargin: height -
				// panelHeight when shown, height when hidden.
				while (true) {
					margin_top = margin_top - params[0];
					margin_bottom = margin_bottom + params[0];
					if (margin_bottom > -panelHeight && margin_bottom < 0) {
						publishProgress(margin_top, margin_bottom);
						pause(10);
					} else if (margin_bottom <= -panelHeight) {
						margin_top = getMeasuredHeight();
						break;
					} else if (margin_bottom >= 0) {
						margin_top = getMeasuredHeight() - panelHeight;
						break;
					}
				}
				if (params[0] > 0)
					isOpen = true;
				else
					isOpen = false;
				isDragging = false;
				return margin_top;
			default:
				break;
			}
			return null;
		}

		/**
		 * values[0] is the left or top margin, values[1] the right or bottom one.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (direction) {
			case 1:// 左
				panelParams.leftMargin = values[0];
				panelParams.rightMargin = values[1];
				panel.setLayoutParams(panelParams);
				break;
			case 2:// 右
				panelParams.leftMargin = values[0];
				panelParams.rightMargin = values[1];
				panel.setLayoutParams(panelParams);
				break;
			case 3:// 上
				panelParams.topMargin = values[0];
				panelParams.bottomMargin = values[1];
				panel.setLayoutParams(panelParams);
				break;
			case 4:// 下
				panelParams.topMargin = values[0];
				panelParams.bottomMargin = values[1];
				panel.setLayoutParams(panelParams);
				break;
			default:
				break;
			}
		}

		/**
		 * Case 1 derives the right margin as result + width - panelWidth, so width 1080 and
		 * panelWidth 300 give 780 when open; case 3 derives topMargin = height - panelHeight -
		 * result. Cases 2 and 4 set only the returned margin, and a null result skips everything.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (result != null) {
				switch (direction) {
				case 1:// 左
					panelParams.leftMargin = result;
					panelParams.rightMargin = result + getMeasuredWidth()
							- panelWidth;
					panel.setLayoutParams(panelParams);
					break;
				case 2:// 右
					panelParams.leftMargin = result;
					panel.setLayoutParams(panelParams);
					break;
				case 3:// 上
					panelParams.bottomMargin = result;
					panelParams.topMargin = getMeasuredHeight() - panelHeight
							- result;
					panel.setLayoutParams(panelParams);
					break;
				case 4:// 下
					panelParams.topMargin = result;
					panel.setLayoutParams(panelParams);
					break;
				default:
					break;
				}
				if (!isOpen) {
					setContentEnabled(true);
				} else {
					setContentEnabled(true);
				}
			}
		}
	}

	/**
	 * Replaces any running slide with one toward the shown position. A new SlideTask is built
	 * because an AsyncTask runs once; AsyncTask stops posting progress and skips onPostExecute for
	 * the cancelled one.
	 */
	public void open() {
		if (slideTask != null) {
			slideTask.cancel(true);
			slideTask = null;
		}
		slideTask = new SlideTask();
		slideTask.execute(30);
	}

	/**
	 * Same as open() with step -30, toward the hidden position.
	 */
	public void close() {
		if (slideTask != null) {
			slideTask.cancel(true);
			slideTask = null;
		}
		slideTask = new SlideTask();
		slideTask.execute(-30);
	}
}
