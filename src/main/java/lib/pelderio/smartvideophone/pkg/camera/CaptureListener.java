package lib.pelderio.smartvideophone.pkg.camera;

/**
 * Receives the taken photo and the JPEG-compressed preview frames. In both cases the valid byte
 * count is passed separately.
 */
public interface CaptureListener {
	void onPictureTaken(byte[] data, int length);
	void onVideoFrame(byte[] jpegData, int length);
}
