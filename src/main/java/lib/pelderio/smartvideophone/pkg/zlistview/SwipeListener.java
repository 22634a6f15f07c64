package lib.pelderio.smartvideophone.pkg.zlistview;

/**
 * Swipe events of a ZSwipeItem.
 */
public interface SwipeListener {
	/**
	 * Fired when the surface leaves the closed position, before that move's onUpdate.
	 */
	void onStartOpen(ZSwipeItem layout);

	void onOpen(ZSwipeItem layout);

	void onStartClose(ZSwipeItem layout);

	void onClose(ZSwipeItem layout);

	/** The surface moved; left and top are its new offsets in the row. */
	void onUpdate(ZSwipeItem layout, int left, int top);

	/**
	 * Fired before the row settles open or closed; velocities are in pixels per second.
	 */
	void onHandRelease(ZSwipeItem layout, float xvel, float yvel);
}
