/*
 * Tests AndroidImageWrapper with native graphics. A PNG encoded from a known 3x2 bitmap is
 * decoded, and getRGB copies a region of it. A stream of bytes that holds no image must raise
 * IOException.
 */
package com.welvavex.mobile.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;

import com.welvavex.mobile.ui.ImageWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidImageWrapperTest {

	/**
	 * A known 3x2 PNG, decoded from a stream as AndroidPlatformProvider.createImage does; getRGB
	 * copies a region as ARGB rows starting at offset, scanlength apart, and leaves the rest of the
	 * array alone.
	 */
	@Test
	public void getRGBCopiesARegionRowByRow() throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		int[] pixels = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000, 0xFF808080};
		// Stride 3 fills the bitmap row by row: red, green, blue, then white, black, grey.
		bitmap.setPixels(pixels, 0, 3, 0, 0, 3, 2);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		ImageWrapper image = new AndroidImageWrapper(new ByteArrayInputStream(png.toByteArray()));

		int[] argb = new int[7];
		// offset 1, scanlength 3, region at x 1, y 0, 2 wide and 2 high. Row 0 (green, blue) goes
		// to indices 1 and 2, and row 1 (black, grey) goes to indices 4 and 5. Indices 0, 3 and 6
		// stay 0.
		image.getRGB(argb, 1, 3, 1, 0, 2, 2);
		assertArrayEquals(new int[] {0, 0xFF00FF00, 0xFF0000FF, 0, 0xFF000000, 0xFF808080, 0},
				argb);
	}

	@Test
	public void streamWithoutAnImageIsAnIOException() {
		try {
			// Three arbitrary bytes cannot be decoded as an image.
			new AndroidImageWrapper(new ByteArrayInputStream(new byte[] {1, 2, 3}));
			fail("expected IOException");
		} catch (IOException expected) {
		}
	}
}
