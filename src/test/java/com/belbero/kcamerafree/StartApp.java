/*
 * Renders a picture named on the command line as one camera frame and saves the screen. It also
 * supplies showFrame, which the other tests use to feed frames.
 */
package com.belbero.kcamerafree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Starts the app as the host would and shows one camera frame made from a picture:
 * mvn test -Dtest=StartApp -Dpicture=photo.jpg
 * The screen is saved as a PNG whose path is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		KaleidoscopeCamera activity=Robolectric.setupActivity(KaleidoscopeCamera.class);
		// The picture property must be set, or there is no file to open.
		showFrame(activity, BitmapFactory.decodeStream(new FileInputStream(System.getProperty("picture"))));
		File png=new File("target/screen.png").getAbsoluteFile();
		FileOutputStream out=new FileOutputStream(png);
		BitmapSurfaceShadow.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved as "+png);
	}

	/**
	 * Hands the activity's open camera one 640x480 NV21 frame of the picture.
	 */
	static void showFrame(KaleidoscopeCamera activity, Bitmap picture) {
		int[] argb=new int[640*480];
		// The picture is scaled to 640x480 whatever its shape, so the frame matches the preview
		// size that onPreviewFrame decodes by.
		Bitmap.createScaledBitmap(picture, 640, 480, true).getPixels(argb, 0, 640, 0, 0, 640, 480);
		byte[] nv21=new byte[640*480*3/2];
		for (int j=0; j<480; j++) {
			for (int i=0; i<640; i++) {
				int c=argb[j*640+i], r=Color.red(c), g=Color.green(c), b=Color.blue(c);
				// BT.601 luma weights; pure red gives 76, as in KaleidoscopeTest.
				nv21[j*640+i]=(byte)(0.299*r+0.587*g+0.114*b);
				if (j%2==0 && i%2==0) {
					// After the 640x480 luma plane, each 2x2 block gets one V,U byte pair taken
					// from its top-left pixel; the byte cast keeps the low 8 bits, so 255 is
					// stored as -1.
					nv21[640*480+j/2*640+i]=(byte)(128+0.5*r-0.419*g-0.081*b);
					nv21[640*480+j/2*640+i+1]=(byte)(128-0.169*r-0.331*g+0.5*b);
				}
			}
		}
		// Reads the private camera field, so setupViews must already have opened it.
		Camera camera=ReflectionHelpers.getField(activity, "camera");
		// Calls the activity's onPreviewFrame with these bytes, as a real preview would.
		Shadows.shadowOf(camera).invokePreviewCallback(nv21);
	}
}
