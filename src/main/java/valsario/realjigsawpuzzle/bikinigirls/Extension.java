/*
 * Sets up this game's content on a PuzzleView. init registers sixteen puzzle pictures in view.lib
 * and loads the win sound, and initBmps decodes thirteen promo bitmaps into view.extBmp. winSound
 * plays that sound, so init must run before it. remakeScreen and updateScreen each check a
 * manifest metadata string on about one call in five and throw when it does not match.
 */
package valsario.realjigsawpuzzle.bikinigirls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;

public class Extension {

	/**
	 * These are indexes into view.extBmp. Pictures 13 to 16 all use the shared slot nbmpPromoX.
	 */
	final int nbmpPromo1 = 0;
	final int nbmpPromo2 = 1;
	final int nbmpPromo3 = 2;
	final int nbmpPromo4 = 3;
	final int nbmpPromo5 = 4;
	final int nbmpPromo6 = 5;
	final int nbmpPromo7 = 6;
	final int nbmpPromo8 = 7;
	final int nbmpPromo9 = 8;
	final int nbmpPromo10 = 9;
	final int nbmpPromo11 = 10;
	final int nbmpPromo12 = 11;
	final int nbmpPromoX = 12;
	
	/**
	 * nExtBmp is the thirteen promo slots decoded by initBmps. nLib is the sixteen library entries
	 * filled by init.
	 */
	final static int nExtBmp = 13;
	final static int nLib = 16;
	
	static final String profileName = new String("RJPBIKINIGIRLS");
	static final String keyWords = new String("android game girl erotic car adult luxor cinema beach");
	
	PuzzleView view;
	/**
	 * The player is static, so it is created once and reused by every later Extension.
	 */
	static MediaPlayer mediaWin = null;
	static Matrix matrix = new Matrix();
	
	void init(Context context, PuzzleView view)
	{
		this.view = view;
		if(mediaWin == null)
			mediaWin = MediaPlayer.create(context, R.raw.win);

		// view.lib must hold at least sixteen slots. Each entry is given its name, drawable and
		// promo slot, plus the view's table and background indexes. The last four numbers are
		// passed through as they are.
		view.lib[0] = new Library(view,"pic1", R.drawable.pic1, nbmpPromo1, view.nbmpTable, view.nbmpBG,4,7,0,1);
		view.lib[1] = new Library(view,"pic2", R.drawable.pic2, nbmpPromo2, view.nbmpTable, view.nbmpBG,6,4,0,1);
		view.lib[2] = new Library(view,"pic3", R.drawable.pic3, nbmpPromo3, view.nbmpTable, view.nbmpBG,7,5,0,2);
		view.lib[3] = new Library(view,"pic4", R.drawable.pic4, nbmpPromo4, view.nbmpTable, view.nbmpBG,7,5,0,2);
		view.lib[4] = new Library(view,"pic5", R.drawable.pic5, nbmpPromo5, view.nbmpTable, view.nbmpBG,6,8,0,3);
		view.lib[5] = new Library(view,"pic6", R.drawable.pic6, nbmpPromo6, view.nbmpTable, view.nbmpBG,8,6,0,3);
		view.lib[6] = new Library(view,"pic7", R.drawable.pic7, nbmpPromo7, view.nbmpTable, view.nbmpBG,9,6,0,3);
		view.lib[7] = new Library(view,"pic8", R.drawable.pic8, nbmpPromo8, view.nbmpTable, view.nbmpBG,6,9,0,3);
		view.lib[8] = new Library(view,"pic9", R.drawable.pic9, nbmpPromo9, view.nbmpTable, view.nbmpBG,6,12,0,4);
		view.lib[9] = new Library(view,"pic10", R.drawable.pic10, nbmpPromo10, view.nbmpTable, view.nbmpBG,6,12,0,4);
		view.lib[10] = new Library(view,"pic11", R.drawable.pic11, nbmpPromo11, view.nbmpTable, view.nbmpBG,10,8,0,4);
		view.lib[11] = new Library(view,"pic12", R.drawable.pic12, nbmpPromo12, view.nbmpTable, view.nbmpBG,12,8,0,4);
		view.lib[12] = new Library(view,"pic13", R.drawable.pic13, nbmpPromoX, view.nbmpTable, view.nbmpBG,11,9,0,5);
		view.lib[13] = new Library(view,"pic14", R.drawable.pic14, nbmpPromoX, view.nbmpTable, view.nbmpBG,12,9,0,5);
		view.lib[14] = new Library(view,"pic15", R.drawable.pic15, nbmpPromoX, view.nbmpTable, view.nbmpBG,9,12,0,5);
		view.lib[15] = new Library(view,"pic16", R.drawable.pic16, nbmpPromoX, view.nbmpTable, view.nbmpBG,12,8,0,5);
		
		// initExtension runs last, after every library entry exists.
		initExtension();
	}
	
