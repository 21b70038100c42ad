/*
 * Checks the Kaleidoscope's pixel steps one at a time on tiny arrays, then checks that a whole
 * built picture is mirrored top to bottom.
 */
package com.belbero.kcamerafree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native library KaleidscopeLib, and the picture that Kaleidoscope builds with it. */
@RunWith(RobolectricTestRunner.class)
public class KaleidoscopeTest {
	private final Kaleidoscope kaleidoscope=new Kaleidoscope(RuntimeEnvironment.getApplication());

	@Test
	public void decodeTurnsNv21IntoColours() {
		// Three 2x2 blocks: white, black and red; luma for the 6x2 pixels, then V,U for each block.
		byte[] nv21={(byte) 255, (byte) 255, 0, 0, 76, 76, (byte) 255, (byte) 255, 0, 0, 76, 76,
				(byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 255, 85};
		int[] pixels=new int[12];
		// Height 2 comes before width 6. Pixel 7 is row 1, column 1, in the white block; 9 is
		// column 3, in the black block; 10 is column 4, in the red block, where red decodes one
		// step short of 255.
		this.kaleidoscope.decode(nv21, pixels, 2, 6);
		assertEquals(Color.WHITE, pixels[7]);
		assertEquals(Color.BLACK, pixels[9]);
		assertEquals(Color.rgb(254, 0, 0), pixels[10]);
	}

	@Test
	public void maskKeepsTriangleWithApexAtTop() {
		int[] pixels=new int[184*160];
		java.util.Arrays.fill(pixels, Color.WHITE);
		this.kaleidoscope.maskParts(pixels, 184, 160);
		// Pixels outside the triangle become 0, while the apex at column 92 of row 0 and both
		// bottom corners keep their colour.
		assertEquals(0, pixels[0]);
		assertEquals(0, pixels[183]);
		assertEquals(0, pixels[80*184+10]);
		assertEquals(Color.WHITE, pixels[92]);
		assertEquals(Color.WHITE, pixels[80*184+92]);
		assertEquals(Color.WHITE, pixels[159*184]);
		assertEquals(Color.WHITE, pixels[159*184+183]);
	}

	@Test
	public void mirrorsFlipRowsAndColumns() {
		int[] pixels={1, 2, 3, 4, 5, 6};
		// On a 3x2 image, H reverses each row, then V swaps the two rows.
		this.kaleidoscope.mirrorImgH(pixels, 3, 2);
		assertArrayEquals(new int[] {3, 2, 1, 6, 5, 4}, pixels);
		this.kaleidoscope.mirrorImgV(pixels, 3, 2);
		assertArrayEquals(new int[] {6, 5, 4, 3, 2, 1}, pixels);
	}

	@Test
	public void kaleidoscopeMirrorsItsMiddleBand() {
		int[] colours=new int[640*480];
		// The colours vary with the index, so a row is unlikely to match its mirror by chance.
		for (int i=0; i<colours.length; i++) colours[i]=0xff000000 | i*0x9e3779b1;
		this.kaleidoscope.setSource(Bitmap.createBitmap(colours, 640, 480, Bitmap.Config.ARGB_8888));
		this.kaleidoscope.renderTile(320, 240, 0);
		Bitmap picture=this.kaleidoscope.buildKaleidoscope();
		assertEquals(520, picture.getHeight());
		assertNotEquals(0, picture.getPixel(240, 240));
		for (int k=0; k<160; k++)
			for (int x=0; x<480; x+=7)
				assertEquals(picture.getPixel(x, 160+k), picture.getPixel(x, 159-k));
	}
}
