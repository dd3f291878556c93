/*
 * Covers the activity as launched: library layout sizes, starting a puzzle, the back key's two
 * roles, and the "More Games" paths through the menu and the dialog. Intents and toasts are
 * checked through Robolectric shadows.
 */
package valsario.realjigsawpuzzle.bikinigirls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RealPuzzleTest extends PuzzleHost {
	@Test
	public void launchShowsLibraryAndShortTapStartsPuzzle() {
		assertEquals(v.ST_ZASTAVKA, v.state);
		// The table bitmap is 200 px wide and the first extension picture 120 px.
		assertEquals(200, v.bmp[v.nbmpTable].getWidth());
		assertEquals(120, v.extBmp[0].getWidth());
		// the table is 3/5 of the smaller side, centred; the pictures sit in the corner cells
		Library l = v.lib[0];
		float side = Math.min(v.getWidth(), v.getHeight())*3/5f;
		assertEquals(side, l.size, 0.01);
		assertEquals((v.getWidth() - side)/2, l.posx, 0.01);
		// Each corner picture is three quarters of a third of the screen width.
		for (AdvPic p : PuzzleView.advPic) assertEquals(v.getWidth()/3f*0.75f, p.dx, 0.01);
		assertTrue(PuzzleView.advPic[3].isInside(v.getWidth() - 60, v.getHeight() - 60));

		startGame();
		assertEquals(v.ST_GAME, v.state);
		// pic1 is 320x560 cut into 4 columns by 7 rows of 80 px
		assertEquals(28, v.field.visibility.length);
		assertEquals(4, v.field.col);
		assertEquals(80, v.field.fishkaDX, 0);
		assertEquals(80, v.field.fishkaDY, 0);
	}

	@Test
	public void backInGameReturnsToLibraryAndSaves() throws Exception {
		// Picture index 2 saves under the "pic3" prefix, since the key number is one-based.
		v.libShow = 2;
		startGame();
		float x = get(5, "x");
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(v.ST_ZASTAVKA, v.state);
		assertEquals(2, v.libShow);
		assertFalse(app.isFinishing());
		// The first back saves piece 5's x under the picture's key. The second, on the library,
		// falls through and finishes the activity.
		assertEquals(x, app.getSharedPreferences(Extension.profileName, 0).getFloat("pic3_fishka5X", -1), 0);
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(app.isFinishing());
	}

	@Test
	public void moreGamesOpensMarketSearchOrSaysNotFound() {
		Menu menu = v.mMenu;
		assertEquals("More Games", menu.getItem(0).getTitle());
		// The library menu's only checked item starts a market search intent.
		menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals("market://search?q=pub:Sample%20Studio", i.getDataString());

		AdvPic p = PuzzleView.advPic[0];
		tap(p.x + 5, p.y + 5);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Robolectric now refuses intents no activity resolves. Accepting the dialog opened by the
		// first corner picture then ends in the "Market not found." toast.
		shadowOf(app.getApplication()).checkActivities(true);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("Market not found.", ShadowToast.getTextOfLatestToast());
	}
}
