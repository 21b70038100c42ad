/*
 * Turns a source picture into a framed kaleidoscope image with a caption strip, handing pixel
 * masking and mirroring to native methods. loadSource or setSource installs the source and sizes
 * the working buffers; renderTile then samples a rotated patch of it into tileA and tilePixels;
 * buildKaleidoscope mirrors those pixels into tileB, lays rotated copies of both tiles around the
 * centre of a 480x520 output, copies the middle band mirrored to the top and bottom, and draws the
 * frame and caption. Bitmaps held here are recycled when replaced, and release recycles the
 * output, tiles and source.
 */
package com.belbero.kcamerafree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.InputStream;

public class Kaleidoscope {
	
	private Bitmap doubleBuffer=null;
	private Bitmap tileA=null;
	private Bitmap tileB=null;
	private Bitmap sourceBitmap=null;
	private int size=480;
	/**
	 * With size 480 these give a 184x160 tile: 160 rows, and twice (int)(160*tan 30°) = 2*92
	 * columns.
	 */
	private int tileWidth=2*(int)(size/3 * Math.tan(Math.toRadians(30)));
	private int tileHeight=size/3;
	private int[] tilePixels=null;
	private int[] fullPixels=null;
	private int diagonal=0;
	private BitmapDrawable frameDrawable=null;
	private Bitmap output=null;
	private String caption="";
	
	static {
		Log.d("KaleidoCam","Load NativeLib");
		try {
			// Runs once when the class is initialised; the native methods below need this library.
			System.loadLibrary("KaleidscopeLib");
		} catch (Exception e) {
			Log.d("KaleidoCam","load lib :"+e.getMessage());
		}
	}
	
	public Kaleidoscope(Context context) {
		this.frameDrawable=(BitmapDrawable) context.getResources().getDrawable(R.drawable.kaleidoframe);
	}
	
	public native void decode(byte[] data, int[] pixels,int height, int width); 
	public native void maskParts(int[] pixels, int width, int height);
	public native void mirrorImgH(int[] pixels, int width, int height);
	public native void mirrorImgV(int[] pixels, int width, int height);
		
	/**
	 * fullPixels holds one tile-high band across the whole output width (160x480 ints);
	 * doubleBuffer is twice the tile in each direction.
	 */
	private void allocateBuffers(){
		this.tileWidth=2*(int)(size/3 * Math.tan(Math.toRadians(30)));
		this.tileHeight=size/3;
		this.tilePixels=new int[tileWidth*tileHeight];
		this.fullPixels=new int[tileHeight*size];
		
		if (this.tileA==null) {
			this.tileA=Bitmap.createBitmap(this.tileWidth, this.tileHeight,Bitmap.Config.ARGB_8888);
			this.tileB=Bitmap.createBitmap(this.tileWidth, this.tileHeight,Bitmap.Config.ARGB_8888);
			this.doubleBuffer=Bitmap.createBitmap(2*this.tileWidth, 2*this.tileHeight,Bitmap.Config.ARGB_8888);
		} else {
			// Each replacement is created before the old bitmap is recycled, so if creation fails
			// the field still holds the old, unrecycled bitmap.
			Bitmap copy=this.tileA;
			this.tileA=Bitmap.createBitmap(this.tileWidth, this.tileHeight,Bitmap.Config.ARGB_8888);
			if (copy!=null) copy.recycle();
			System.gc();
			copy=this.tileB;
			this.tileB=Bitmap.createBitmap(this.tileWidth, this.tileHeight,Bitmap.Config.ARGB_8888);
			if (copy!=null) copy.recycle();
			System.gc();
			copy=this.doubleBuffer;
			this.doubleBuffer=Bitmap.createBitmap(2*this.tileWidth, 2*this.tileHeight,Bitmap.Config.ARGB_8888);
			if (copy!=null) copy.recycle();
			System.gc();
		}
	}
	
	public final int getRadius(){
		// 184x160 gives a diagonal of 243, returned as 121.
		return this.diagonal / 2;
	}
	
