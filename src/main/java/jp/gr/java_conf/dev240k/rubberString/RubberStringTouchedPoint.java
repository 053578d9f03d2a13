/*
 * Holds a touch position in model coordinates and whether it began below the string.
 */
package jp.gr.java_conf.dev240k.rubberString;

public class RubberStringTouchedPoint {
	public float x;
	public float u;
	public boolean under;

	public RubberStringTouchedPoint(float x, float u, boolean under) {
		this.x = x;
		this.u = u;
		this.under = under;
	}
}
