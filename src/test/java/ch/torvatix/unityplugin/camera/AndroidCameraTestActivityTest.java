/*
 * Exercises the capture screen through its lifecycle with Robolectric shadows. start builds the
 * screen from an intent, adds an accelerometer to its sensor manager before setup, and keeps the
 * controller and the camera from CameraHolder in fields that later steps and assertions use.
 * Pictures are delivered by calling the camera's JPEG callback directly, and what the screen sends
 * to Unity is read from the UnityMessages rule's captured output. The tests cover a successful
 * save, configuration from intent extras, capture failures, leaving the screen and the preview's
 * surface callbacks.
 */
package ch.torvatix.unityplugin.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidCameraTestActivityTest {
	/**
	 * Captures printed Unity messages per test, while TemporaryFolder gives each test a fresh
	 * directory that is deleted afterwards.
	 */
	@Rule
	public final UnityMessages unity = new UnityMessages();
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A single sensor instance is both registered in start and named in the events the tests send,
	 * so those events reach the screen's listener.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * Each call to start overwrites screen and camera, so after a second start they refer to the
	 * new screen and its camera.
	 */
	private ActivityController<AndroidCameraTestActivity> screen;
	private Camera camera;

	/** Starts the capture screen as Android would, with an accelerometer on the device. */
	private AndroidCameraTestActivity start(Intent intent) {
		screen = Robolectric.buildActivity(AndroidCameraTestActivity.class, intent);
		shadowOf((SensorManager) screen.get().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		screen.setup();
		camera = CameraHolder.instance().get();
		return screen.get();
	}

	/**
	 * Every screen built this way gets a 400x300 box and quality 0.8. Only the target path and
	 * flip vary.
	 */
	private Intent intent(String url, boolean flip) {
		return new Intent().putExtra("url", url).putExtra("width", 400).putExtra("height", 300)
				.putExtra("quality", 0.8f).putExtra("flipImage", flip);
	}

	/** A portrait JPEG, red in its top half and blue in its bottom half. */
	private static byte[] portraitJpeg() {
		// Blue is drawn everywhere, then red inside the clip over the top 600x400. Quality 100
		// keeps the colours close to pure.
		Bitmap picture = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.BLUE);
		canvas.clipRect(0, 0, 600, 400);
		canvas.drawColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		return jpeg.toByteArray();
	}

	private void deliverPicture(byte[] jpeg) {
		Camera.PictureCallback callback = ReflectionHelpers.getField(camera, "mJpegCallback");
		callback.onPictureTaken(jpeg, camera);
	}

	@Test
	public void takingPhotoSavesTurnedScaledJpegAndReportsTilt() throws Exception {
		File photo = new File(folder.getRoot(), "photo.jpg");
		AndroidCameraTestActivity activity = start(intent(photo.getPath(), true));
		// The reading 1, 2, 3 is sent before the click and later appears in the photoTaken message
		// as 1.0/2.0/3.0.
		shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {1f, 2f, 3f}).build());

		ImageView take = activity.findViewById(R.id.bTake);
		take.performClick();
		// The click disables the button and swaps it to the inactive drawable.
		assertFalse(take.isEnabled());
		assertEquals(R.drawable.camera_button_inactive, shadowOf(take.getDrawable()).getCreatedFromResId());
		deliverPicture(portraitJpeg());

		byte[] saved = Files.readAllBytes(photo.toPath());
		Bitmap bitmap = BitmapFactory.decodeByteArray(saved, 0, saved.length);
		// 600x800 scaled by min(400/600, 300/800) and turned to landscape
		assertEquals(300, bitmap.getWidth());
		// min(400/600, 300/800) = 0.375, which turns 600x800 into 225x300 portrait, and turning
		// that gives 300x225.
		assertEquals(225, bitmap.getHeight());
		// flipped, then turned 90 degrees clockwise: the red top half ends up on the left
		assertEquals(Color.RED, nearest(bitmap.getPixel(20, 112)));
		// x = 20 and x = 280 on the middle row 112 sit well inside each half, and nearest absorbs
		// JPEG colour drift.
		assertEquals(Color.BLUE, nearest(bitmap.getPixel(280, 112)));
		// The leading comma matches the message whatever game object name precedes it.
		assertTrue(unity.toString().contains(", photoTaken, 1.0/2.0/3.0"));
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Reduces a pixel to pure red or blue by comparing its red and blue channels. A tie counts as
	 * blue.
	 */
	private static int nearest(int pixel) {
		return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
	}

	@Test
	public void configuresCameraFromIntentFallingBackToPluginValues() {
		CameraPlugin.instance()._imgWidth = 640;
		CameraPlugin.instance()._imgHeight = 480;
		start(new Intent().putExtra("quality", 0.8f).putExtra("flipImage", true));

		Camera.Parameters parameters = camera.getParameters();
		assertEquals(640, parameters.getPictureSize().width);
		assertEquals(480, parameters.getPictureSize().height);
		assertEquals(80, parameters.getJpegQuality());
		assertEquals(180, shadowOf(camera).getDisplayOrientation());
	}

	@Test
	public void captureFailuresReportPhotoFailedAndClose() {
		// The parent directory missing is never created, so writing the photo fails.
		String unwritable = new File(folder.getRoot(), "missing/photo.jpg").getPath();
		AndroidCameraTestActivity activity = start(intent(unwritable, false));
		activity.findViewById(R.id.bTake).performClick();
		deliverPicture(portraitJpeg());
		assertTrue(unity.toString().contains(", photoFailed, " + unwritable));
		assertTrue(activity.isFinishing());

		activity = start(intent(unwritable, false));
		// Taken from the camera of the second start, because start replaced the field.
		// CAMERA_ERROR_SERVER_DIED is 100, which gives the expected error: 100.
		Camera.ErrorCallback errors = ReflectionHelpers.getField(camera, "mErrorCallback");
		errors.onError(Camera.CAMERA_ERROR_SERVER_DIED, camera);
		assertTrue(unity.toString().contains(", photoFailed, error: 100"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingSendsGoHomeAndReleasesCamera() {
		AndroidCameraTestActivity activity = start(intent("unused.jpg", false));
		activity.findViewById(R.id.bHome).performClick();
		assertTrue(unity.toString().contains(", goHome, "));
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(activity.isFinishing());
		// Running the rest of the lifecycle and then finding no sensor listeners shows the
		// accelerometer listener is gone by destroy.
		screen.pause().stop().destroy();
		assertTrue(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());

		activity = start(intent("unused.jpg", false));
		activity.onBackPressed();
		// Pieces minus one counts occurrences, so exactly two goHome messages so far: home, then
		// back. Each printed line ends in a newline, so split drops no trailing empty piece that
		// would skew the count.
		assertEquals(2, unity.toString().split(", goHome, ").length - 1);
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(activity.isFinishing());

		start(intent("unused.jpg", false));
		// Pausing alone, without any button, already releases the camera.
		screen.pause();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void previewFollowsTheSurface() {
		CameraSurfaceView preview = start(intent("unused.jpg", false)).findViewById(R.id.surfacePreview);
		SurfaceHolder holder = preview.getHolder();
		Set<SurfaceHolder.Callback> callbacks = shadowOf(preview).getFakeSurfaceHolder().getCallbacks();
		assertEquals(Set.of(preview), callbacks);
		SurfaceHolder.Callback callback = callbacks.iterator().next();

		callback.surfaceCreated(holder);
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		callback.surfaceChanged(holder, 0, 320, 240);
		assertEquals(320, camera.getParameters().getPreviewSize().width);
		assertTrue(shadowOf(camera).isPreviewing());
		callback.surfaceDestroyed(holder);
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
	}
}
