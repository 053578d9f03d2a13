package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

/**
 * Stand-in for the phone's screen, not the app's code: a Robolectric shadow of SurfaceView. Once the
 * view is attached, laid out and its window shown, it gets a surface of its size (surfaceCreated,
 * surfaceChanged); its holder draws into a Bitmap, and what is posted is the screen. Hiding the window
 * or detaching the view destroys the surface (surfaceDestroyed).
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceView extends ShadowView {

	@RealObject
	private SurfaceView view;

	private final List<SurfaceHolder.Callback> callbacks = new ArrayList<SurfaceHolder.Callback>();
	private final ReentrantLock surfaceLock = new ReentrantLock();
	private final Holder holder = new Holder();

	private Bitmap surface;
	private volatile Bitmap screen;

	/** What the screen shows: the last posted frame. */
	public Bitmap getScreen() {
		return screen;
	}

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	// No window manager here: the surface comes from updateSurface alone.
	@Implementation
	protected void onAttachedToWindow() {
	}

	// Called when the view is laid out and when its window is shown or hidden.
	@Implementation
	protected void updateSurface() {
		int width = view.getWidth();
		int height = view.getHeight();
		if ( view.isAttachedToWindow() == false || view.getWindowVisibility() != View.VISIBLE
		  || width == 0 || height == 0 ) {
			destroySurface();
			return;
		}
		if ( surface != null && surface.getWidth() == width && surface.getHeight() == height ) {
			return;
		}

		boolean created = ( surface == null );
		surfaceLock.lock();
		surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		surfaceLock.unlock();

		for ( SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(callbacks) ) {
			if ( created == true ) {
				callback.surfaceCreated(holder);
			}
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	@Implementation
	protected void onDetachedFromWindow() {
		destroySurface();
	}

	private void destroySurface() {
		if ( surface == null ) {
			return;
		}
		for ( SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(callbacks) ) {
			callback.surfaceDestroyed(holder);
		}
		surfaceLock.lock();
		surface = null;
		surfaceLock.unlock();
	}

	private class Holder implements SurfaceHolder {
		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		// Holds the surface until unlockCanvasAndPost; null while there is no surface.
		@Override
		public Canvas lockCanvas() {
			surfaceLock.lock();
			if ( surface == null ) {
				surfaceLock.unlock();
				return null;
			}
			return new Canvas(surface);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			screen = surface.copy(Bitmap.Config.ARGB_8888, false);
			surfaceLock.unlock();
		}

		// Not called by the app.
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, view.getWidth(), view.getHeight()); }
		@Override public Surface getSurface() { return null; }
	}
}
