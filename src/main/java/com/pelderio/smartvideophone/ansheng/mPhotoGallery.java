/*
 * Adds pinch zoom, double-tap zoom and panning of a zoomed photo to the normal Gallery swipe. A
 * touch listener and a GestureDetector, both created only in the two-argument constructor, handle
 * pinch and double tap on the selected FitImageView. onScroll decides for each drag whether the
 * gallery moves or the image pans, using the image matrix and the viewWidth, viewHeight and
 * leftBound the host supplies through setViewSize and setLeftBound. onFling turns each fling into
 * one D-pad key press, and the atFirstItem and atLastItem flags make the first fling at either end
 * only arm a flag and a second one show a toast.
 */
package com.pelderio.smartvideophone.ansheng;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.adapter.ImageAdapter2;

/**
 * 手势图库
 */
public class mPhotoGallery extends Gallery {
    private GestureDetector gestureDetector;
    /**
     * viewWidth and viewHeight stay 0 until setViewSize is called; with 0, every image counts as
     * larger than the view, so drags pan the image instead of scrolling the gallery.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Compared against the on-screen left edge of the selected photo in onScroll to tell whether
     * the gallery itself is already partway scrolled.
     */
    private int leftBound = 0;

    /**
     * Set again from getSelectedView in every handler, so it always refers to the item currently
     * selected.
     */
    private FitImageView currentPhotoView;

    /**
     * Set by a fling toward the start while on item 0; the next such fling shows the first-item
     * toast.
     */
    boolean atFirstItem = false;
    boolean atLastItem = false;

    private Context context;

