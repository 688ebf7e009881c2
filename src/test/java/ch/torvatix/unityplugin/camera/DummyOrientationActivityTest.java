/*
 * Checks that DummyOrientationActivity shows its orientation label and that its button launches
 * the capture screen with fixed extras: a set path, a 1600x1200 box, quality 0.8 and no flip.
 */
package ch.torvatix.unityplugin.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DummyOrientationActivityTest {

	@Test
	public void buttonStartsCaptureScreenWithFixedValues() {
		DummyOrientationActivity activity = Robolectric.setupActivity(DummyOrientationActivity.class);
		assertEquals("Orientation: ",
				((TextView) activity.findViewById(R.id.dummy_textView1)).getText().toString());

		activity.findViewById(R.id.buttonStartActivity).performClick();

		// Returns the intent that the click fired from this activity.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AndroidCameraTestActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("/mnt/sdcard/test3.jpg", started.getStringExtra("url"));
		// The defaults of 0 here and true below can't match the expected values, so each assertion
		// proves the extra is present.
		assertEquals(1600, started.getIntExtra("width", 0));
		assertEquals(1200, started.getIntExtra("height", 0));
		assertEquals(0.8f, started.getFloatExtra("quality", 0), 0f);
		assertFalse(started.getBooleanExtra("flipImage", true));
	}
}
