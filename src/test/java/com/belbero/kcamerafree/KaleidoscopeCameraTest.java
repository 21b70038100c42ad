/*
 * Drives the whole activity under Robolectric: a fake NV21 camera frame or a picked picture goes
 * in, touches on the KaleidoView's toolbar trigger its actions, and the assertions read pixels
 * from the bitmap the shadowed SurfaceView drew last. Every test starts from the red-over-blue
 * frame set up in start, so the kaleidoscope's middle band shows red above blue. Touches at y 440
 * hit the toolbar: x 44 picks, 114 opens the source dialog, 184 shares and 277 restarts the
 * camera. A touch at (160, 100) on the picture opens the note dialog.
 */
package com.belbero.kcamerafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class KaleidoscopeCameraTest {
	private KaleidoscopeCamera activity;

	/** Starts the app and hands it a frame, red above the middle and blue below. */
	@Before
	public void start() {
		// setupActivity runs the activity through resume, so setupViews has already opened the
		// camera that showFrame looks up.
		this.activity=Robolectric.setupActivity(KaleidoscopeCamera.class);
		StartApp.showFrame(this.activity, twoColours(Color.RED, Color.BLUE));
	}

	private static Bitmap twoColours(int top, int bottom) {
		Bitmap picture=Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		picture.eraseColor(bottom);
		Paint paint=new Paint();
		paint.setColor(top);
		// Rows 0-239 take the top colour and rows 240-479 the bottom one.
		new Canvas(picture).drawRect(0, 0, 640, 240, paint);
		return(picture);
	}

	/** A finger lifted at (x, y) of the 320x480 KaleidoView. */
	private void touch(float x, float y) {
		ViewGroup layout=this.activity.findViewById(android.R.id.content);
		// Child 0 of the FrameLayout is the preview SurfaceView; child 1 is the KaleidoView added
		// on top of it.
		View view=((ViewGroup) layout.getChildAt(0)).getChildAt(1);
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Runs any work the touch posted to the main looper before the test checks the results.
		ShadowLooper.idleMainLooper();
	}

	/** The screen's pixel at (x, y) is near the colour: the camera's YUV costs a few steps. */
	private static void assertColour(int colour, int x, int y) {
		int pixel=BitmapSurfaceShadow.screen.getPixel(x, y);
		// The tolerance of 16 per channel absorbs rounding in the YUV round trip, such as red
		// decoding as 254.
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel)-Color.red(colour))<16
				&& Math.abs(Color.green(pixel)-Color.green(colour))<16 && Math.abs(Color.blue(pixel)-Color.blue(colour))<16);
	}

	/** Picks a picture through the toolbar and the system picker. */
	private void pick(byte[] file) {
		touch(44, 440);
		ShadowActivity shadow=Shadows.shadowOf(this.activity);
		Intent request=shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		// The URI is keyed by byte count so that two picks in one test register distinct streams.
		Uri uri=Uri.parse("content://pictures/"+file.length);
		Shadows.shadowOf(this.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(file));
		// receiveResult delivers the result to onActivityResult as the system picker would.
		shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		ShadowLooper.idleMainLooper();
	}

	private static byte[] png(Bitmap picture) {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		return(out.toByteArray());
	}

	@Test
	public void cameraFrameShowsAsKaleidoscope() {
		// The kaleidoscope spans 320x346 of the screen; its middle band is rows 107-213.
		assertColour(Color.RED, 160, 150);
		assertColour(Color.BLUE, 160, 200);
		// The bands above and below mirror the middle one.
		assertColour(Color.BLUE, 160, 15);
		assertColour(Color.RED, 160, 300);
		// A pixel of the toolbar below the picture.
		assertColour(0xffc8c8dc, 44, 420);
	}

	@Test
	public void viewFromLayoutDrawsToolbar() {
		// Built through the layout constructor and never given a camera, the view still draws the
		// toolbar.
		new KaleidoView(this.activity, Robolectric.buildAttributeSet().build()).drawFrame(twoColours(Color.RED, Color.BLUE), "");
		assertColour(0xffc8c8dc, 44, 420);
	}

	@Test
	public void pickedPictureReplacesFrameAndOtherFilesAreRefused() {
		pick(png(twoColours(Color.GREEN, Color.GREEN)));
		assertColour(Color.GREEN, 160, 160);
		Bitmap screen=BitmapSurfaceShadow.screen;

		pick("not a picture".getBytes());
		assertEquals(this.activity.getString(R.string.no_picture), ShadowToast.getTextOfLatestToast());
		// Each lockCanvas makes a new bitmap, so getting the same object back means the refused
		// file drew nothing.
		assertSame(screen, BitmapSurfaceShadow.screen);
		// The last picture stays the source.
		note("");
		assertColour(Color.GREEN, 160, 160);
	}

	@Test
	public void sourceDialogTouchMovesCentre() {
		touch(114, 440);
		Dialog dialog=ShadowDialog.getLatestDialog();
		View image=((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// A touch at one fifth of the height maps to source row 96 of 480, in the red half; four
		// fifths maps to row 384, in the blue half. The handler ignores the action, so both DOWN
		// and MOVE move the centre.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, image.getWidth()/2, image.getHeight()/5, 0));
		assertColour(Color.RED, 160, 160);
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, image.getWidth()/2, image.getHeight()*4/5, 0));
		assertColour(Color.BLUE, 160, 160);
	}

	@Test
	public void shareSendsKaleidoscopeJpeg() throws Exception {
		touch(184, 440);
		Intent chooser=Shadows.shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send=chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri uri=send.getParcelableExtra(Intent.EXTRA_STREAM);
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeStream(new FileInputStream(uri.getPath()), null, options);
		// The shared JPEG has the kaleidoscope's own 480x520 size, not the size of the 320x480
		// screen.
		assertEquals(480, options.outWidth);
		assertEquals(520, options.outHeight);
	}

	@Test
	public void cameraRunsAgainAfterPick() {
		pick(png(twoColours(Color.GREEN, Color.GREEN)));
		touch(277, 440);
		// This frame reaches the camera opened by the restart and replaces the picked picture.
		StartApp.showFrame(this.activity, twoColours(Color.BLUE, Color.BLUE));
		assertColour(Color.BLUE, 160, 160);
	}

	/** Whether the caption strip, rows 320-346 of the screen, has dark text on it. */
	private static boolean captionShows() {
		for (int x=100; x<220; x++)
			for (int y=322; y<344; y++)
				if (Color.red(BitmapSurfaceShadow.screen.getPixel(x, y))<100) return(true);
		return(false);
	}

	/** Writes a note through the dialog and returns the note the dialog held before. */
	private String note(String text) {
		touch(160, 100);
		AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is the EditText that showNoteDialog passes to setView.
		EditText field=(EditText) Shadows.shadowOf(dialog).getView();
		String before=field.getText().toString();
		field.setText(text);
		// Pressing OK stores the note, sets the caption and redraws.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return(before);
	}

	@Test
	public void noteBecomesCaption() {
		assertFalse(captionShows());
		note("Hello");
		assertTrue(captionShows());
		// Getting the earlier text back shows that the dialog opens with the stored note.
		assertEquals("Hello", note(""));
		assertFalse(captionShows());
	}
}
