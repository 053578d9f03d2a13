/*
 * Drives RubberStringActivity under Robolectric with native graphics, as a user would. Each test
 * sets up a fresh activity and reads its view's size. It then sends touches, converted from model
 * coordinates to pixels, or picks menu items, and reads the pixels of the last frame posted
 * through ShadowSurfaceView. The animation thread sleeps on the real clock, so checks that expect
 * change poll with Thread.sleep against a wall-clock deadline. The After method pauses, stops and
 * destroys the activity once each test ends.
 */
package jp.gr.java_conf.dev240k.rubberString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import phone.ShadowSurfaceView;

/**
 * The app as a user drives it: touches in the view's pixels, choices from the options menu, and
 * what the stand-in screen shows. Coordinates are the model's: x 0..1, u 0.5 at the top.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RubberStringActivityTest {

	private ActivityController<RubberStringActivity> controller;
	private RubberStringActivity activity;
	/**
	 * Pixel size of the laid-out view; touch and rowOf turn model coordinates into pixels with
	 * these.
	 */
	private int width;
	private int height;

	@Before
	public void start() {
		// setup() takes the activity through create, start, resume and visible, so the view has
		// its size here.
		controller = Robolectric.buildActivity(RubberStringActivity.class).setup();
		activity = controller.get();
		width = activity.view.getWidth();
		height = activity.view.getHeight();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	private void touch(int action, float x, float u) {
		// Model to pixels: x 0.5 gives width/2, and u 0.25 gives (0.5 - 0.25) * height = height/4,
		// a quarter down from the top.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x * width, (0.5f - u) * height, 0);
		activity.view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Pulls the middle of the string from above to u and lets go. */
	private void release(float u) {
		// Goes down at u 0.25, above the resting line at u 0, and lifts at u. In
		// liftingAcrossReleasesTheStringWithItsEndsFixed, lifting at u 0.1 leaves the string held,
		// while lifting at -0.2 releases it.
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.25f);
		touch(MotionEvent.ACTION_MOVE, 0.5f, u);
		touch(MotionEvent.ACTION_UP, 0.5f, u);
	}

	/** Whether any thread is still in the view's animation loop, running or waiting. */
	private static boolean looping() {
		// Stack traces cover every live thread, so a thread blocked or sleeping inside run() is
		// counted too.
		for ( StackTraceElement[] stack : Thread.getAllStackTraces().values() ) {
			for ( StackTraceElement frame : stack ) {
				if ( frame.getClassName().equals(RubberStringSurfaceView.class.getName()) == true
				  && frame.getMethodName().equals("run") == true ) {
					return true;
				}
			}
		}
		return false;
	}

	private Bitmap screen() {
		return ((ShadowSurfaceView) Shadow.extract(activity.view)).getScreen();
	}

	/**
	 * The pixel row of the blue line in the screen's column at x, rows weighted by how blue they are;
	 * -1 where there is none.
	 */
	private float row(float x) {
		Bitmap screen = screen();
		// Clamps x 1, which would give column width, into the last column.
		int px = Math.min((int) (x * width), width - 1);
		float sum = 0;
		int n = 0;
		for ( int py = 0; py < height; py++ ) {
			int pixel = screen.getPixel(px, py);
			// White (255,255,255) has blue 255 but weight 255 - 255 = 0, so background adds
			// nothing. Pure blue weighs 255, and edges blended toward white weigh less.
			if ( Color.blue(pixel) == 255 ) {
				sum += py * (255 - Color.red(pixel));
				n += 255 - Color.red(pixel);
			}
		}
		// Two pure-blue rows 100 and 101 give (100*255 + 101*255) / 510 = 100.5.
		return n == 0 ? -1 : sum / n;
	}

	private float rowOf(float u) {
		// The same y mapping as touch: u -0.2 gives 0.7 * height.
		return (0.5f - u) * height;
	}

	// Robolectric's SystemClock is not the clock that the animation thread sleeps on.
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupted wait fails the test instead of returning early.
			throw new AssertionError(e);
		}
	}

	/**
	 * Checks the condition at least once, then every 20 ms. Returns true as soon as it holds, or
	 * false once the deadline has passed.
	 */
	private boolean within(long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while ( condition.getAsBoolean() == false ) {
			if ( end < System.currentTimeMillis() ) {
				return false;
			}
			sleep(20);
		}
		return true;
	}

	private boolean moves() {
		Bitmap before = screen();
		// The reference frame stays fixed, because each post stores a new copy as the screen.
		return within(2000, () -> before.sameAs(screen()) == false);
	}

	private boolean still() {
		// The first wait lets a frame already being drawn be posted. The screen must then not
		// change for 300 ms.
		sleep(150);
		Bitmap before = screen();
		sleep(300);
		return before.sameAs(screen());
	}

	/** Opens the options menu anew, so that it is prepared anew. */
	private Menu menu() {
		activity.closeOptionsMenu();
		activity.openOptionsMenu();
		return shadowOf(activity).getOptionsMenu();
	}

	private void choose(int id) {
		menu().performIdentifierAction(id, 0);
	}

	private void assertItem(Menu menu, int id, boolean visible, boolean enabled) {
		MenuItem item = menu.findItem(id);
		assertEquals(visible, item.isVisible());
		assertEquals(enabled, item.isEnabled());
	}

	// As the phone does when the app goes to the background and when it comes back.
	private void showWindow(boolean visible) {
		// Idling the main looper runs what this dispatch posts, so the view's surface is destroyed
		// or created before returning.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(visible);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startDrawsTheStringAtRest() {
		// A quarter of the way down the middle column is background, so the string is flat.
		assertEquals(Color.WHITE, screen().getPixel(width / 2, height / 4));
		assertEquals(height / 2f, row(0.25f), 2);
		assertEquals(height / 2f, row(0.75f), 2);
	}

	@Test
	public void draggingAcrossMakesATriangleAndBackFlattensIt() {
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.25f);
		touch(MotionEvent.ACTION_MOVE, 0.5f, -0.2f);
		// A triangle: x 0.25 is halfway from the fixed end to the peak, so it sits at half the
		// peak's u, -0.1.
		assertEquals(rowOf(-0.2f), row(0.5f), 3);
		assertEquals(rowOf(-0.1f), row(0.25f), 3);

		// The peak follows the finger sideways.
		touch(MotionEvent.ACTION_MOVE, 0.3f, -0.2f);
		assertEquals(rowOf(-0.2f), row(0.3f), 3);

		// Dragging back above the resting line leaves the string flat.
		touch(MotionEvent.ACTION_MOVE, 0.3f, 0.1f);
		assertEquals(height / 2f, row(0.5f), 2);
	}

	@Test
	public void liftingAcrossReleasesTheStringWithItsEndsFixed() {
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.25f);
		touch(MotionEvent.ACTION_MOVE, 0.5f, -0.2f);
		touch(MotionEvent.ACTION_UP, 0.5f, 0.1f);
		assertFalse(activity.view.isReleased());

		release(-0.2f);
		assertTrue(activity.view.isReleased());
		assertTrue(moves());
		// The ends stay on the resting row, in columns 0 and width - 1.
		assertEquals(height / 2f, row(0f), 3);
		assertEquals(height / 2f, row(1f), 3);
	}

	@Test
	public void aFingerAcrossTheMovingStringHoldsItUntilLifted() {
		release(-0.02f);
		// This finger comes down below the string and pushes it up to u 0.3.
		touch(MotionEvent.ACTION_DOWN, 0.5f, -0.3f);
		touch(MotionEvent.ACTION_MOVE, 0.5f, 0.3f);
		assertTrue(within(2000, () -> Math.abs(row(0.5f) - rowOf(0.3f)) < 4));

		touch(MotionEvent.ACTION_UP, 0.5f, 0.3f);
		// After the finger lifts, the string swings down past the resting row.
		assertTrue(within(4000, () -> height / 2f < row(0.5f)));
	}

	@Test
	public void menuItemsFollowReleaseAndSuspend() {
		Menu menu = menu();
		assertItem(menu, R.id.menuItemQuit, true, true);
		// Before any release, Reset and Suspend are shown but disabled, and Resume is hidden.
		assertItem(menu, R.id.menuItemReset, true, false);
		assertItem(menu, R.id.menuItemSuspend, true, false);
		assertItem(menu, R.id.menuItemResume, false, false);

		release(-0.2f);
		menu = menu();
		assertItem(menu, R.id.menuItemReset, true, true);
		assertItem(menu, R.id.menuItemSuspend, true, true);
		assertItem(menu, R.id.menuItemResume, false, false);

		choose(R.id.menuItemSuspend);
		menu = menu();
		// Suspend and Resume swap: only one of them is visible at a time.
		assertItem(menu, R.id.menuItemSuspend, false, false);
		assertItem(menu, R.id.menuItemResume, true, true);
	}

	@Test
	public void suspendStopsTheStringAndResumeMovesItAgain() {
		release(-0.2f);
		assertTrue(moves());
		choose(R.id.menuItemSuspend);
		assertTrue(still());

		choose(R.id.menuItemResume);
		assertTrue(moves());
	}

	@Test
	public void resetFlattensTheStringUntilReleasedAgain() {
		release(-0.2f);
		assertTrue(moves());
		choose(R.id.menuItemReset);
		assertFalse(activity.view.isReleased());
		assertTrue(still());
		assertEquals(height / 2f, row(0.5f), 2);

		release(-0.2f);
		assertTrue(moves());
	}

	@Test
	public void quitFinishesTheActivity() {
		choose(R.id.menuItemQuit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingStopsTheStringAndResumeStartsItOnReturn() {
		release(-0.2f);
		assertTrue(moves());
		controller.pause();
		// Pausing alone is enough to stop new frames.
		assertTrue(still());

		controller.stop();
		showWindow(false);
		// Once stopped and hidden, the animation thread has to leave run() altogether.
		assertTrue(within(2000, () -> looping() == false));
		controller.restart().start().resume();
		showWindow(true);
		Menu menu = menu();
		// After the return the string comes back suspended, and Resume must be chosen to move it
		// again.
		assertItem(menu, R.id.menuItemSuspend, false, false);
		assertItem(menu, R.id.menuItemResume, true, true);

		choose(R.id.menuItemResume);
		assertTrue(moves());
	}
}