	public final void renderTile(int x, int y, int angle){
		// Needs a source set first; with a recycled source the tile and diagonal keep their
		// previous values.
		if (!this.sourceBitmap.isRecycled()) {
			Canvas canvas = new Canvas(this.doubleBuffer);
			this.doubleBuffer.eraseColor(0);
			Paint paint = new Paint();
			paint.setAntiAlias(true);

			canvas.save();
			
			// Rotates about the centre of the 368x320 buffer, and the source is offset so point
			// (x,y) lands there: x=300, y=200 draws it at (-116,-40).
			canvas.rotate(angle,this.tileWidth, this.tileHeight);
		
			canvas.drawBitmap(sourceBitmap, -x+ this.tileWidth, -y + this.tileHeight, paint);
		
			canvas.restore();
			canvas=new Canvas(this.tileA);
			this.tileA.eraseColor(0);
			Rect clip=new Rect(0,0,this.tileWidth*2,this.tileHeight*2);
			Rect dest=new Rect(0,0,this.tileWidth,this.tileHeight);
			
			// Shrinks the whole double buffer into the tile, so the tile shows the rotated
			// neighbourhood of (x,y) at half resolution.
			canvas.drawBitmap(this.doubleBuffer, clip, dest, paint);
		

			// The result of the native maskParts is read back from the same array, which
			// buildKaleidoscope later mirrors for tileB.
			this.tileA.getPixels(this.tilePixels, 0, this.tileWidth, 0, 0, this.tileWidth,
					this.tileHeight);
			maskParts(this.tilePixels, this.tileWidth, this.tileHeight);
			this.tileA.setPixels(this.tilePixels, 0, this.tileWidth, 0, 0, this.tileWidth,
					this.tileHeight);
			
			this.diagonal=(int)Math.sqrt(this.tileWidth*this.tileWidth+this.tileHeight*this.tileHeight);
		}
	}
	public final void setSource(Bitmap source){
		// The previous source is recycled, so the caller hands ownership of source to this
		// instance.
		if (this.sourceBitmap!=null){
			this.sourceBitmap.recycle();
			System.gc();
		}
		this.sourceBitmap=source;
		allocateBuffers();
	}
	
	public final void writeSourceJpeg(BufferedOutputStream out) {
		
		// Full-quality JPEG; the stream is neither flushed nor closed here.
		this.sourceBitmap.compress(CompressFormat.JPEG, 100, out);
	}
	public final void setCaption(String c) {
		this.caption=c;
	}
	
	public final boolean loadSource(KaleidoscopeCamera camera, Uri data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the dimensions; the stream is reopened for the real decode because
		// this one has been consumed.
		options.inJustDecodeBounds = true;

        try (InputStream in=camera.getContentResolver().openInputStream(data)) {
			BitmapFactory.decodeStream(in,null,options);
		} catch (Exception | OutOfMemoryError e) {
			return(false);
		}

		// Integer division: a 960-high image gives 2, one under 480 high gives 0, raised to 1.
		int sampleSize = options.outHeight/this.size;
		if (sampleSize==0) sampleSize=1;

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		
		// Kept so the old bitmap stays the source when no new one decodes, and is recycled only
		// after one has.
		Bitmap copy=this.sourceBitmap;
        try (InputStream in=camera.getContentResolver().openInputStream(data)) {
			this.sourceBitmap=BitmapFactory.decodeStream(in,null,options);
		} catch (Exception | OutOfMemoryError e) {
			return(false);
		}
		
        
        if (this.sourceBitmap==null){
			Log.d("KaleidoCam","bmp is null");
			this.sourceBitmap=copy;
			return(false);
		} else {			
			if (copy!=null) copy.recycle();
			System.gc();
			
			
			Bitmap source=this.sourceBitmap;
			// Redraws the decoded bitmap exactly size rows high with width in proportion, e.g.
			// 1280x960 sampled by 2 ends as 640x480.
			float scale=(float)this.size/this.sourceBitmap.getHeight();
			
			this.sourceBitmap=Bitmap.createBitmap((int)(scale*source.getWidth()),this.size,Bitmap.Config.ARGB_8888);
			Canvas canvas=new Canvas(this.sourceBitmap);
			this.sourceBitmap.eraseColor(0);
			
			Paint paint=new Paint();
			
			canvas.drawBitmap(source, new Rect(0,0,source.getWidth(),source.getHeight()), new Rect(0,0,this.sourceBitmap.getWidth(),this.sourceBitmap.getHeight()), paint);
			
			source.recycle();
			System.gc();
						
			// Buffers are rebuilt only after a decode succeeds; the failure paths leave them as
			// they were.
			allocateBuffers();
			return(true);
		}
	}
	
