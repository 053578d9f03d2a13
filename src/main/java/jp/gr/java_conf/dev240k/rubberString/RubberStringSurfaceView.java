/*
 * Draws the string model on a SurfaceView and runs its animation on its own thread at 20 frames
 * per second. Before release, touches drag the string into a triangle, and lifting the finger on
 * the other side of the centre line starts the animation through resume. After release, touches
 * become points that the model pushes the string against. The suspended flag parks the thread in
 * wait() until resumeThread wakes it, while stopped ends the loop. surfaceChanged supplies the
 * screen size that every coordinate translation and drawing uses.
 */
package jp.gr.java_conf.dev240k.rubberString;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class RubberStringSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback {

	private static final long FPS = 20;
	private static final long FRAME_TIME = 1000 / FPS;
	private static final int LINE_WIDTH = 3;
	private static final int BALL_R = 5;
	
	private int screen_width;
	private int screen_height;

	private Thread thread;
	private boolean stopped = false;
	private boolean suspended = false;
	/**
	 * Set by resume and cleared by reset; selects which touch handler runs.
	 */
	private boolean released = false;

	private RubberStringModel stringModel = new RubberStringModel();
	
	private Paint fgPaint;
	private Paint bgPaint;
	
	private boolean drawCircle = false;
	private boolean drawLine = true;
	
	/**
	 * Height of the last ACTION_DOWN before release; its sign is compared with later heights to
	 * tell whether the finger crossed the centre line.
	 */
	private float u_down;

	public RubberStringSurfaceView(Context context) {
		super(context);

		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);

		fgPaint = new Paint();
		bgPaint = new Paint();

		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(Color.WHITE);
		
		fgPaint.setStyle(Paint.Style.STROKE);
		fgPaint.setColor(Color.BLUE);
		fgPaint.setStrokeWidth(LINE_WIDTH);
	}

	private float translateToX(float px) {
		return px / screen_width;
	}

	/**
	 * Height 0 is the screen's vertical centre and grows upward; on an 800-pixel-high screen,
	 * py=200 gives u=0.25.
	 */
	private float translateToU(float py) {
		return 0.5f - py / screen_height;
	}

	private float translateToPX(float x) {
		return x * screen_width;
	}

	private float translateToPY(float u) {
		return 0.5f * screen_height - screen_height * u;
	}

	private void drawModel() {
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();

		int i;
		float px[] = new float[RubberStringModel.RESOLUTION];
		float py[] = new float[RubberStringModel.RESOLUTION];
		float x[] = stringModel.getX();
		float u[] = stringModel.getU();
		
		for ( i = 0; i < px.length; i++ ) {
			px[i] = translateToPX(x[i]);
			py[i] = translateToPY(u[i]);
		}

		Log.d("drawModel", "drawRectangle");
		canvas.drawRect(0,0,screen_width,screen_height,bgPaint);
		
		if ( drawCircle == true ) {
			for ( i = 0; i < px.length; i++ ) {
				canvas.drawCircle(px[i], py[i], BALL_R, fgPaint);
			}
		}
		
		if ( drawLine == true ) {
			for ( i = 0; i < px.length-1; i++ ) {
				canvas.drawLine(px[i], py[i], px[i+1], py[i+1], fgPaint);
			}
		}

		Log.d("drawModel", "unlockCanvas");
		holder.unlockCanvasAndPost(canvas);
	}

	@Override
	public void run() {
		stopped = false;
		suspended = false;
		
		long loopCounter = 0;
		long sleepTime;
		long startTime = System.currentTimeMillis();
		while ( stopped == false ) {
			loopCounter++;
			stringModel.next();
			drawModel();
			
			// Sleep is measured from the loop's start, so late frames are caught up: at 50 ms per
			// frame, if frame 3 ends at 170 ms the result is -20 and no sleep happens.
			sleepTime = FRAME_TIME * loopCounter - (System.currentTimeMillis() - startTime);
			Log.d("run", "waitTime=" + sleepTime);
			try {
				if ( 0 < sleepTime ) {
					Thread.sleep(sleepTime);
				}
				
				// 一時停止中は待機し、再開時にフレームの計時をやり直す
				synchronized (this) {
					while ( suspended == true ) {
						wait();
						loopCounter = 0;
						startTime = System.currentTimeMillis();
					}
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt ends the loop through stop(), which sets stopped.
				stop();
			}
		}
	}

	private boolean onTouchEventBeforeRunning(MotionEvent event) {
		boolean ret = false;
		Log.d("onTouchEventBeforeRunning", "in");

		String msg = "no action";

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			float x,u;
			x = translateToX(event.getX());
			u = translateToU(event.getY());
			msg = "ACTION_MOVE:" + Float.toString(x)
					+ "," + Float.toString(u);
			Log.d("onTouchEventBeforeRunning", msg);

			// ACTION_DOWN only records the start height. A move is compared with it by sign: down
			// at u=0.1 then move to u=-0.2 gives a product of -0.02, so the string is dragged to
			// the finger. A move that stays on the same side flattens the string instead.
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				u_down = u;
				
			} else if ( u_down * u < 0.0f ) {
				stringModel.drag(x, u);
				drawModel();
				
			} else {
				stringModel.reset();
				drawModel();
			}
			ret = true;
			break;

		case MotionEvent.ACTION_UP:
			msg = "ACTION_UP";
			Log.d("onTouchEventBeforeRunning", msg);
			u = translateToU(event.getY());
			// Lifting on the opposite side releases the string and starts or wakes the animation.
			if ( u_down * u < 0.0f ) {
				resume();
			}
			ret = true;
			break;
		}

		if ( ret == false ) {
			ret = super.onTouchEvent(event);
		}

		Log.d("onTouchEventBeforeRunning", "out");

		return ret;
	}

	private boolean onTouchEventWhileRunning(MotionEvent event) {
		boolean ret = false;
		Log.d("onTouchEventWhileRunning", "in");

		String msg = "no action";

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float x, u;
			x = translateToX(event.getX());
			u = translateToU(event.getY());
			msg = "ACTION_DOWN:" + Float.toString(x)
					+ ", " + Float.toString(u);
			Log.d("onTouchEventWhileRunning", msg);
			// under records which side of the string the touch began on; next() uses it to detect
			// crossing.
			boolean under = stringModel.pointUnder(x, u);
			RubberStringTouchedPoint point = new RubberStringTouchedPoint(x, u, under);
			stringModel.addTouchedPoint(point);
			ret = true;
			break;

		case MotionEvent.ACTION_MOVE:
			x = translateToX(event.getX());
			u = translateToU(event.getY());
			msg = "ACTION_MOVE:" + Float.toString(x)
					+ ", " + Float.toString(u);
			Log.d("onTouchEventWhileRunning", msg);
			
			// Only the first stored point follows the finger.
			point = stringModel.getTouchedPoint(0);
			if ( point != null ) {
				point.x = x;
				point.u = u;
				ret = true;
			}
			break;

		case MotionEvent.ACTION_UP:
			msg = "ACTION_UP";
			Log.d("onTouchEventWhileRunning", msg);
			
			// Removing all points lets the string move freely again.
			stringModel.clearTouchedPoint();
			ret = true;
			break;
		}

		if ( ret == false ) {
			ret = super.onTouchEvent(event);
		}

		Log.d("onTouchEventWhileRunning", "out");

		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ( released == true ) {
			return onTouchEventWhileRunning(event);

		} else {
			return onTouchEventBeforeRunning(event);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("surfaceChanged", "in");
		screen_width = width;
		screen_height = height;
		drawModel();
		Log.d("surfaceChanged", "out");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("surfaceCreated", "in");
    	drawModel();
		Log.d("surfaceCreated", "out");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("surfaceDestroyed", "in");
		stop();
		Log.d("surfaceDestroyed", "out");
	}
	
	public boolean isReleased() {
		return released;
	}

	/**
	 * A missing or finished thread counts as suspended, and that is stored in the flag.
	 */
	public boolean isSuspended() {
		if ( thread == null
		  || thread.isAlive() == false ) {
			suspended = true;
		}
		
		return suspended;
	}

	public void suspend() {
		Log.d("suspend", "in");
		suspended = true;
		Log.d("suspend", "out");
	}

	public synchronized void resumeThread() {
		suspended = false;
		this.notify();
	}

	/**
	 * A thread is created on first use or after stop() cleared it; a live thread is woken,
	 * otherwise started, and run() clears stopped and suspended itself.
	 */
	public void resume() {
		Log.d("resume", "in");
		stopped = false;
		released = true;

		if ( thread == null ) {
			thread = new Thread(this);
		}

		if ( thread.isAlive() == true ) {
			resumeThread();

		} else {
			thread.start();
		}

		Log.d("resume", "out");
	}

	public void stop() {
		stopped = true;
		thread = null;
		// A suspended loop waits in wait(); waking it lets it see stopped and end.
		resumeThread();
	}

	/**
	 * Suspends rather than stops the loop, then returns to the pre-release state so touches drag
	 * again.
	 */
	public void reset() {
		suspend();
		released = false;
		stringModel.reset();
		drawModel();
	}
}
