/*
 * Gives every SurfaceView one holder whose canvas draws into a fresh bitmap, which tests read
 * through the static screen field.
 */
package com.belbero.kcamerafree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's screen: under Robolectric a SurfaceView hands out no canvas, so this one draws into
 * a 320x480 bitmap, the size KaleidoView assumes until surfaceChanged.
 */
@Implements(SurfaceView.class)
public class BitmapSurfaceShadow extends ShadowSurfaceView {
	/** What was drawn last, on any SurfaceView. */
	public static Bitmap screen;

	private final SurfaceHolder holder=new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			// A new bitmap for each lock lets a test tell, by identity, whether anything was drawn
			// since it last looked.
			screen=Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
			return(new Canvas(screen));
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return(this.holder);
	}
}
