/*
 * Converts dp to pixels, rounding to nearest: 32 dp at scale 1.5 gives 48.
 */
package com.dorsanor.app;

public class Units {
	public static int toPx(int dp, float scale) {
		return (int) (dp * scale + 0.5f);
	}
}
