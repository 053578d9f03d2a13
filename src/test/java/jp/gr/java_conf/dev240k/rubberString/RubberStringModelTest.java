/*
 * Checks RubberStringModel on its own, without a view. It covers the triangle that drag() makes
 * over points u[0] to u[50], with fixed ends, and how pointUnder compares a point with the string.
 * It also covers how next() steps the string and how touched points pull on it. Every case builds
 * its own model, so no state carries over from one case to another.
 */
package jp.gr.java_conf.dev240k.rubberString;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model's rules. next() logs, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class RubberStringModelTest {

	/**
	 * Drags a new flat model once.
	 */
	private static RubberStringModel dragged(float dragX, float dragU) {
		RubberStringModel model = new RubberStringModel();
		model.drag(dragX, dragU);
		return model;
	}

	@Test
	public void dragMakesATriangleWithDragXClamped() {
		float u[] = dragged(0.5f, 0.2f).getU();
		assertEquals(0.0f, u[0], 1e-6f);
		// Point 12 is 12 of the 25 steps up to the peak: 0.2 * 12 / 25 = 0.096.
		assertEquals(0.096f, u[12], 1e-6f);
		assertEquals(0.2f, u[25], 1e-6f);
		assertEquals(0.096f, u[38], 1e-6f);
		assertEquals(0.0f, u[50], 1e-6f);

		// Past an end the peak stays on its neighbour, and the end stays fixed.
		float left[] = dragged(-0.5f, 0.2f).getU();
		assertEquals(0.0f, left[0], 0.0f);
		assertEquals(0.2f, left[1], 1e-6f);
		float right[] = dragged(1.5f, 0.2f).getU();
		assertEquals(0.2f, right[49], 1e-6f);
		assertEquals(0.0f, right[50], 0.0f);
	}

	@Test
	public void pointUnderInterpolatesAndClampsAtTheEnds() {
		RubberStringModel model = dragged(0.5f, 0.2f);
		// x 0.25 falls at point 12.5, between 0.096 and 0.104, where the string is at 0.1. A u
		// just below that counts as under.
		assertTrue(model.pointUnder(0.25f, 0.099f));
		assertFalse(model.pointUnder(0.25f, 0.101f));
		// x -0.1 clamps to the left end at u 0, and -0.01 lies below it.
		assertTrue(model.pointUnder(-0.1f, -0.01f));
		// x 1.2 clamps to the right end at u 0, and 0.01 lies above it.
		assertFalse(model.pointUnder(1.2f, 0.01f));
	}

	@Test
	public void nextKeepsTheEndsAndStepsEveryPointFromTheSameOldState() {
		RubberStringModel model = dragged(0.5f, 0.2f);
		for ( int step = 0; step < 30; step++ ) {
			model.next();
		}
		float u[] = model.getU();
		assertEquals(0.0f, u[0], 0.0f);
		assertEquals(0.0f, u[50], 0.0f);
		// A symmetric string stays symmetric only if no point sees a neighbour's new value.
		for ( int i = 1; i < 25; i++ ) {
			// Pairs point i with its mirror point 50 - i.
			assertEquals(u[50 - i], u[i], 1e-5f);
		}
	}

	@Test
	public void aTouchedPointPullsOnlyOnceAcrossAndNeverAnEnd() {
		RubberStringModel free = dragged(0.5f, 0.2f);
		free.next();

		RubberStringModel notAcross = dragged(0.5f, 0.2f);
		// A touched point that is not across leaves next() giving exactly the untouched result.
		notAcross.addTouchedPoint(new RubberStringTouchedPoint(0.5f, 0.3f, false));
		notAcross.next();
		assertArrayEquals(free.getU(), notAcross.getU(), 0.0f);

		RubberStringModel across = dragged(0.5f, 0.2f);
		across.addTouchedPoint(new RubberStringTouchedPoint(0.5f, 0.3f, true));
		across.next();
		// The middle point moves halfway from its free value to the finger's u 0.3.
		assertEquals(( free.getU()[25] + 0.3f ) / 2, across.getU()[25], 1e-6f);
		// Its neighbour gets the same half gap, added to its own free value.
		assertEquals(free.getU()[26] + ( 0.3f - free.getU()[25] ) / 2, across.getU()[26], 1e-6f);

		RubberStringModel atTheEnds = dragged(0.5f, 0.2f);
		// Touches at x 0.01 and 0.99 land nearest the ends, which must stay at 0.
		atTheEnds.addTouchedPoint(new RubberStringTouchedPoint(0.01f, 0.3f, true));
		atTheEnds.addTouchedPoint(new RubberStringTouchedPoint(0.99f, 0.3f, true));
		atTheEnds.next();
		assertEquals(0.0f, atTheEnds.getU()[0], 0.0f);
		assertEquals(0.0f, atTheEnds.getU()[50], 0.0f);

		// Touches come and go on the UI thread while the animation thread steps.
		RubberStringModel touched = dragged(0.5f, 0.2f);
		// Passes if next() throws nothing while another thread adds and clears touched points
		// during 300 ms.
		Thread finger = new Thread(() -> {
			while ( Thread.interrupted() == false ) {
				touched.addTouchedPoint(new RubberStringTouchedPoint(0.5f, 0.3f, true));
				touched.clearTouchedPoint();
			}
		});
		finger.start();
		try {
			long end = System.currentTimeMillis() + 300;
			while ( System.currentTimeMillis() < end ) {
				touched.next();
			}
		} finally {
			// Interrupting in finally ends the finger's loop even if next() throws.
			finger.interrupt();
		}
	}
}