    public mPhotoGallery(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public mPhotoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Only this constructor creates the detector and the pinch listener; onTouchEvent calls
        // the detector on every event.
        this.gestureDetector = new GestureDetector(new DoubleTapListener());
        this.setOnTouchListener(new OnTouchListener() {
            float scale;
            float distance;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view = getSelectedView();
                if (view instanceof FitImageView) {
                    currentPhotoView = (FitImageView) view;
                    // A new touch resets the pinch baseline and records the scale the pinch starts
                    // from.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        distance = 0;
                        scale = currentPhotoView.getScale();
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE
                            && event.getPointerCount() == 2) {
                        float x = event.getX(0) - event.getX(1);
                        float y = event.getY(0) - event.getY(1);
                        float value = (float) Math.sqrt(x * x + y * y);

                        // The first two-finger move only records the finger distance as the
                        // baseline; scaling starts on the next move.
                        if (distance == 0f) {
                            distance = value;
                        } else {
                            // The new scale is the start scale times the ratio of finger
                            // distances: starting at scale 1.0 with a 200 pixel baseline, fingers
                            // 300 pixels apart give 1.5.
                            float scaledValue = value / distance
                                    * scale;
                            currentPhotoView.setScaleType(ImageView.ScaleType.MATRIX);
                            // x plus the second pointer's x equals the first pointer's x, and the
                            // same holds for y, so the zoom centres on the first finger.
                            currentPhotoView.zoomToPoint(scaledValue, x
                                    + event.getX(1), y + event.getY(1));
                        }
                    }
                }
                // Returning false lets the event continue to onTouchEvent, so gallery swiping and
                // double-tap detection still see it.
                return false;
            }

        });
    }

    public mPhotoGallery(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 是否向右滑动
     */
    private boolean isMovingRight(MotionEvent e1, MotionEvent e2) {
        // e1 is the down event and e2 the current one, so a larger x in e2 means the finger moved
        // right.
        return (e2.getX() > e1.getX());
    }

    /**
     * Left边界限制
     */
    public void setLeftBound(int leftBound) {
        this.leftBound = leftBound;
    }

    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * prompt message
     */
    public void showToast(String string) {
        Toast.makeText(this.context, string, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        // The cast requires the adapter set on this gallery to be an ImageAdapter2.
        ImageAdapter2 mGalleryAdapter = (ImageAdapter2) this
                .getAdapter();
        int position = getSelectedItemPosition();
        int keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;

        // A rightward fling shows the previous item, so it sends DPAD_LEFT; a leftward fling sends
        // DPAD_RIGHT.
        if (isMovingRight(e1, e2)) {
            // First rightward fling on item 0 only sets atFirstItem; a second one shows the toast.
            // A rightward fling from any other item clears atLastItem instead.
            if ((position == 0) && atFirstItem) {
                showToast("已是第一张图片");
            } else if (position == 0) {
                atFirstItem = true;
            } else {
                atLastItem = false;
            }
            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        } else {
            // With 5 items, the first leftward fling on item 4 sets atLastItem and the next shows
            // the toast; a leftward fling from an earlier item clears atFirstItem.
            if ((position == mGalleryAdapter.getCount() - 1) && atLastItem) {
                showToast("已是最后一张图片");
            } else if (position == mGalleryAdapter.getCount() - 1) {
                atLastItem = true;
            } else {
                atFirstItem = false;
            }
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        // Sending one key press instead of passing the fling to Gallery moves the selection by a
        // single step regardless of fling speed.
        this.onKeyDown(keyCode, null);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        View view = getSelectedView();
        if (view instanceof FitImageView) {
            currentPhotoView = (FitImageView) view;
            float[] values = new float[9];
            currentPhotoView.getImageMatrix().getValues(values);
            // The displayed image size is its intrinsic size times the current scale; for example
            // a 400 pixel wide image at scale 2 is 800 pixels wide.
            float w = currentPhotoView.getScale()
                    * currentPhotoView.getImageWidth();
            float h = currentPhotoView.getScale()
                    * currentPhotoView.getImageHeight();
            // If the scaled image fits in the view both ways, there is nothing to pan, so the drag
            // scrolls the gallery.
            if (((int) w <= viewWidth) && ((int) h <= viewHeight)) {
                super.onScroll(e1, e2, distanceX, distanceY);
            } else {
                // MTRANS_X is the image's horizontal offset, so left and right are the image's
                // edges relative to the view: with left -300 and width 960, right is 660.
                float left = values[Matrix.MTRANS_X];
                float right = left + w;

                Rect r = new Rect();
                currentPhotoView.getGlobalVisibleRect(r);

                // Positive distanceX means the finger is moving left. The gallery scrolls if it is
                // already partway moved toward the next item or the image's right edge is already
                // inside the view; otherwise the image pans by the opposite amount.
                if (distanceX > 0) {
                    if (r.left > leftBound) {
                        super.onScroll(e1, e2, distanceX, distanceY);
                    } else if (right < viewWidth) {
                        super.onScroll(e1, e2, distanceX, distanceY);
                    } else {
                        currentPhotoView.panBy(-distanceX, -distanceY);
                    }
                } else if (distanceX < 0) {
                    // Negative distanceX means the finger is moving right; the gallery scrolls if
                    // its right edge is already short of viewWidth or the image's left edge is
                    // already inside the view, otherwise the image pans.
                    if (r.right < viewWidth) {
                        super.onScroll(e1, e2, distanceX, distanceY);
                    } else if (left > 0) {
                        super.onScroll(e1, e2, distanceX, distanceY);
                    } else {
                        currentPhotoView.panBy(-distanceX, -distanceY);
                    }
                }
            }
        } else {
            super.onScroll(e1, e2, distanceX, distanceY);
        }
        // Returning false on every path leaves further scroll handling to the gallery.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so double taps are recognised even when the gallery
        // consumes the event.
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
            View view = getSelectedView();
            if (view instanceof FitImageView) {
                currentPhotoView = (FitImageView) view;
                float w = currentPhotoView.getScale()
                        * currentPhotoView.getImageWidth();
                float h = currentPhotoView.getScale()
                        * currentPhotoView.getImageHeight();
                if (((int) w <= viewWidth) && ((int) h <= viewHeight)) {

                } else {
                    float[] values = new float[9];
                    currentPhotoView.getImageMatrix().getValues(values);

                    if (values[Matrix.MTRANS_Y] + h < viewHeight) {

                    }
                }
            }
        }

        // The gallery's own handling always runs, so flings and scrolls still reach onFling and
        // onScroll.
        return super.onTouchEvent(event);
    }

    /**
     * Double tap toggles zoom about the view centre: above getScaleRate it zooms back to
     * getScaleRate, otherwise to scale 1; with a rate of 0.5, scale 1 goes to 0.5 and the next
     * double tap returns to 1.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            View view = getSelectedView();
            if (view instanceof FitImageView) {
                currentPhotoView = (FitImageView) view;
                // The matrix scale type is needed so the zoom set on the image matrix takes
                // effect.
                currentPhotoView.setScaleType(ImageView.ScaleType.MATRIX);
                if (currentPhotoView.getScale() > currentPhotoView
                        .getScaleRate()) {
                    currentPhotoView.animateZoom(
                            currentPhotoView.getScaleRate(), viewWidth / 2,
                            viewHeight / 2, 200);
                } else {
                    currentPhotoView.animateZoom(1, viewWidth / 2,
                            viewHeight / 2, 200);
                }
            }
            return true;
        }
    }
}
