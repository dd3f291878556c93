/*
 * Drives the library screen: taps beside the table slide between pictures, and the sound switch
 * and current picture must survive the activity being rebuilt.
 */
package valsario.realjigsawpuzzle.bikinigirls;

import static org.junit.Assert.*;

import org.junit.Test;

public class LibraryScreenTest extends PuzzleHost {
	/**
	 * Taps 10 px past the table's right or left edge, waits 250 ms for the slide and then draws so
	 * the layout updates.
	 */
	void slide(boolean next) {
		Library l = v.lib[v.libShow];
		tap(next ? l.posx + l.size + 10 : l.posx - 10, l.posy + l.size/2);
		idle(250);
		frame();
	}

	@Test
	public void tapsBesideTheTableBrowseWithinTheList() {
		slide(false);
		assertEquals(0, v.libShow);
		Library l = v.lib[0];
		tap(l.posx + l.size + 10, l.posy + l.size/2);
		// The switch only lands between 200 and 250 ms after the tap. Browsing clamps at index 0
		// and at index 15.
		idle(200);
		assertEquals(0, v.libShow);
		idle(50);
		assertEquals(1, v.libShow);
		frame();
		slide(false);
		assertEquals(0, v.libShow);
		for (int i = 0; i < 16; i++) slide(true);
		assertEquals(15, v.libShow);
	}

	@Test
	public void soundSwitchAndShownPictureOutliveTheActivity() {
		slide(true);
		tap(v.getWidth() - 5, v.getHeight() - 5);
		assertFalse(PuzzleView.soundSwitch);
		ctl.pause().stop().destroy();
		// The stored off state must overwrite this static after relaunch.
		PuzzleView.soundSwitch = true;
		relaunch();
		assertFalse(PuzzleView.soundSwitch);
		assertEquals(1, v.libShow);
		tap(v.getWidth() - 5, v.getHeight() - 5);
		assertTrue(PuzzleView.soundSwitch);
	}
}