	public final Bitmap buildKaleidoscope() {
		// Created once and reused, so the returned bitmap is the same object each call and is
		// overwritten by the next.
		if (this.output==null) {
			this.output=Bitmap.createBitmap(size, size+40, Bitmap.Config.ARGB_8888);
		}

		// Works on tilePixels in place; a second call without renderTile in between starts from
		// the already processed pixels.
		mirrorImgH(this.tilePixels, this.tileWidth,this.tileHeight);
		
		this.tileB.setPixels(this.tilePixels, 0, this.tileWidth, 0, 0, this.tileWidth,this.tileHeight);
		Canvas canvas=new Canvas(this.output);
		this.output.eraseColor(0);
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		// This copy spans (148,160) to (332,320); the rotations that follow turn further copies
		// about points on its bottom edge.
		canvas.drawBitmap(this.tileA, size/2-(this.tileWidth)/2, size/2-(this.tileHeight)/2, paint);
		
		canvas.save();
		canvas.rotate(120,size/2+(this.tileWidth)/2,size/2+(this.tileHeight)/2);
		canvas.drawBitmap(this.tileA, size/2-(this.tileWidth)/2, size/2-(this.tileHeight)/2, paint);
		canvas.restore();
		
		canvas.save();
		canvas.rotate(-120,size/2-(this.tileWidth)/2,size/2+(this.tileHeight)/2);
		canvas.drawBitmap(this.tileA, size/2-(this.tileWidth)/2, size/2-(this.tileHeight)/2, paint);
		canvas.restore();
		
		canvas.save();
		canvas.rotate(60,size/2-(this.tileWidth)/2+1,size/2+(this.tileHeight)/2);
		canvas.drawBitmap(this.tileB, size/2-this.tileWidth-(this.tileWidth)/2, size/2-(this.tileHeight)/2, paint);
		canvas.restore();

		canvas.save();
		canvas.rotate(-60,size/2+(this.tileWidth)/2-1,size/2+(this.tileHeight)/2);
		canvas.drawBitmap(this.tileB, size/2+(this.tileWidth)-(this.tileWidth)/2, size/2-(this.tileHeight)/2, paint);
		canvas.restore();
		
		canvas.save();
		canvas.rotate(180,size/2+(this.tileWidth)/2,size/2+(this.tileHeight)/2);
		canvas.drawBitmap(this.tileB, size/2+this.tileWidth*2, size/2+(this.tileHeight)/2, paint);
		canvas.restore();

		canvas.save();
		canvas.rotate(180,size/2+(this.tileWidth)/2,size/2+(this.tileHeight)/2);
		canvas.drawBitmap(this.tileB, size/2-this.tileWidth, size/2+(this.tileHeight)/2, paint);
		canvas.restore();
		
		
		// Reads rows 160 to 319, then after mirrorImgV writes the band into rows 0-159 and
		// 320-479.
		this.output.getPixels(this.fullPixels, 0,size,0,size/2-this.tileHeight/2,size, this.tileHeight);
		
		mirrorImgV(this.fullPixels,size,this.tileHeight);
		
		this.output.setPixels(this.fullPixels,0,size,0,0,size, this.tileHeight);
		this.output.setPixels(this.fullPixels,0,size,0,2*this.tileHeight,size, this.tileHeight);
		
		// The frame covers the full 480x520 output, including the 40-row caption strip below the
		// pattern.
		frameDrawable.setBounds(0, 0, size, size+40);
		frameDrawable.draw(canvas);
		
		paint.setColor(Color.BLACK);
		// At a canvas density of 240 scale is 1.5, giving 33-pixel text with its baseline at row
		// 514; x=240 centres it.
		float scale=(float)canvas.getDensity()/160;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(22*scale);

		paint.setAntiAlias(true);
		
		canvas.drawText(caption, 240, (int) (23*scale)+size, paint);

		return (this.output);
	}
	
	public final void writeOutputJpeg(BufferedOutputStream out) {
		this.output.compress(CompressFormat.JPEG, 100, out);
	}
	
	/**
	 * After this, loadSource or setSource must run again before renderTile or buildKaleidoscope.
	 */
	public final void release() {
		if (this.output!=null) this.output.recycle();
		if (this.tileB!=null) this.tileB.recycle();
		if (this.tileA!=null) this.tileA.recycle();
		if (this.sourceBitmap!=null) this.sourceBitmap.recycle();
		this.output =null;
		this.tileB =null;
		this.tileA =null;
		this.sourceBitmap =null;
		System.gc();
	}
	
	public final int[] getSourceSize(){
		return(new int[]{this.sourceBitmap.getWidth(),this.sourceBitmap.getHeight()});
	}

	public final Bitmap getSourceBitmap(){
		return(this.sourceBitmap);
	}


}
