/*
 * Custom view that runs two states. The first is a start screen with a background, four AdvPic
 * images, a sound toggle and a horizontally sliding carousel of Library cards with arrows. The
 * second is the game, where drawing and touch are handed to field. RefreshHandler drives a loop:
 * update() advances animations and re-arms a 50 ms message, whose handler calls update() and
 * invalidate() again. Switching state recycles and reloads bitmaps because both states share low
 * bmp indices. Sound setting and current card index are kept in SharedPreferences across pause and
 * resume.
 */
package valsario.realjigsawpuzzle.bikinigirls;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class PuzzleView extends View {
	Functions func = new Functions();
	Field field = new Field(this);
	Canvas canvas;
	Rect screenRect = new Rect(0,0,1,1);
	Extension ext = new Extension();
	
	/**
	 * The array is sized for the start-screen set; the game state reuses indices 0 to 2 under
	 * other names, so bitmaps are recycled before state changes.
	 */
	final int nBmp = 12;
	Bitmap[] bmp = new Bitmap[nBmp];
	Bitmap[] extBmp = new Bitmap[Extension.nExtBmp];
	final int nbmpBackGround = 0;
	final int nbmpAdvPic1 = 1;
	final int nbmpAdvPic2 = 2;
	final int nbmpAdvPic3 = 3;
	final int nbmpAdvPic4 = 4;
	final int nbmpAdvShade = 5;
	final int nbmpStar= 6;
	final int nbmpSoundOn = 7;
	final int nbmpSoundOff = 8;
	final int nbmpTable = 9;
	final int nbmpArrowR = 10;
	final int nbmpArrowL = 11;
		
	final int nbmpBG = 0;	
	final int nbmpZoomPlus = 1;
	final int nbmpZoomMinus = 2;
	
	/**
	 * libShow indexes this array; the carousel code treats 0 and 15 as the first and last cards.
	 */
	Library[] lib = new Library[Extension.nLib];
	int libShow = 0;
		
	public Paint bmpPaint = new Paint();
	RealPuzzle app;
	//----------------------------------------------------
	final int ST_ZASTAVKA = 0;
	final int ST_GAME = 1;
	int state = ST_ZASTAVKA;
	
	
	Matrix matrix = new Matrix();
	
	static boolean soundSwitch = true;
	static MediaPlayer mediaChick;
	static MediaPlayer mediaPage;
	
	static public long memAlloc;
	
	//----------------------------------------------------	
	final int advNum = 16;
	boolean advUse[] = new boolean[advNum];	
	/**
	 * Up to five random picks are tried to find an unused picture. If all five hit used ones, the
	 * last pick is taken anyway, so a repeat can appear.
	 */
	int genAdv() {
		int[] adv =  {R.drawable.advc1,R.drawable.advc2,R.drawable.advsc1,
    			R.drawable.advsc2,R.drawable.advd1,R.drawable.advd2,R.drawable.advtc1,
				R.drawable.advtc2,R.drawable.advrs1,R.drawable.advrs2,R.drawable.advbc1,R.drawable.advbc2,R.drawable.advhn1,
				R.drawable.advhn2,R.drawable.advcw1,R.drawable.advcw2};
		int n = 0;
		for(int i=0;i<5;i++) {
			n = func.rnd(advNum);
			if (!advUse[n]) break;
		}
		advUse[n] = true;
		return adv[n];
	}
	
	void initBmps() {
		viewDebug();
		Resources res = getContext().getResources();
    	// Marks are cleared on every load so each reload draws a fresh selection.
    	for(int i=0;i<advNum;i++) advUse[i] = false;
    	// Which set is decoded depends on state, so state must be set before this call, as
    	// startGame and stopGame do.
    	if (state == ST_ZASTAVKA) {
	    	bmp[nbmpBackGround] = BitmapFactory.decodeResource(res, R.drawable.bg1);
	    	bmp[nbmpAdvPic1] = BitmapFactory.decodeResource(res, genAdv());
	    	bmp[nbmpAdvPic2] = BitmapFactory.decodeResource(res, genAdv());
	    	bmp[nbmpAdvPic3] = BitmapFactory.decodeResource(res, genAdv());
	    	bmp[nbmpAdvPic4] = BitmapFactory.decodeResource(res, genAdv()); 
	    	bmp[nbmpAdvShade] = BitmapFactory.decodeResource(res, R.drawable.advshade);
	    	bmp[nbmpStar] = BitmapFactory.decodeResource(res, R.drawable.star);
	    	bmp[nbmpSoundOn] = BitmapFactory.decodeResource(res, R.drawable.soundon);
	    	bmp[nbmpSoundOff] = BitmapFactory.decodeResource(res, R.drawable.soundoff);
	    	bmp[nbmpTable] = BitmapFactory.decodeResource(res, R.drawable.table);
    		bmp[nbmpArrowR] = BitmapFactory.decodeResource(res, R.drawable.arrowright);
    		bmp[nbmpArrowL] = BitmapFactory.decodeResource(res, R.drawable.arrowleft);
    	} else {
    		bmp[nbmpBG] = BitmapFactory.decodeResource(res,R.drawable.bg2);
    		bmp[nbmpZoomPlus] = BitmapFactory.decodeResource(res, R.drawable.plus);
    		bmp[nbmpZoomMinus] = BitmapFactory.decodeResource(res, R.drawable.minus);
    	}	    	
    	ext.initBmps(res);  	
		viewDebug();
    }
	
	/**
	 * Each slot is nulled after recycling, so a second call skips it instead of touching a
	 * recycled bitmap.
	 */
	void recycleBmps() {
    	for(int i=0;i<nBmp;i++) {
	    	if (bmp[i] != null) {
	    		bmp[i].recycle();
	    		bmp[i] = null;
	    	}
	    }
    	for(int i=0;i<Extension.nExtBmp;i++) {
	    	if (extBmp[i] != null) {
	    		extBmp[i].recycle();
	    		extBmp[i] = null;
	    	}
	    }    	    	
    }	
	
	/**
	 * Only preferences are read here; bitmaps are loaded in onStart.
	 */
	void onResume() {
		SharedPreferences pref = getContext().getSharedPreferences(Extension.profileName, 0);
		soundSwitch = pref.getBoolean("soundSwitch", true);
		libShow = pref.getInt("libShow", 0);
	}
	
	/**
	 * The field is saved through its own editor before the view settings are committed.
	 */
	void onPause() {
		saveField();
		SharedPreferences pref = getContext().getSharedPreferences(Extension.profileName, 0);
		SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("soundSwitch",soundSwitch);
        editor.putInt("libShow", libShow);
        editor.commit();
	}
	
	void onStart() {
		initBmps();
		update();
	}
	
	/**
	 * The redraw loop is stopped first so no queued tick runs update or invalidate against
	 * recycled bitmaps.
	 */
	void onStop() {
		mRedrawHandler.stop();
		recycleBmps();
	}
	
    public PuzzleView(Context context,Bundle mdata,RealPuzzle parent) {
        super(context);
        
        app = parent;
        md = mdata;
        // The players are static and created only once, then shared by later view instances.
        if (mediaChick == null) mediaChick = MediaPlayer.create(context, R.raw.chick);
        if (mediaPage == null) mediaPage = MediaPlayer.create(context, R.raw.page);
        // Advertisement pictures
        advPic[0] = new AdvPic(this,10,10,100,100,0,1, nbmpAdvPic1); 
        advPic[1] = new AdvPic(this,200,10,100,100,0,1, nbmpAdvPic2);
        advPic[2] = new AdvPic(this,10,200,100,100,0,1, nbmpAdvPic3);
        advPic[3] = new AdvPic(this,200,200,100,100,0,1, nbmpAdvPic4);
        state = ST_ZASTAVKA;
        slideMode = 0;
        
        bmpPaint.setFilterBitmap(true);
        ext.init(context,this);
        setFocusable(true);
    }
    private RefreshHandler mRedrawHandler = new RefreshHandler();
    
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	update();
            PuzzleView.this.invalidate();
        }
        /**
         * Removing any queued message first keeps a single pending tick, so extra update() calls
         * do not multiply the frame rate.
         */
        public void sleep(long delayMillis) {
        	this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
        public void stop() {
        	this.removeMessages(0);
        }
    } 
        
    /**
     * Animation only advances on the start screen, but the 50 ms timer is re-armed in both states
     * so the loop never stops until onStop.
     */
    void update() {
    	if (state == ST_ZASTAVKA) {
    		advPic[0].update();
    		advPic[1].update();
    		advPic[2].update();
    		advPic[3].update();    		
    		if (slideMode == 2 || slideMode == 3) updateSlide();
    		ext.updateExtension();
    	}
    	mRedrawHandler.sleep(50); // 20 fps    
    }

    @Override
    public void onDraw(Canvas canv) {
        super.onDraw(canv);
        canvas = canv;
        if (state == ST_ZASTAVKA) {
        	drawZastavka();
        } else {
        	field.draw();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Screen layout depends on the view size, so it is recomputed on every size change.
        screenRect.set(0,0,w,h);
        initScreen();
    }   
    
    static AdvPic[] advPic = new AdvPic[4];	
	private float advPicSektorDX;
	private float advPicSektorDY;
	private float advPicSize;

	/**
	 * The screen is cut into thirds and each AdvPic sits centred in a corner cell at 75% of the
	 * cell width. On 480x800 the cells are 160 by 266.7 and pictures are 120 wide. The first
	 * picture sits at (20, 73.3), and the right column adds 320 to x.
	 */
	private void initScreen() {
    	float sx = screenRect.right; float sy = screenRect.bottom;
    	
    	advPicSektorDX = sx/3; advPicSektorDY = sy/3;
    	advPicSize = advPicSektorDX*0.75f;
    	float advPicAddX = sx-advPicSektorDX; float advPicAddY = sy-advPicSektorDY;      	
		advPic[0].set((advPicSektorDX-advPicSize)/2,(advPicSektorDY-advPicSize)/2,advPicSize,advPicSize,0,0,nbmpAdvPic1);
		advPic[1].set((advPicSektorDX-advPicSize)/2+advPicAddX,(advPicSektorDY-advPicSize)/2,advPicSize,advPicSize,10,0.1f,nbmpAdvPic2); 
		advPic[2].set((advPicSektorDX-advPicSize)/2,(advPicSektorDY-advPicSize)/2+advPicAddY,advPicSize,advPicSize,20,0.2f,nbmpAdvPic3); 
		advPic[3].set((advPicSektorDX-advPicSize)/2+advPicAddX,(advPicSektorDY-advPicSize)/2+advPicAddY,advPicSize,advPicSize,-10,0.3f,nbmpAdvPic4);
		advPic[0].setTargetH(0.2f,50);
		advPic[1].setTargetH(0.2f,40);
		advPic[2].setTargetH(0.2f,30);
		advPic[3].setTargetH(0.2f,0);
		
		field.initScreen();
    }
    
    void drawZastavkaBG() {
    	float bgw = bmp[nbmpBackGround].getWidth(); float bgh = bmp[nbmpBackGround].getHeight();
    	// Backgrounds under 300 px on both sides are tiled. For example, a 200 px tile on a 480 px
    	// screen gives (int)(2.4+1) = 3 columns covering 600 px.
    	if (bgw<300 && bgh<300) {
    		int nw = (int)(screenRect.right/bgw + 1); int nh = (int)(screenRect.bottom/bgh + 1);
	    	for(int i=0;i<nw;i++) for(int j=0;j<nh;j++) {
	    		canvas.drawBitmap(bmp[nbmpBackGround],i*bgw,j*bgh,null);
	    	}
    	} else {
    		// Larger backgrounds are scaled by the bigger of the two factors so the screen is
    		// fully covered. They are then centred, with the overflow cropped equally on both
    		// sides.
    		float kx = screenRect.right/bgw; float ky = screenRect.bottom/bgh;
    		float k = kx;
    		if (ky>kx) k = ky;
    		matrix.reset();
    		matrix.postScale(k,k);    		    		
    		matrix.postTranslate((screenRect.right-bgw*k)/2,(screenRect.bottom-bgh*k)/2);
    		canvas.drawBitmap(bmp[nbmpBackGround],matrix,bmpPaint);    		
    	}
    }	
    
    /**
     * Order sets layering: background, then extension, sound icon and ads, with cards drawn last
     * on top.
     */
    void drawZastavka() {
    	drawZastavkaBG();
    	ext.drawExtension();
    	drawSoundSwitcher();
		advPic[0].draw();
		advPic[1].draw();
		advPic[2].draw();
		advPic[3].draw();
    	// Mode 3 slides toward the previous card. Neighbours are placed relative to the current
    	// card's growing deltaX. libShow-1 needs no check because startSlideR refuses to start at
    	// card 0.
    	if (slideMode == 3) {
    		if (libShow > 1) {
    			lib[libShow-2].deltaX = lib[libShow].deltaX-2*lib[libShow].size; lib[libShow-2].draw();
    		}
    		lib[libShow-1].deltaX = lib[libShow].deltaX-lib[libShow].size; lib[libShow-1].draw();
    		lib[libShow].draw();
    		if (libShow < 15) {
    			lib[libShow+1].deltaX = lib[libShow].deltaX+lib[libShow].size; lib[libShow+1].draw();
    		}    		
    	} else if (slideMode == 2) {
    		if (libShow < 14) {
    			lib[libShow+2].deltaX = lib[libShow].deltaX+2*lib[libShow].size; lib[libShow+2].draw();
    		}
    		lib[libShow+1].deltaX = lib[libShow].deltaX+lib[libShow].size; lib[libShow+1].draw();
    		lib[libShow].draw();
    		if (libShow > 0) { lib[libShow-1].deltaX = lib[libShow].deltaX-lib[libShow].size; lib[libShow-1].draw(); }
    	} else {
	    	if (libShow>0) {
	    		lib[libShow-1].deltaX = -lib[libShow].size; lib[libShow-1].draw();
	    	}
	    	lib[libShow].deltaX = 0; lib[libShow].draw();
	    	if (libShow<15) {
	    		lib[libShow+1].deltaX = lib[libShow].size; lib[libShow+1].draw();
	    	}
	    	drawArrows();
    	}
    }
    
    /**
     * Both arrows use the right arrow's dimensions and a side of a sixth of the screen width. Each
     * is vertically centred at its screen edge and only drawn when a card exists in that
     * direction.
     */
    void drawArrows() {
    	float w = bmp[nbmpArrowR].getWidth(); float h = bmp[nbmpArrowR].getHeight();
    	float sx = screenRect.right; float sy = screenRect.bottom;
		float size = screenRect.right/6;
    	if (libShow<15) {
    		float xR = sx-size; float yR = sy/2-size/2;
    		matrix.reset();
    		matrix.postScale(size/w,size/h);
    		matrix.postTranslate(xR,yR);
    		canvas.drawBitmap(bmp[nbmpArrowR],matrix,bmpPaint);
    	}
    	if (libShow>0) {
    		float yL = sy/2-size/2;
    		matrix.reset();
    		matrix.postScale(size/w,size/h);
    		matrix.postTranslate(0,yL);
    		canvas.drawBitmap(bmp[nbmpArrowL],matrix,bmpPaint);
    	}    	    	
    }
    
    void drawSoundSwitcher() {
    	float w = bmp[nbmpSoundOn].getWidth(); float h = bmp[nbmpSoundOn].getHeight();
    	float dx = screenRect.right/10;
    	// The icon is a tenth of the screen width wide, with height taken from the bitmap's aspect
    	// ratio, anchored to the bottom-right corner.
    	float dy = (dx/w)*h;
    	float x = screenRect.right-dx;
    	float y = screenRect.bottom-dy;    	
    	matrix.reset();
    	matrix.postScale(dx/w,dy/h);
    	matrix.postTranslate(x,y);
    	if (soundSwitch) canvas.drawBitmap(bmp[nbmpSoundOn],matrix,bmpPaint);
    	else canvas.drawBitmap(bmp[nbmpSoundOff],matrix,bmpPaint); 
    }

    
    @Override 
    public boolean onTouchEvent(MotionEvent event) {
    	// Touches in any other state are not consumed.
    	return (state == ST_ZASTAVKA) ? zastavkaTouchEvent(event) : (state == ST_GAME) ? field.touchEvent(event) : false;
    }

    /**
     * Fires after 500 ms to tell a short tap on a card from a long press.
     */
    Timer timer = new Timer();
	int slideMode;
	float slideX;
	float slideY;
    
    boolean zastavkaTouchEvent(MotionEvent event) {
		float x = event.getX(); float y=event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN ) {
			// New presses are ignored while a slide is animating or a press is already armed.
			if (slideMode != 0) return true;
	    	float sounddx = screenRect.right/10;
	    	float sounddy = screenRect.bottom/10;
	    	if (x >= screenRect.right-sounddx && y >= screenRect.bottom-sounddy) {
	    		soundSwitch = !soundSwitch;
	    		return true;
	    	} 
	    	// A press on the current card arms a tap. A press to the right of it slides to the
	    	// next card, and to the left slides to the previous one.
	    	if (lib[libShow].isInside(x,y)) {
				slideMode = 1;
				slideX = x; slideY = y;
				timer.on(500);
				return true;
			} else if (lib[libShow].isRight(x,y)) {
				startSlideL();
				return true;
			} else if (lib[libShow].isLeft(x,y)) {
				startSlideR();
				return true;
			}
			// More Games
			if (advPic[0].isInside(x,y) || advPic[1].isInside(x,y) || advPic[2].isInside(x,y) || advPic[3].isInside(x,y))
		    		askMoreThemes();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && slideMode == 1) {
			// Dragging past a third of the card width starts a slide; with size 288 that is 96 px.
			// Leaving the card area also slides, in the direction of the drag.
			float dx = lib[libShow].size;
			if (x-slideX > dx/3) {				
				startSlideR();
			} else if (x-slideX < -dx/3) {				
				startSlideL();
			}
			if (!lib[libShow].isInside(x,y)) {
				 if (x > slideX) startSlideR();
				 else startSlideL();				
			}
			return true;
		}
		// a short tap on the current library starts the game
		if (event.getAction() == MotionEvent.ACTION_UP && slideMode == 1) {
			// The press is always disarmed on release. A release after the timer fired counts as a
			// long press and starts nothing.
			if (!timer.tick) startGame();
			slideMode = 0;
		}
		return false;    	
    }
    
	/**
	 * At the first card this only disarms the press. Otherwise the slide runs five steps of
	 * size/5, one per 50 ms tick, so a full card width takes about 250 ms.
	 */
	void startSlideR() {
		if (libShow == 0) {
			slideMode = 0; return;
		}
		if (soundSwitch) mediaPage.start();
		slideMode = 3; slideStep = lib[libShow].size/5;
		lib[libShow].deltaX = 0;
		slideStepNum = 0;		
	}

    void startSlideL() {
		if (libShow == 15) {
			slideMode = 0; return;
		}
		if (soundSwitch) mediaPage.start();
		slideMode = 2; slideStep = lib[libShow].size/5;
		lib[libShow].deltaX = 0;
		slideStepNum = 0;		
	}
	
	/**
	 * After the fifth step the index moves to the neighbour. The idle draw then resets deltaX, so
	 * the new current card lands at offset 0.
	 */
	void updateSlide() {
		if (slideMode == 3) {
			lib[libShow].deltaX += slideStep;
			slideStepNum++;
			if (slideStepNum == 5) {
				slideMode = 0;
				libShow--;
			}
		} else if (slideMode == 2) {
			lib[libShow].deltaX -= slideStep;
			slideStepNum++;
			if (slideStepNum == 5) {
				slideMode = 0;
				libShow++;
			}						
		}
	}

	float slideStep;
	float slideStepNum;
	
	//----------------------------------------------------	
	//----------------------------------------------------
	
	static Bundle md;
									
	/**
	 * The field is saved before its resources are freed. Bitmaps are recycled while the old state
	 * still names the set, then the start-screen set is loaded.
	 */
	void stopGame() {
		saveField();
		field.recycle();
		recycleBmps();
		state = ST_ZASTAVKA;
		initBmps();
		slideMode = 0;
		regenMenu();
	}
	
	void startGame() {
		recycleBmps();
		state = ST_GAME;
		initBmps();
		SharedPreferences pref = getContext().getSharedPreferences(Extension.profileName, 0);
		// The game is built from the current card's name, bitmap and background ids, and grid
		// size, plus the shared preferences.
		field.init(lib[libShow].name, lib[libShow].idBmp,lib[libShow].idBG,lib[libShow].col,lib[libShow].row,pref);
		regenMenu();
	}
	
	void saveField() {
		// save Field
		SharedPreferences pref = getContext().getSharedPreferences(Extension.profileName, 0);
		SharedPreferences.Editor editor = pref.edit();
        field.save(editor);        
        editor.commit();
	}
	
    public Menu mMenu;
    
    /**
     * The menu is kept so regenMenu can rebuild it whenever the state changes.
     */
    void generateMenu(Menu menu) {
    	mMenu = menu;
    	regenMenu();
    }
        
    /**
     * The menu is cleared and refilled with one item for the current state. Nothing happens until
     * a menu has been supplied.
     */
    public void regenMenu() {
		if (mMenu != null) {
			mMenu.clear();
			if (state == ST_GAME) {
				mMenu.add("Break").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) { field.breakPic(); return true; }
				});
			} else {
				mMenu.add("More Games").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) { moreThemes(); return true; }
				});
			}
		}
    }	
    
    void askMoreThemes() {
    	app.showDialog(1);
    }
    
	void moreThemes() {
        // NEW_TASK is set because the activity is started from a view context. If no app handles
        // the market URI, a toast is shown instead.
        Intent i = new Intent(Intent.ACTION_VIEW); 
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    Uri u = Uri.parse("market://search?q=pub:Sample%20Studio"); 
	    i.setData(u);
	    try{
	    	getContext().startActivity(i);
	    } catch (ActivityNotFoundException e){ 
	       //error occurs if no market app.
	       Toast.makeText(getContext(), "Market not found.", Toast.LENGTH_SHORT).show();
	    }
	}
	
	void viewDebug() {
	}
	
		
    // Timer for touching events 
    class Timer extends Handler {
    	/**
    	 * tick becomes true only once the delay elapses. on() clears it and replaces any pending
    	 * message, so only the latest press counts.
    	 */
    	boolean tick = false;
    	@Override
        public void handleMessage(Message msg) {
        	tick = true;        	
        }
        public void on(long delayMillis) {
        	tick = false;
        	removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }	
}
