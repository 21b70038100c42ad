/*
 * Shows a kaleidoscope built from either the live camera preview or a picked picture, and lets the
 * user move its centre, caption it and share it. Each preview frame goes through onPreviewFrame,
 * which decodes it into the shared pixel buffer and makes it the Kaleidoscope's source. draw then
 * renders the tile around (x, y) and hands the built picture to the KaleidoView. Picking a picture
 * first releases the camera, so the picked image stays until setupViews opens the camera again.
 * The centre fields are shared by draw, the source dialog and markCentre, and setting x to -1
 * makes the next draw recentre on the current source.
 */
package com.belbero.kcamerafree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class KaleidoscopeCamera extends Activity implements Camera.PreviewCallback {
	private static final int PICK_IMAGE=1;
	private Kaleidoscope kaleidoscope=null;
	private KaleidoView view=null;
	private Camera camera=null;
	/**
	 * Reused for every frame and reallocated only when the preview size changes; a 640x480 preview
	 * needs 307200 ints.
	 */
	private int[] pixels=null;
	/**
	 * Tile centre in source pixels; -1 until the next source sets it to the middle.
	 */
	private int x=-1;
	/**
	 * Only x is checked against -1, so y is always set together with x.
	 */
	private int y=-1;
	/**
	 * The last accepted caption text; the note dialog opens with it.
	 */
	private String note="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.kaleidoscope=new Kaleidoscope(this);
		setupViews();
	}

	@Override
	protected void onDestroy() {
		// The camera is stopped first so that no further preview frame reaches the kaleidoscope
		// after it is released.
		releaseCamera();
		this.kaleidoscope.release();
		super.onDestroy();
	}

	private void releaseCamera() {
		if (this.camera!=null) {
			// The callback is cleared before stopping, and the field is nulled after release, so a
			// second call does nothing and setupViews can open the camera again.
			this.camera.setPreviewCallback(null);
			this.camera.stopPreview();
			this.camera.release();
			this.camera=null;
		}
	}

	/**
	 * Can run again after a pick: it drops any open camera, replaces the whole content view and
	 * starts a fresh preview. The KaleidoView is added after the SurfaceView, so the FrameLayout
	 * draws it on top.
	 */
	public final void setupViews() {
		releaseCamera();
		FrameLayout layout=new FrameLayout(this);
		SurfaceView preview=new SurfaceView(this);
		this.view=new KaleidoView(this);
		// The view gets this activity so that its touches can reach the public actions here.
		this.view.setCamera(this);
		layout.addView(preview);
		layout.addView(this.view);
		setContentView(layout);
		this.x=-1;
		this.camera=Camera.open();
		try {
			this.camera.setPreviewDisplay(preview.getHolder());
		} catch (IOException e) {
			// A failed display setup is only logged, and the preview is still started.
			Log.d("KaleidoCam","preview :"+e.getMessage());
		}
		this.camera.setPreviewCallback(this);
		this.camera.startPreview();
	}

	/**
	 * Runs for each preview frame. The size comes from the camera's current parameters, decode
	 * takes height before width, and a new ARGB bitmap of the frame becomes the source before
	 * drawing.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size=camera.getParameters().getPreviewSize();
		if (this.pixels==null || this.pixels.length!=size.width*size.height)
			this.pixels=new int[size.width*size.height];
		this.kaleidoscope.decode(data, this.pixels, size.height, size.width);
		this.kaleidoscope.setSource(Bitmap.createBitmap(this.pixels, size.width, size.height, Bitmap.Config.ARGB_8888));
		draw();
	}

	/**
	 * Renders the tile, then builds and shows the kaleidoscope; buildKaleidoscope needs a fresh
	 * renderTile each time.
	 */
	private void draw() {
		// For a 640x480 source the centre starts at (320, 240).
		if (this.x<0) {
			int[] size=this.kaleidoscope.getSourceSize();
			this.x=size[0]/2;
			this.y=size[1]/2;
		}
		this.kaleidoscope.renderTile(this.x, this.y, 0);
		this.view.drawFrame(this.kaleidoscope.buildKaleidoscope(), "");
	}

	public final void pickImage() {
		// Without this the next preview frame would replace the picked picture; the camera stays
		// closed until setupViews runs again.
		releaseCamera();
		Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick changes nothing, and the camera stays released.
		if (requestCode==PICK_IMAGE && resultCode==RESULT_OK) {
			if (this.kaleidoscope.loadSource(this, data.getData())) {
				this.x=-1;
				draw();
			} else {
				// A failed load keeps the previous source and centre.
				Toast.makeText(this, R.string.no_picture, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public final void showSourceDialog() {
		final ImageView image=new ImageView(this);
		// FIT_XY scales each axis alone, so a touch maps linearly onto the source.
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		markCentre(image);
		image.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int[] size=kaleidoscope.getSourceSize();
				// Float maths, then truncation: in a view 200 pixels wide over a source 640 wide,
				// a touch at 100 gives x = 320.
				x=(int)(event.getX()*size[0]/v.getWidth());
				y=(int)(event.getY()*size[1]/v.getHeight());
				draw();
				// The mark is redrawn after draw so the circle follows the new centre.
				markCentre(image);
				return(true);
			}
		});
		Dialog dialog=new Dialog(this);
		dialog.setContentView(image);
		dialog.show();
	}

	/**
	 * Shows a copy of the source, which the next camera frame recycles, with the tile's circle on it.
	 */
	private void markCentre(ImageView image) {
		// The copy must be mutable, because a Canvas can only draw into a mutable bitmap.
		Bitmap marked=this.kaleidoscope.getSourceBitmap().copy(Bitmap.Config.ARGB_8888, true);
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(Color.WHITE);
		// The circle is drawn in source pixels, the same coordinates the touch handler computes.
		new Canvas(marked).drawCircle(this.x, this.y, this.kaleidoscope.getRadius(), paint);
		image.setImageBitmap(marked);
	}

	public final void shareImage() {
		// A fixed name in the storage root, so each share overwrites the last one.
		File file=new File(Environment.getExternalStorageDirectory(), "kaleidoscope.jpg");
		try {
			BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(file));
			this.kaleidoscope.writeOutputJpeg(out);
			out.close();
		} catch (IOException e) {
			// On a write error nothing is sent.
			Log.d("KaleidoCam","share :"+e.getMessage());
			return;
		}
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}

	public final void showNoteDialog() {
		final EditText text=new EditText(this);
		text.setText(this.note);
		new AlertDialog.Builder(this).setView(text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The note is kept only when OK is pressed, and the redraw shows the new
						// caption at once.
						note=text.getText().toString();
						kaleidoscope.setCaption(note);
						draw();
					}
				}).show();
	}
}
