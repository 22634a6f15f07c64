package lib.pelderio.smartvideophone.pkg.zlistview;

/**
 * How the bottom view shows: LayDown keeps it still under the sliding surface, PullOut moves it in
 * beside the surface.
 */
public enum ShowMode {
	/**
	 * PullOut is the default of ZSwipeItem.
	 */
	LayDown, PullOut
}
