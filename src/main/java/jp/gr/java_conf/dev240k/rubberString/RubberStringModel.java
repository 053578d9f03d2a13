/*
 * Simulates a string held at both ends as 51 heights u over positions x from 0 to 1 in steps of
 * 0.02. Each next() call advances one explicit time step. drag shapes the string into a triangle.
 * next moves every inner point from its current and previous heights. Touched points added from
 * the UI push the string back wherever it has crossed them.
 */
package jp.gr.java_conf.dev240k.rubberString;

import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RubberStringModel {
	private static final float DT = 0.02f;
	private static final float DX = 0.02f;

	private static final float KA = 1.0f;
	private static final float KB = 1.0f;
	private static final float KKA = 0.0004f;
	private static final float KKB = 0.0008f;

	public static final int RESOLUTION = 51;
	/**
	 * x holds the positions, u the current heights, u0 the heights one step earlier and un the
	 * step being computed.
	 */
	private float x[] = new float[RESOLUTION];
	private float u[] = new float[RESOLUTION];
	private float u0[] = new float[RESOLUTION];
	private float un[] = new float[RESOLUTION];
	
	private List<RubberStringTouchedPoint> pointList;

	public RubberStringModel() {
		// The UI thread adds and clears points while the animation thread iterates over them.
		this.pointList = new CopyOnWriteArrayList<RubberStringTouchedPoint>();
		
		int i;
		for ( i = 0; i < x.length; i++ ) {
			x[i] = 0.0f + DX * i;
		}
	    reset();
	}

	public float[] getX() {
		return x;
	}

	public float[] getU() {
		return u;
	}

	private float getInterpolatedU(float x) {
		int ix;
		// Clamping ix to 0..RESOLUTION-2 keeps ix+1 inside the arrays; for x=0.51, ix is 25 and
		// the result lies halfway between u[25] and u[26].
		ix = (int)(x / DX);
		if ( ix < 0 ) {
			ix = 0;
		} else if ( this.x.length - 2 < ix ) {
			ix = this.x.length - 2;
		}
		
		float y;
		if ( x <= this.x[ix] ) {
			y = u[ix];

		} else if ( this.x[ix+1] <= x ) {
			y = u[ix+1];

		} else {
			y = u[ix] + ( u[ix+1] - u[ix] ) * (x - this.x[ix]) / DX;
		}

		return y;
	}

	public boolean pointUnder( float x, float u ) {
		return u < getInterpolatedU(x);
	}
	
	public void addTouchedPoint(RubberStringTouchedPoint point) {
		pointList.add(point);
	}
	
	public RubberStringTouchedPoint getTouchedPoint(int i) {
		return pointList.get(i);
	}
	
	public void clearTouchedPoint() {
		pointList.clear();
	}
	
	public void reset() {
		int i;
		for ( i = 0; i < u.length; i++ ) {
			u[i] = 0.0f;
		}
	}

	/**
	 * Builds a triangle that peaks at (dragX, dragU) and falls to zero at both ends. For dragX=0.5
	 * and dragU=0.2, u is 0.1 at x=0.25. At or past an end the peak moves to its neighbour, so the
	 * ends stay fixed. Copying u into u0 starts the string at rest.
	 */
	public void drag( float dragX, float dragU ) {
		int i;
		if ( dragX <= 0.0f ) {
			dragX = x[1];
		} else if ( x[x.length-1] <= dragX ) {
			dragX = x[x.length-2];
		}

		for ( i = 0; i < u.length; i++ ) {
			if ( x[i] < dragX ) {
				u[i] = x[i] * dragU / dragX;
			} else {
				u[i] = dragU / (x[x.length-1] - dragX) * (x[x.length-1] - x[i]);
			}

			u0[i] = u[i];
		}
	}

	public void next() {
		int i;
		
		float tmp;
		// Only indices 1 to RESOLUTION-2 change, so both ends keep their reset or drag values; at
		// i=1 and i=RESOLUTION-2 the end height replaces the neighbour two steps away, which lies
		// outside the array.
		for ( i = 1; i < u.length-1; i++ ) {
			if ( i == 1 ) {
				tmp = u[i+1] - 3.0f * u[i] + u[i-1] + ( u[i+2] + u[0] ) / 2f;
			} else if ( i == u.length-2 ) {
				tmp = u[i+1] - 3.0f * u[i] + u[i-1] + ( u[u.length-1] + u[i-2] ) / 2f;
			} else {
				tmp = u[i+1] - 3.0f * u[i] + u[i-1] + ( u[i+2] + u[i-2] ) / 2f;
			}

			// New height is the current one plus the velocity u-u0, plus the four-neighbour term
			// times KKA/KKB (0.5), plus the second difference divided by 15.
			un[i] = u[i] + (u[i] - u0[i])
				  + KKA * tmp / KKB
				  + (u[i+1] - u[i] - u[i] + u[i-1]) / 15f;
		}

		for ( i = 1; i < u.length-1; i++ ) {
			u0[i] = u[i];
			u[i] = un[i];
		}
		
		Iterator<RubberStringTouchedPoint> it = pointList.iterator();
		while (it.hasNext()) {
			RubberStringTouchedPoint pt = it.next();
			float interU;
			int ix;
			ix = (int)(pt.x / DX);
			Log.d("next",  "x=" + pt.x + ", u=" + pt.u + ", i=" + ix);
			// The bounds keep ix and ix+1 both inner points, so a touch never moves the fixed
			// ends.
			if ( ix < 1 || u.length-3 < ix ) {
				continue;
			}
			interU = getInterpolatedU(pt.x);
			// 触れた点が弦の同じ側に残っている間は何もしない
			if ( ( pt.under == true && pt.u <= interU )
			  || ( pt.under == false && interU <= pt.u ) ) {
				continue;
			}
			// Once the string has passed the touch, each of the two points around it moves by half
			// the gap back toward the touch.
			u[ix] -= (interU - pt.u) * 0.5f;
			u[ix+1] -= (interU - pt.u) * 0.5f;
		}

	}
}
