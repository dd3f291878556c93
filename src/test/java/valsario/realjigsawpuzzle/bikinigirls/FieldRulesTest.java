/*
 * Checks Field's geometric rules directly, without touches: neighbour snapping at each quarter
 * turn, group alignment and renaming, and draw-order raising. It also checks AdvPic's animation
 * ramps and which publisher ids let the extension screen run. Pieces are placed by writing their
 * private fields through PuzzleHost's reflection helpers.
 */
package valsario.realjigsawpuzzle.bikinigirls;

import static org.junit.Assert.*;

import android.os.Bundle;
import org.junit.Test;

public class FieldRulesTest extends PuzzleHost {
	@Test
	public void neighboursSnapAtEachTurnAndGroupsAlignOnTheGrid() throws Exception {
		startGame();
		Field f = v.field;
		// Pieces become 80 wide and 60 tall, so a swapped width and height would show up after a
		// quarter turn.
		f.fishkaDY = 60;
		// where the right and the lower neighbour of a piece lie at each quarter turn
		int[][] right = {{80, 0}, {0, 80}, {-80, 0}, {0, -80}}, down = {{0, 60}, {-60, 0}, {0, -60}, {60, 0}};
		// Piece 6 is 5's right neighbour and 9 its lower one, since the grid has 4 columns. For
		// r=1 the right neighbour belongs at (400,480) and the lower one at (340,400).
		for (int r = 0; r < 4; r++) {
			spread();
			put(5, 400, 400, r, 0);
			// Set 7 px off its exact spot in both axes. The connect call must return 1 and pull it
			// exactly onto the offset.
			put(6, 400 + right[r][0] + 7, 400 + right[r][1] - 7, r, 0);
			put(9, 400 + down[r][0] - 7, 400 + down[r][1] + 7, r, 0);
			assertEquals(1, f.tryConnectLeftRight(5, 6));
			assertEquals(1, f.tryConnectUpDown(5, 9));
			assertEquals(400 + right[r][0], get(6, "x"), 0);
			assertEquals(400 + right[r][1], get(6, "y"), 0);
			assertEquals(400 + down[r][0], get(9, "x"), 0);
			assertEquals(400 + down[r][1], get(9, "y"), 0);
			// Piece 10 sits below 6 but starts at the origin in 5's group. Aligning must move it
			// to 5's corner plus both offsets, e.g. (480,460) for r=0.
			put(10, 0, 0, r, (int) get(5, "collection"));
			f.alignCollection(5);
			assertEquals(400 + right[r][0] + down[r][0], get(10, "x"), 0);
			assertEquals(400 + right[r][1] + down[r][1], get(10, "y"), 0);
		}
	}

	@Test
	public void joiningTwoGroupsRenamesTheWholeGroup() throws Exception {
		startGame();
		spread();
		put(0, 0, 0, 0, 1);
		put(1, 0, 0, 0, 1);
		put(2, 0, 0, 0, 2);
		put(3, 0, 0, 0, 2);
		// Group 2 is merged into group 1, so all four pieces end in 1 while loose piece 4 keeps 0.
		v.field.doCollection(2, 1);
		for (int i = 0; i < 4; i++) assertEquals(1, (int) get(i, "collection"));
		assertEquals(0, (int) get(4, "collection"));
	}

	@Test
	public void raisingAGroupKeepsItsInnerOrder() throws Exception {
		startGame();
		spread();
		for (int i : new int[] {2, 5, 9}) put(i, 0, 0, 0, 3);
		// With visibility starting as 0..27, group 3's pieces move to the end in their previous
		// order. The other 25 keep their order, so 27 ends at index 24.
		v.field.moveCollectionVisibility(3);
		int[] vis = v.field.visibility;
		assertArrayEquals(new int[] {0, 1, 3, 4, 6, 7, 8, 10}, java.util.Arrays.copyOf(vis, 8));
		assertArrayEquals(new int[] {27, 2, 5, 9}, java.util.Arrays.copyOfRange(vis, 24, 28));
	}

	@Test
	public void advPicRampsReachTheirTargetsExactlyAndTurnBack() {
		AdvPic p = new AdvPic(v, 0, 0, 10, 10, 0, 0, 1);
		// h must land exactly on 0.2 at the 50th update. The angle passes -5 at the 78th, and
		// after 151 updates h is back at 0 with target angle 5. One more update sets the target
		// height to 0.1.
		p.setTargetH(0.2f, 50);
		for (int i = 1; i <= 151; i++) {
			p.update();
			if (i == 50) assertEquals(0.2f, p.h, 0);
			if (i == 78) assertEquals(-5f, p.angle, 0);
		}
		assertEquals(0f, p.h, 0);
		assertEquals(5f, p.ta, 0);
		p.update();
		assertEquals(0.1f, p.th, 0);
	}

	/**
	 * A null id keeps the bundle read at launch. The screen is remade and updated 200 times, and
	 * the class of the first RuntimeException thrown is returned, or null if none is.
	 */
	Class<?> failure(String id) {
		if (id != null) {
			PuzzleView.md = new Bundle();
			PuzzleView.md.putString("ADMOB_PUBLISHER_ID", id);
		}
		try {
			for (int i = 0; i < 200; i++) {
				v.ext.remakeScreen();
				v.ext.updateScreen();
			}
		} catch (RuntimeException e) {
			return e.getClass();
		}
		return null;
	}

	@Test
	public void publisherIdCheckPassesOnlyTheManifestId() {
		// Only the launch bundle runs clean. Same-length ids changed in one character throw
		// ArithmeticException, and a shorter id throws StringIndexOutOfBoundsException.
		assertNull(failure(null));
		assertEquals(ArithmeticException.class, failure("XXXXXXXXXYXXXXX"));
		assertEquals(ArithmeticException.class, failure("XXXXXXXXXXXXXXY"));
		assertEquals(StringIndexOutOfBoundsException.class, failure("XXXXXXXXXXXX"));
	}
}
