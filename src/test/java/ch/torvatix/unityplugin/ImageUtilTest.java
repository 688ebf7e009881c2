/*
 * Checks ImageUtil.resizeImage on a JPEG made in memory and on bytes that are not an image at all.
 */
package ch.torvatix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

	@Test
	public void resizeImageCropsAndFitsKeepingAspect() {
		// The 200x100 crop at (100,50) lies inside this 400x300 source, since 100+200 ≤ 400 and
		// 50+100 ≤ 300.
		Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		source.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

		// a 200x100 crop fitted into 100x100 is scaled by 0.5
		byte[] result = ImageUtil.instance().resizeImage(100, 50, 200, 100, 100, 100, jpeg.toByteArray());

		Bitmap resized = BitmapFactory.decodeByteArray(result, 0, result.length);
		// The fit factor is min(100/200, 100/100) = 0.5, so the 200x100 crop becomes 100x50.
		assertEquals(100, resized.getWidth());
		assertEquals(50, resized.getHeight());
	}

	@Test
	public void resizeImageOfNoImageReturnsNullWithError() {
		// Using its own instance keeps any error left on the shared instance by other tests out of
		// this check.
		ImageUtil util = new ImageUtil();

		assertNull(util.resizeImage(0, 0, 10, 10, 10, 10, "no image".getBytes()));
		assertNotNull(util.getLastError());
	}
}
