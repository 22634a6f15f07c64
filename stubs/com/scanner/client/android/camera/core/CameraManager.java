// Stand-in for the scanner library's camera driver (a device driver that no registry serves): a
// thin wrapper over android.hardware.Camera with only the members the OCR scan screen calls.
package com.scanner.client.android.camera.core;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

@SuppressWarnings("deprecation")
public final class CameraManager {
	private Camera camera;
	private Point previewSize;
	private boolean previewing;

	public synchronized boolean isOpen() {
		return camera != null;
	}

	/** Opens the back camera and shows its preview on the holder's surface. */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			try {
				camera = Camera.open();
			} catch (RuntimeException e) {
				throw new IOException("camera not available", e);
			}
			if (camera == null) {
				throw new IOException("no back camera");
			}
		}
		camera.setPreviewDisplay(holder);
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewSize = size == null ? null : new Point(size.width, size.height);
	}

	/** The preview frame size in pixels, null before the driver is open. */
	public synchronized Point getPreviewSize() {
		return previewSize;
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Hands the next preview frame (NV21) to the handler: what, arg1 width, arg2 height, obj data. */
	public synchronized void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing && handler != null) {
			final Point size = previewSize;
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera c) {
					if (size != null) {
						handler.obtainMessage(what, size.x, size.y, data).sendToTarget();
					}
				}
			});
		}
	}
}
