/*
 * Lazily created singleton that wraps the default camera from Camera.open. open() returns the
 * already-open camera when there is one, so every caller shares one device until close releases it
 * and clears the reference.
 */
package ch.torvatix.unityplugin.camera;

import android.hardware.Camera;

public class CameraHolder {
	private int width;
	private int height;
	private Camera camera;
	private static CameraHolder instance;

	// is a Singleton
	public static CameraHolder instance() {
		if (instance == null) {
			instance = new CameraHolder();

		}
		return instance;
	}

	public void config(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public boolean isActive() {
		return camera != null;
	}

	public Camera get() {
		return camera;
	}

	public Camera open() {
		if (isActive() == true) {
			return this.camera;
		}

		this.camera = Camera.open();
		return this.camera;
	}

	public void close() {
		if (isActive() == true) {
			camera.release();
			camera = null;
		}
	}

}
