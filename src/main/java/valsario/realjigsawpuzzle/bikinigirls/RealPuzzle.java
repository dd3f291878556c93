/*
 * Hosts a single PuzzleView as the whole screen and hands it the application's manifest meta-data
 * bundle. Every lifecycle callback, the options menu, dialog id 1 and the back key are forwarded
 * to that view, so the view must exist from onCreate onward.
 */
package valsario.realjigsawpuzzle.bikinigirls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

public class RealPuzzle extends Activity {
	PuzzleView view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays null when the package lookup throws, and the view is then built with a null
		// bundle.
		Bundle metaData = null;
		try {
			metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The later callbacks all dereference view, so it has to be assigned here before onStart
		// runs.
		view = new PuzzleView(this, metaData, this);
		setContentView(view);
	}

	@Override
	protected void onStart() {
		super.onStart();
		view.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		view.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		view.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		view.generateMenu(menu);
		// The menu's items come from generateMenu, so they depend on the view's state: the tests
		// see "More Games" on the library and "Break" in a game.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 1 builds a dialog. Any other id yields null. The "No" button has no listener and
		// only dismisses.
		if (id != 1) return null;
		return new AlertDialog.Builder(this)
			.setMessage("See more games?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { view.moreThemes(); }
			})
			.setNegativeButton("No", null)
			.create();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in a game returns to the library screen; on the library screen it leaves as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && view.state == view.ST_GAME) {
			// Returning true consumes the key, so the activity is not finished. The tests see the
			// pieces saved and the library shown again.
			view.stopGame();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
