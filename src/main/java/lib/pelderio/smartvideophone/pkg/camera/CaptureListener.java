package lib.pelderio.smartvideophone.pkg.camera;

/**
 * Receives raw preview bytes and the processed bitmap bytes. In both cases the valid byte count is
 * passed separately.
 */
public interface CaptureListener {
	void onPreviewFrame(byte[] data, int length);
	void onPreviewFrameProcessed(byte[] bitmapData, int length);
}
