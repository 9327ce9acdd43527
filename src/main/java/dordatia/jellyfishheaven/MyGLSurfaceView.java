/*
 * Draws the GL surface, turns touches into taps for the hosting FullscreenActivity, and saves one
 * frame to the gallery on request. A single tap closes the store panel when it is visible and
 * otherwise toggles the controls, while a double tap goes to native code. Saving a frame is a
 * handshake across threads: the UI thread calls setShouldSaveScreenshot, the render thread reads
 * the pixels at the next onDrawFrame and then raises finishedSaveScreenshot, and the caller polls
 * didFinishSaveScreenshot.
 */
package dordatia.jellyfishheaven;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyGLSurfaceView extends GLSurfaceView {

	private static native void nativeDoubleTap();

	final Renderer mRenderer = new Renderer() {
		// Last surface size from onSurfaceChanged, used as the screenshot size; both stay 0 until
		// that call.
		int width, height;

		@Override
		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 unused, int w, int h) {
			width = w;
			height = h;
			// The viewport covers the whole surface, so the clear and the later glReadPixels both
			// span every pixel.
			GLES20.glViewport(0, 0, w, h);
		}

		// Stands in for the native jellyfish renderer: clears each frame to deep water.
		@Override
		public void onDrawFrame(GL10 unused) {
			GLES20.glClearColor(0.0f, 0.12f, 0.3f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			// Runs on the render thread, where the GL context is current, as glReadPixels needs;
			// the request is cleared before saving so one request gives one save.
			if (shouldSaveScreenshot) {
				shouldSaveScreenshot = false;
				saveScreenshot(width, height);
				// Raised only after insertImage returns, so a poller never sees the save as done
				// too early.
				finishedSaveScreenshot = true;
			}
		}
	};

	/**
	 * Volatile because the UI thread writes these flags and the render thread reads them.
	 */
	private volatile boolean shouldSaveScreenshot;
	private volatile boolean finishedSaveScreenshot;

	private final GestureDetector mGestureDetector;

	public MyGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The GLES 2.0 context has to be requested before setRenderer.
		setEGLContextClientVersion(2);
		setRenderer(mRenderer);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// The cast requires the view to sit in a FullscreenActivity; any other host throws
				// ClassCastException.
				FullscreenActivity activity = (FullscreenActivity) getContext();
				if (activity.storeScrollView.getVisibility() == View.VISIBLE) {
					activity.hideStoreScrollView();
				} else {
					activity.toggleUI();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				nativeDoubleTap();
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		// Every event is consumed, so the detector gets the whole down-to-up stream it needs to
		// tell single taps from double taps.
		return true;
	}

	public void setShouldSaveScreenshot(boolean should) {
		// Cleared before the request is raised, so a poller can't mistake the previous save's flag
		// for this one.
		finishedSaveScreenshot = false;
		shouldSaveScreenshot = should;
	}

	public boolean didFinishSaveScreenshot() {
		return finishedSaveScreenshot;
	}

	// Reads the frame (bottom row first) into a bitmap and adds it to the gallery.
	private void saveScreenshot(int w, int h) {
		// Four bytes per RGBA pixel; a 32x24 surface needs 3072 bytes.
		ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
		GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		frame.copyPixelsFromBuffer(pixels);
		Matrix flip = new Matrix();
		// GL rows start at the bottom, so a vertical mirror makes the image upright.
		flip.preScale(1, -1);
		Bitmap image = Bitmap.createBitmap(frame, 0, 0, w, h, flip, false);
		MediaStore.Images.Media.insertImage(getContext().getContentResolver(), image, "Jellyfish", "Screenshot");
	}
}
