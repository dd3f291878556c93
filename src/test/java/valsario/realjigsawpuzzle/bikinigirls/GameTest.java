/*
 * Plays the game through simulated touches on the view. It covers the start gesture on the
 * library, where a shuffle may put pieces, dragging, tap-to-turn, snapping with its sounds,
 * panning, the zoom buttons, the Break menu item and restoring a game after the activity is
 * rebuilt. Piece positions are field units, and screen moves are divided by the zoom.
 */
package valsario.realjigsawpuzzle.bikinigirls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class GameTest extends PuzzleHost {
	/**
	 * Reads the player's state from its Robolectric shadow, so the check holds even without real
	 * audio.
	 */
	boolean started(MediaPlayer p) {
		return shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED;
	}

	/**
	 * The last visibility entry is the piece drawn on top.
	 */
	int top() {
		return v.field.visibility[v.field.visibility.length - 1];
	}

	@Test
	public void shortTapStartsAShuffleThatFitsTheScreenAndLongHoldDoesNot() throws Exception {
		Library l = v.lib[0];
		// Holding 600 ms before release counts as a long hold, and the library stays shown.
		touch(MotionEvent.ACTION_DOWN, l.posx + 10, l.posy + 10);
		idle(600);
		touch(MotionEvent.ACTION_UP, l.posx + 10, l.posy + 10);
		assertEquals(v.ST_ZASTAVKA, v.state);

		startGame();
		Field f = v.field;
		assertEquals(28, f.visibility.length);
		for (int i = 0; i < 28; i++) {
			// The shuffle bound is 1.3 times the 560 px picture, i.e. below 728. Each piece's 80
			// px box must also fit the screen within 0.01 px at the chosen zoom.
			assertTrue(get(i, "x") >= 0 && get(i, "x") < 560*1.3f && get(i, "y") >= 0 && get(i, "y") < 560*1.3f);
			assertTrue(f.scaleX(get(i, "x")) >= -0.01 && f.scaleX(get(i, "x") + 80) <= v.getWidth() + 0.01);
			assertTrue(f.scaleY(get(i, "y")) >= -0.01 && f.scaleY(get(i, "y") + 80) <= v.getHeight() + 0.01);
		}
	}

	@Test
	public void dragMovesPieceOrWholeGroupToTheTop() throws Exception {
		startGame();
		spread();
		put(0, 0, 0, 0, 0);
		float z = v.field.zoom;
		drag(0, 30, 20, 300);
		// A 30 px finger move shifts the piece 30/zoom field units, e.g. 60 at zoom 0.5.
		assertEquals(30/z, get(0, "x"), 0.01);
		assertEquals(20/z, get(0, "y"), 0.01);
		assertEquals(0, top());
		assertEquals(0, (int) get(0, "rotate"));

		put(10, 100, 300, 0, 5);
		put(11, 180, 300, 0, 5);
		// Dragging 11 carries its whole group 5, so 10 moves by the same amount. The dragged piece
		// goes on top with its groupmate just below.
		drag(11, -40, 10, 300);
		assertEquals(100 - 40/z, get(10, "x"), 0.01);
		assertEquals(300 + 10/z, get(10, "y"), 0.01);
		assertEquals(10, v.field.visibility[26]);
		assertEquals(11, top());
	}

	@Test
	public void quickTapTurnsPieceOrGroupAndRealignsIt() throws Exception {
		startGame();
		spread();
		put(0, 0, 0, 3, 0);
		// A zero hold is a quick tap. Turn 3 wraps round to 0.
		drag(0, 0, 0, 0);
		assertEquals(0, (int) get(0, "rotate"));
		put(10, 100, 300, 0, 5);
		put(11, 180, 300, 0, 5);
		drag(10, 0, 0, 0);
		// Tapping 10 turns group 5. Piece 11, formerly 80 to the right, realigns to 80 below at
		// (100,380).
		assertEquals(1, (int) get(11, "rotate"));
		assertEquals(100, get(11, "x"), 0.01);
		assertEquals(380, get(11, "y"), 0.01);
	}

	@Test
	public void nearNeighbourWithSameTurnSnapsAndTheLastJoinWins() throws Exception {
		startGame();
		spread();
		put(0, 0, 0, 0, 0);
		// A different turn blocks the snap even though the piece lies close.
		put(1, 85, 3, 1, 0);
		drag(1, 0, 0, 300);
		assertEquals(0, (int) get(1, "collection"));
		put(1, 85, 3, 0, 0);
		drag(1, 0, 0, 300);
		// Dropped 5 px right and 3 px low, it snaps onto the exact spot. Both pieces join a new
		// group 1 and the snap sound starts, but not the win sound.
		assertEquals(80, get(1, "x"), 0);
		assertEquals(0, get(1, "y"), 0);
		assertEquals(1, (int) get(0, "collection"));
		assertEquals(1, (int) get(1, "collection"));
		assertTrue(started(PuzzleView.mediaChick));
		assertFalse(started(Extension.mediaWin));

		// 27 pieces already form a 4-column grid in group 1. Piece 27 belongs at (240,480), so
		// dropping it 5 px off completes the picture and starts the win sound.
		for (int i = 0; i < 27; i++) put(i, i%4*80, i/4*80, 0, 1);
		put(27, 245, 485, 0, 0);
		drag(27, 0, 0, 300);
		assertTrue(started(Extension.mediaWin));
	}

	@Test
	public void snapsAreSilentWithSoundOff() throws Exception {
		// Tapping the bottom-right corner switches sound off before the game starts.
		tap(v.getWidth() - 5, v.getHeight() - 5);
		startGame();
		spread();
		put(0, 0, 0, 0, 0);
		put(1, 85, 3, 0, 0);
		drag(1, 0, 0, 300);
		assertEquals(1, (int) get(1, "collection"));
		assertFalse(started(Extension.mediaWin));
		assertFalse(started(PuzzleView.mediaChick));
	}

	@Test
	public void draggingEmptyFieldPans() throws Exception {
		startGame();
		spread();
		Field f = v.field;
		float wx = f.windowX, wy = f.windowY;
		touch(MotionEvent.ACTION_DOWN, 150, 150);
		// A drag from empty field moves the window opposite to the finger: +40 px in x lowers
		// windowX by 40/zoom.
		touch(MotionEvent.ACTION_MOVE, 190, 120);
		touch(MotionEvent.ACTION_UP, 190, 120);
		assertEquals(wx - 40/f.zoom, f.windowX, 0.01);
		assertEquals(wy + 30/f.zoom, f.windowY, 0.01);
	}

	@Test
	public void zoomKitZoomsAroundTheScreenCentreWithinLimits() {
		startGame();
		Field f = v.field;
		float z = f.zoom, cx = f.unscaleX(v.getWidth()/2), cy = f.unscaleY(v.getHeight()/2);
		// The upper zoom button adds 0.1 and the lower one takes 0.1, keeping the field point
		// under the screen centre fixed. Thirty presses show the clamps at 2 and 0.1.
		tap(5, f.zby + 5);
		assertEquals(z + 0.1f, f.zoom, 0.0001);
		assertEquals(cx, f.unscaleX(v.getWidth()/2), 0.01);
		assertEquals(cy, f.unscaleY(v.getHeight()/2), 0.01);
		tap(5, f.zby + f.zbdy - 5);
		assertEquals(z, f.zoom, 0.0001);
		for (int i = 0; i < 30; i++) tap(5, f.zby + 5);
		assertEquals(2, f.zoom, 0);
		for (int i = 0; i < 30; i++) tap(5, f.zby + f.zbdy - 5);
		assertEquals(0.1f, f.zoom, 0);
	}

	@Test
	public void breakMenuLoosensEveryPiece() throws Exception {
		startGame();
		for (int i = 0; i < 28; i++) put(i, i%4*80, i/4*80, 0, 1);
		assertEquals("Break", v.mMenu.getItem(0).getTitle());
		// Break resets every piece to group 0.
		v.mMenu.performIdentifierAction(v.mMenu.getItem(0).getItemId(), 0);
		for (int i = 0; i < 28; i++) assertEquals(0, (int) get(i, "collection"));
	}

	@Test
	public void pausedGameResumesWithPiecesGroupsAndTabs() throws Exception {
		startGame();
		spread();
		put(3, 0, 0, 2, 0);
		put(8, 500, 500, 1, 4);
		put(9, 500, 580, 1, 4);
		float[][] was = new float[28][];
		for (int i = 0; i < 28; i++) was[i] = new float[] {get(i, "x"), get(i, "y"), get(i, "rotate"), get(i, "collection")};
		// The tab-connection flags are private too, so they are read by reflection and compared
		// after the rebuild.
		boolean[] conX = (boolean[]) member(v.field, "connectFishkaX").get(v.field);
		boolean[] conY = (boolean[]) member(v.field, "connectFishkaY").get(v.field);

		// The activity is torn down fully and a new one launched, so the pieces, turns, groups and
		// tabs can only come back from saved state.
		ctl.pause().stop().destroy();
		relaunch();
		startGame();
		for (int i = 0; i < 28; i++) assertArrayEquals(was[i], new float[] {get(i, "x"), get(i, "y"), get(i, "rotate"), get(i, "collection")}, 0);
		assertArrayEquals(conX, (boolean[]) member(v.field, "connectFishkaX").get(v.field));
		assertArrayEquals(conY, (boolean[]) member(v.field, "connectFishkaY").get(v.field));
	}
}
