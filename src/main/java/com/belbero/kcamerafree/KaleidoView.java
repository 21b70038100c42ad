/*
 * Draws kaleidoscope frames onto a SurfaceView and turns finger lifts on it into calls on a
 * KaleidoscopeCamera. drawFrame paints two background bands, the source bitmap stretched to the
 * view width at its own aspect ratio, a bottom toolbar and an optional title, with positions given
 * in a 320-wide layout scaled by the real width. surfaceChanged stores the size that both
 * drawFrame and onTouchEvent scale from. setCamera must be called before a tap reaches a button or
 * the picture area, since onTouchEvent uses the camera without a null check.
 */
package com.belbero.kcamerafree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class KaleidoView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder=null;
	private Context context= null;
	private int width=320;
	private int height=480;
	private BitmapDrawable toolbarDrawable=null;
	private BitmapDrawable bgDrawable=null;
	/**
	 * Pixel offset added to the picture, its black backing, the title and the lower background
	 * band; the toolbar and the top band ignore it.
	 */
	private int shift=0;
	private KaleidoscopeCamera camera;
	
	public KaleidoView(Context context) {
		super(context);
		this.context=context;
		holder=getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		holder.addCallback(this);
		toolbarDrawable=(BitmapDrawable)context.getResources().getDrawable(R.drawable.kvbt);
		bgDrawable=(BitmapDrawable)context.getResources().getDrawable(R.drawable.bgpic);
		setFocusable(true);
		requestFocus();
	}


	public KaleidoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		holder=getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		holder.addCallback(this);
		toolbarDrawable=(BitmapDrawable)context.getResources().getDrawable(R.drawable.kvbt);
		bgDrawable=(BitmapDrawable)context.getResources().getDrawable(R.drawable.bgpic);
		setFocusable(true);
		requestFocus();
	}

	public KaleidoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		holder=getHolder();
		holder.addCallback(this);
		toolbarDrawable=(BitmapDrawable)context.getResources().getDrawable(R.drawable.kvbt);
		bgDrawable=(BitmapDrawable)context.getResources().getDrawable(R.drawable.bgpic);
		setFocusable(true);
		requestFocus();
	}
	
	
	public final void setYOffset(int offset){
		shift=offset;
	}
	
	public final void drawFrame(Bitmap source, String title){
		if (source!=null){
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				// Clears the whole surface to transparent so nothing of the previous frame shows
				// through.
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
				Paint paint=new Paint();
				paint.setAntiAlias(true);
				// On a 480-wide surface scale is 1.5, so the 80-unit toolbar is 120 pixels tall.
				float scale= width/320.0f;
				// On a 320x480 surface with no shift this band spans rows 250 to 400, just above
				// the toolbar.
				bgDrawable.setBounds(0, this.height-(int)(230*scale)+shift,width,this.height-(int)(80*scale)+shift);
				bgDrawable.draw(canvas);
		
				bgDrawable.setBounds(0, 0,width,(int)(150*scale));
				bgDrawable.draw(canvas);
				paint.setColor(Color.BLACK);
				// Same height as the picture drawn next, less 5 rows: a 640x480 source on a
				// 320-wide view gives 240, so rows shift to 235+shift are black.
				canvas.drawRect(0, shift, width, (int)(width*((float)source.getHeight()/source.getWidth()))-5+shift, paint);
				paint.reset();
				paint.setAntiAlias(true);
				// The whole source is scaled to the view width with its height kept in proportion.
				canvas.drawBitmap(source, new Rect(0,0,source.getWidth(),source.getHeight()), new Rect(0,shift,width,(int)(width*((float)source.getHeight()/source.getWidth()))+shift), paint);
				// The bottom 80*scale rows hold the toolbar, unshifted; onTouchEvent tests the same
				// band for its buttons.
				toolbarDrawable.setBounds(0,this.height-(int)(80*scale),width,this.height);
				toolbarDrawable.draw(canvas);
				// title must not be null; an empty title skips the text.
				if (!title.equals("")) {
					paint.setColor(Color.BLACK);
					paint.setTextAlign(Paint.Align.CENTER);
					paint.setTextSize(10 * scale);
	
					paint.setAntiAlias(true);
					
					// On a 480-wide surface this centres the text at x 240 with its baseline at
					// row 502 plus shift.
					canvas.drawText(title, (int) (160 * scale), (int) (335.3 * scale)+shift, paint);
					
				}
				
				// Posts the frame; reached only after a successful lockCanvas, which this call
				// must pair with.
				getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}
	
	public final void setCamera(KaleidoscopeCamera camera) {
		this.camera=camera;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		float scale= width/320.0f;
		
		// Only finger lifts act; the toolbar band and the area above it don't overlap, so one lift
		// triggers at most one action.
		if (event.getAction()==MotionEvent.ACTION_UP) {
			// Same band as toolbarDrawable; the x ranges are the four button positions in 320-wide
			// units.
			if ((this.height - (int) (80*scale) < y) && (y < this.height)) {
				// On a 320-wide view a lift at x=280 in the band calls setupViews; x values
				// between the ranges do nothing.
				if ((245*scale< x) && (x < 310*scale))
					camera.setupViews();
				else if ((158*scale < x) && (x < 210*scale))
					camera.shareImage();
				else if ((88*scale < x) && (x < 140*scale))
					camera.showSourceDialog();
				else if ((18*scale < x) && (x < 70*scale))
					camera.pickImage();
			}
			// Lifts in the rows above shift do nothing.
			if ((shift < y)&& (y < this.height - (int) (80*scale)))
				camera.showNoteDialog();
		}
		// Consumes every event, so this view keeps receiving the rest of each gesture.
		return (true);
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// These sizes feed every layout and hit-test calculation above.
		this.holder = holder;
		this.width = width;
		this.height = height;
	}

	public void surfaceCreated(SurfaceHolder holder) {

	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}
	
	
}
