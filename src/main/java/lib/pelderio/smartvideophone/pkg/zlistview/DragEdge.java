package lib.pelderio.smartvideophone.pkg.zlistview;

/**
 * The edge of the row where the bottom view sits; the surface slides away from it.
 */
public enum DragEdge {
	/**
	 * Right is the default of ZSwipeItem; the open surface then has a negative left.
	 */
	Left, Right
}
