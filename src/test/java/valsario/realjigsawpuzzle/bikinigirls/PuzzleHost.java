package valsario.realjigsawpuzzle.bikinigirls;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.time.Duration;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts RealPuzzle as Robolectric hosts it and touches its view as a finger would. */
@RunWith(RobolectricTestRunner.class)
public abstract class PuzzleHost {
	ActivityController<RealPuzzle> ctl;
	RealPuzzle app;
	PuzzleView v;

	@Before
	public void launch() {
		// The host's part: media that Robolectric can play, and players made anew as in a new process.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		PuzzleView.mediaChick = PuzzleView.mediaPage = Extension.mediaWin = null;
		relaunch();
	}

	void relaunch() {
		ctl = Robolectric.buildActivity(RealPuzzle.class).setup();
		app = ctl.get();
		v = app.view;
		frame();
		idle(0);
	}

	/** Draws one frame, as the screen would; the library lays itself out while drawing. */
	void frame() {
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	boolean touch(int action, float x, float y) {
		return v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void startGame() {
		Library l = v.lib[v.libShow];
		tap(l.posx + l.size/2, l.posy + l.size/2);
		frame();
	}

	/** Fields of a puzzle piece, whose class is private to Field. */
	java.lang.reflect.Field member(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	float get(int piece, String name) throws Exception {
		return ((Number) member(v.field.fishka[piece], name).get(v.field.fishka[piece])).floatValue();
	}

	void put(int piece, float x, float y, int rotate, int collection) throws Exception {
		Object f = v.field.fishka[piece];
		member(f, "x").set(f, x);
		member(f, "y").set(f, y);
		member(f, "rotate").set(f, rotate);
		member(f, "collection").set(f, collection);
	}

	/** Lays every piece loose and unturned in one row, far apart, so nothing overlaps or snaps. */
	void spread() throws Exception {
		for (int i = 0; i < v.field.visibility.length; i++) put(i, 2000 + i*300, 2000, 0, 0);
	}

	/** Presses piece i at its centre on the screen and moves the finger by dx, dy screen pixels. */
	void drag(int piece, float dx, float dy, long holdMs) throws Exception {
		Field f = v.field;
		float x = f.scaleX(get(piece, "x") + f.fishkaDX/2), y = f.scaleY(get(piece, "y") + f.fishkaDY/2);
		touch(MotionEvent.ACTION_DOWN, x, y);
		idle(holdMs);
		touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
	}
}
