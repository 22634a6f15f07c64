/*
 * Mutable camera settings with defaults of 320 by 240, thresholds 80 and 65, and frame rate 10;
 * the frame interval is kept in step with the rate.
 */
package lib.pelderio.smartvideophone.pkg.camera;

public class CameraConfig {
	
     
   public static boolean DEBUG = false;
	
    private int width = 320;
	private int height = 240;
	private int thresholdA = 80;
	private int thresholdB = 65;
	private int frameRate = 10;
	private boolean enabled = false;
	private int frameInterval = 90;
	
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getThresholdA() {
		return thresholdA;
	}
	public void setThresholdB(int thresholdB) {
		this.thresholdB = thresholdB;
	}
	public int getThresholdB() {
		return thresholdB;
	}
	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
		// Uses integer arithmetic: rate 10 gives 1000/10 - 10 = 90, which is the default, and rate
		// 0 throws ArithmeticException.
		this.frameInterval = 1000/frameRate - 10;
	}
	public int getFrameInterval() {
		return this.frameInterval;
	}
	
}
