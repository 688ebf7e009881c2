/*
 * Checks the plugin's entry points and its message routing, with a plain Activity installed as
 * UnityPlayer.currentActivity before each test. startCameraView is judged by the intent the player
 * activity fires. UnitySendMessage is judged by what the UnityMessages rule captured.
 * deviceHasCamera is checked against the package manager's camera feature.
 */
package ch.torvatix.unityplugin.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {
	@Rule
	public final UnityMessages unity = new UnityMessages();
	private Activity player;

	@Before
	public void startPlayer() {
		player = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = player;
	}

	@Test
	public void startCameraViewStartsCaptureScreenAndNamesGameObject() {
		CameraPlugin.instance().startCameraView("Main", 800, 600, 0.5f, "/tmp/p.jpg", true);

		Intent started = shadowOf(player).getNextStartedActivity();
		assertEquals(AndroidCameraTestActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("/tmp/p.jpg", started.getStringExtra("url"));
		assertEquals(800, started.getIntExtra("width", 0));
		assertEquals(600, started.getIntExtra("height", 0));
		assertEquals(0.5f, started.getFloatExtra("quality", 0), 0f);
		assertTrue(started.getBooleanExtra("flipImage", false));

		// The game object Main given to startCameraView is the one the message is addressed to.
		CameraPlugin.instance().UnitySendMessage("photoTaken", "1/2/3");
		// trim drops println's newline. Exact equality also shows that startCameraView itself
		// printed nothing.
		assertEquals("UnitySendMessage: Main, photoTaken, 1/2/3", unity.toString().trim());
	}

	@Test
	public void deviceHasCameraFollowsTheCameraFeature() {
		shadowOf(player.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		assertTrue(CameraPlugin.instance().deviceHasCamera());

		// Flipping the feature on the same package manager and getting the opposite answer shows
		// the result is read on each call rather than kept.
		shadowOf(player.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		assertFalse(CameraPlugin.instance().deviceHasCamera());
	}
}