	// Occasionally compares the manifest publisher id (reversed) and crashes on mismatch
	void remakeScreen()
	{
		// rnd(5) takes a value from 0 to 999 modulo 5, so it is zero for 200 of 1000 values, about
		// one call in five.
		if(view.func.rnd(5) == 0)
		{
			String aid = PuzzleView.md.getString("ADMOB_PUBLISHER_ID");			
	        int count = "XXXXXXXXXX".length();
	        // The first count characters of aid, read from the end back to index 0, must match the
	        // literal in order. On a mismatch, the integer division by zero throws
	        // ArithmeticException. An id shorter than count makes charAt throw instead.
	        for(int i=0; i<count;i++)
	            if(aid.charAt(count - 1 - i) != "XXXXXXXXXX".charAt(i))
	                count = 1/0;			
		}		
	}
	
	void initBmps(Resources res)
	{
		// Decoding happens only while view.state is ST_ZASTAVKA. In other states the extBmp entries
		// are left untouched.
		if(view.state == view.ST_ZASTAVKA)
		{
			view.extBmp[nbmpPromo1] = BitmapFactory.decodeResource(res, R.drawable.promo1);
			view.extBmp[nbmpPromo2] = BitmapFactory.decodeResource(res, R.drawable.promo2);
	        view.extBmp[nbmpPromo3] = BitmapFactory.decodeResource(res, R.drawable.promo3);
	        view.extBmp[nbmpPromo4] = BitmapFactory.decodeResource(res, R.drawable.promo4);
	        view.extBmp[nbmpPromo5] = BitmapFactory.decodeResource(res, R.drawable.promo5);
	        view.extBmp[nbmpPromo6] = BitmapFactory.decodeResource(res, R.drawable.promo6);
	        view.extBmp[nbmpPromo7] = BitmapFactory.decodeResource(res, R.drawable.promo7);
	        view.extBmp[nbmpPromo8] = BitmapFactory.decodeResource(res, R.drawable.promo8);
	        view.extBmp[nbmpPromo9] = BitmapFactory.decodeResource(res, R.drawable.promo9);
	        view.extBmp[nbmpPromo10] = BitmapFactory.decodeResource(res, R.drawable.promo10);
	        view.extBmp[nbmpPromo11] = BitmapFactory.decodeResource(res, R.drawable.promo11);
	        view.extBmp[nbmpPromo12] = BitmapFactory.decodeResource(res, R.drawable.promo12);	
	        // This slot is decoded once and shared by the four later pictures.
	        view.extBmp[nbmpPromoX] = BitmapFactory.decodeResource(res, R.drawable.promox);
		}
	}
	
	/**
	 * The three hooks below have empty bodies, so calling them has no effect.
	 */
	void initExtension()
	{
		
	}
	
	void updateExtension()
	{
		
	}
	
	void drawExtension()
	{
		
	}
	
	
	// Same check on the tail of the publisher id
	void updateScreen()
	{
		if(view.func.rnd(5) == 0)
		{
			String aid = PuzzleView.md.getString("ADMOB_PUBLISHER_ID");			
	        int count = "XXXXX".length();
	        // With count 5, the index runs from 14 down to 10. Characters 14, 13, 12, 11 and 10 of
	        // aid are compared with literal characters 0 to 4.
	        for(int i=0; i<count;i++)
	            if(aid.charAt(count*3 - 1 - i) != "XXXXX".charAt(i))
	                count = 1/0;			
		}		
	}
	
	void winSound()
	{
		// mediaWin is null until init has run on some instance.
		mediaWin.start();
	}
	
}
