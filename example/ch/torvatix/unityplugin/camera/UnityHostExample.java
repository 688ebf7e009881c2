/*
 * Drives the capture path end to end under Robolectric, taking its values from system properties
 * so that one run can be varied without editing code. It installs the player activity as
 * UnityPlayer.currentActivity and calls the plugin to start the capture screen. It then builds
 * that screen from the intent the plugin fired, sends it one accelerometer reading, presses the
 * take button and hands the camera's JPEG callback the bytes of a file on disk. Finally it reads
 * back the file written at path and prints its decoded size beside the requested box.
 */
package ch.torvatix.unityplugin.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Unity's part, and the device's, under Robolectric: see the README for the command that
 * runs it with its values.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		// Unity's player activity, with a camera on the device
		Activity player = Robolectric.setupActivity(Activity.class);
		shadowOf(player.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Set before the plugin is called, so that deviceHasCamera on the next line sees the
		// camera feature enabled just above.
		UnityPlayer.currentActivity = player;
		System.out.println("deviceHasCamera: " + CameraPlugin.instance().deviceHasCamera());

		// Defaults are target/photo.jpg and an 800x600 box. Integer.getInteger also falls back to
		// its default when the property is not a valid integer.
		String path = System.getProperty("path", "target/photo.jpg");
		int width = Integer.getInteger("width", 800);
		int height = Integer.getInteger("height", 600);
		// Unlike width and height, quality is parsed with Float.parseFloat, so a malformed quality
		// property throws NumberFormatException.
		CameraPlugin.instance().startCameraView(System.getProperty("gameObject", "CameraController"),
				width, height, Float.parseFloat(System.getProperty("quality", "0.8")), path,
				Boolean.parseBoolean(System.getProperty("flip", "false")));

		// Android starts the capture screen from the intent, with an accelerometer on the device
		ActivityController<AndroidCameraTestActivity> screen = Robolectric.buildActivity(
				AndroidCameraTestActivity.class, shadowOf(player).getNextStartedActivity());
		// The accelerometer is added to the screen's sensor manager before setup(), so the sensor
		// is already present when the screen's lifecycle runs.
		ShadowSensorManager sensors = shadowOf((SensorManager) screen.get().getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		screen.setup();

		// The reading needs at least three comma-separated numbers. With fewer, the loop throws
		// ArrayIndexOutOfBoundsException, and any values after the third are ignored.
		String[] reading = System.getProperty("reading", "0.5,9.5,1.5").split(",");
		float[] values = new float[3];
		for (int i = 0; i < 3; i++) {
			values[i] = Float.parseFloat(reading[i]);
		}
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());

		// Fetched after setup(), the same order that start() uses in the activity test.
		Camera camera = CameraHolder.instance().get();
		screen.get().findViewById(R.id.bTake).performClick();
		// Reads the JPEG callback that the click registered, by field name, and calls it with the
		// file's bytes as if a capture had just finished.
		Camera.PictureCallback jpegCallback = ReflectionHelpers.getField(camera, "mJpegCallback");
		jpegCallback.onPictureTaken(Files.readAllBytes(Paths.get(System.getProperty("jpeg", "stubs/sample.jpg"))), camera);

		BitmapFactory.Options saved = new BitmapFactory.Options();
		// Only the bounds are decoded, which fills outWidth and outHeight without allocating
		// pixels.
		saved.inJustDecodeBounds = true;
		byte[] photo = Files.readAllBytes(Paths.get(path));
		BitmapFactory.decodeByteArray(photo, 0, photo.length, saved);
		System.out.println("saved " + path + ": " + saved.outWidth + "x" + saved.outHeight + " (box " + width + "x" + height + ")");
	}
}
