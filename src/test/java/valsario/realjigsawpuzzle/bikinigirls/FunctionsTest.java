/*
 * Measures the outlines the Functions path generators draw for a 120 px cell, with every side's
 * tab out (1), in (-1) or flat (0). Each result is compared with an expected square of bounds.
 */
package valsario.realjigsawpuzzle.bikinigirls;

import static org.junit.Assert.*;

import android.graphics.Path;
import android.graphics.RectF;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {
	/** A 120 px cell's body runs from 20 to 140 on both axes, a sixth of the cell in from the bitmap's edge. */
	void assertSpans(float from, float to, Path p) {
		RectF b = new RectF();
		// Exact bounds follow the curves themselves, not only their control points.
		p.computeBounds(b, true);
		assertEquals(new RectF(from, from, to, to), b);
	}

	@Test
	public void outlinesReachASixthOutForTabsAndKeepToTheBodyOtherwise() {
		Functions f = new Functions();
		// Outward tabs reach 20 px past the body on every side, plus one pixel. Only generatePath2
		// hits the sixth exactly, giving 0..160 out and 20..140 in.
		assertSpans(-1, 161, f.generatePath(120, 120, 1, 1, 1, 1));
		assertSpans(9, 151, f.generatePath(120, 120, -1, -1, -1, -1));
		assertSpans(19, 141, f.generatePath(120, 120, 0, 0, 0, 0));
		assertSpans(-1, 161, f.generatePath5(120, 120, 1, 1, 1, 1));
		assertSpans(19, 141, f.generatePath5(120, 120, -1, -1, -1, -1));
		assertSpans(-1, 161, f.generatePath4(120, 120, 1, 1, 1, 1));
		assertSpans(19, 141, f.generatePath4(120, 120, -1, -1, -1, -1));
		assertSpans(-1, 161, f.generatePath3(120, 120, 1, 1, 1, 1));
		assertSpans(19, 141, f.generatePath3(120, 120, -1, -1, -1, -1));
		assertSpans(0, 160, f.generatePath2(120, 120, 1, 1, 1, 1));
		assertSpans(20, 140, f.generatePath2(120, 120, -1, -1, -1, -1));
	}
}
