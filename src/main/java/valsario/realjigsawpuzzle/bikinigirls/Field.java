/*
 * Holds one jigsaw game: it cuts a picture resource into row×col pieces, scatters them, draws them
 * on a field that can be panned and zoomed, and turns touches into panning, zooming, dragging,
 * rotating and snapping. Piece positions are in field coordinates, and every draw and touch path
 * converts through windowX, windowY and zoom with scaleX/scaleY and unscaleX/unscaleY. The
 * visibility array is the shared stacking order: drawing walks it bottom to top, hit testing walks
 * it top to bottom, and a grabbed piece or group is moved to its end. Pieces that snap share a
 * collection number, and joining two groups relabels one of them. init either restores the keys
 * that save writes or builds a new random puzzle, and initScreen sets the zoom-kit rectangle used
 * by draw and tryTouchZoom.
 */
package valsario.realjigsawpuzzle.bikinigirls;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

public class Field
{
    /**
     * One puzzle piece. x and y are the field position of the top-left corner of its cell
     * rectangle. bmp is 4/3 of the cell size in each direction, which leaves a margin of a sixth
     * of a cell on every side around the cell for the outline.
     */
    private class Fishka
    {
        Bitmap bmp;

        float x, y;
// collection numbers go from 1 to ncollections, 0 means a loner (no collection number)
        int collection;
        /**
         * Grid cell the piece was cut from. It does not change during a game and is used to find
         * neighbours and to lay out a collection.
         */
        int col, row;
// 0..3 _ number of quarter turns clockwise,
// so all rotates are 0, 90, 180 or 270 degrees
        int rotate = 0;

        public Fishka()
        {
        }

        /**
         * Builds the transform in this order: rotate about the bitmap centre, scale by the field
         * zoom, then translate to the screen position. Subtracting an eighth of the bitmap size
         * steps back from the cell corner to the bitmap corner; for example, a 60-pixel cell gives
         * an 80-pixel bitmap and a 10-pixel margin.
         */
        public void draw()
        {
            // The matrix is shared with the zoom kit and the background, so it has to be reset
            // before each use.
            matrix.reset();
            matrix.postRotate(rotate*90, bmp.getWidth()/2, bmp.getHeight()/2);
            matrix.postScale(view.field.zoom, view.field.zoom);
            float realx = x - bmp.getWidth()/8;
            float realy = y - bmp.getHeight()/8;
            float scaledx = view.field.scaleX(realx);
            float scaledy = view.field.scaleY(realy);
            matrix.postTranslate(scaledx, scaledy);
            view.canvas.drawBitmap(bmp, matrix, view.bmpPaint);
        }
    }

// view window position and zoom

    float windowX, windowY;
    /**
     * windowX and windowY are the field point shown at the screen's top-left corner, and zoom is
     * screen pixels per field unit.
     */
    float zoom;

    PuzzleView view;
// initial view settings
    public Field(PuzzleView v)
    {
        // Starts at the field origin with no scaling; zoomAll replaces these values once pieces
        // exist.
        view = v;

        windowX = 0;
        windowY = 0;
        zoom = 1;

        panMode = false;
    }
// puzzle state, this is what is saved for the puzzle game
    String name = new String();
    /**
     * nbmpCurPic is the resource id decoded in generateFishka; nbmpCurBG is an index into view.bmp
     * used by drawFieldBG.
     */
    int nbmpCurPic;
    int nbmpCurBG;
    int row = 0, col = 0;
// random tab directions between neighbouring fishkas
// connectFishkaX is accessed as:
//   boolean b = connectFishkaX[(col-1)*r + c];  (between columns c and c+1 of row r)
    private boolean[] connectFishkaX;
    /**
     * Flags for the seams between vertically adjacent pieces: index col*r + c is the seam between
     * rows r and r+1 of column c.
     */
    private boolean[] connectFishkaY;
// puzzle pieces
    Fishka[] fishka;
// a list of visible fishkas from bottom to top, the touch and draw functions work with this array
    int[] visibility;

    /**
     * Highest collection number handed out so far. doCollection raises it for each new pair, and
     * numbers freed by merging are not reused.
     */
    int nCollections;

// fishka width and height
    float fishkaDX, fishkaDY;

    /**
     * Re-cuts the same picture with new tab directions and new random positions. recycle first
     * frees the old piece bitmaps, so an earlier generateFishka with the same row and col is
     * required.
     */
    void breakPic()
    {
        recycle();
        generateFishkaRndMatrix();
        generateFishka();
        zoomAll();
    }

    /**
     * Restores a saved game when name+"version" holds 1, and otherwise starts a new random one.
     * Either way, zoomAll then fits the view to all pieces.
     */
    void init(String filename, int bmpPic, int bmpBg, int row, int col, SharedPreferences shPref)
    {
        name = filename;
        nbmpCurPic = bmpPic;
        nbmpCurBG = bmpBg;
        this.row = row;
        this.col = col;

        view.viewDebug();

        if(shPref.getInt(name+"version", 0)==1)
        {
            int nf = col*row;

            // load tab directions
            int nX = row*(col-1);
            // Tab directions are loaded before generateFishka because the piece outlines are cut
            // from them.
            connectFishkaX = new boolean[nX];
            for(int i = 0; i < nX; i++)
                connectFishkaX[i] = shPref.getBoolean(name+"ConX"+String.valueOf(i), false);
            int nY = (row-1)*col;
            connectFishkaY = new boolean[nY];
            for(int i = 0; i < nY; i++)
                connectFishkaY[i] = shPref.getBoolean(name+"ConY"+String.valueOf(i), false);
            // generateFishka also scatters the pieces and resets nCollections to 0, so the saved
            // counter, positions and stacking order must be read after it and overwrite those
            // defaults.
            generateFishka();
            view.viewDebug();
            
            // load some field settings
            nCollections = shPref.getInt(name+"nCollections", 0);

            // load puzzle pieces
            for(int i = 0; i < nf; i++)
            {
                String bn = name + "_fishka" + String.valueOf(i);
                fishka[i].collection =
                  shPref.getInt(bn+"Collection", 0);
                // A missing key falls back to a random rotation or position, and a missing
                // stacking entry falls back to its own index.
                fishka[i].rotate =
                  shPref.getInt(bn+"Rotate", view.func.rnd(4));
                fishka[i].x =
                  shPref.getFloat(bn+"X", view.func.rnd(1000)+100);
                fishka[i].y =
                  shPref.getFloat(bn+"Y", view.func.rnd(1000)+100);
                visibility[i] =
                  shPref.getInt(name+"Vis"+String.valueOf(i), i);
            }
            
            zoomAll();
        }
        else
        {
            generateFishkaRndMatrix();
            generateFishka();
            zoomAll();
        }
    }

// create fishkaX and fishkaY matrixes
// the parameters are specified in:
//       rows, cols
    public void generateFishkaRndMatrix()
    {
// random fishkaX matrix
        int nX = row*(col-1);
        // Each seam flag is an independent coin flip: any nonzero result from view.func.rnd(2)
        // sets it true. A grid with a single row or column gets an empty array for the missing
        // direction.
        connectFishkaX = new boolean[nX];
        for(int i = 0; i < nX; i++)
        {
            connectFishkaX[i] = false;
            if(view.func.rnd(2)!=0)
                connectFishkaX[i] = true;
        }
// random fishkaY matrix
        int nY = (row-1)*col;
        connectFishkaY = new boolean[nY];
        for(int i = 0; i < nY; i++)
        {
            connectFishkaY[i] = false;
            if(view.func.rnd(2)!=0)
                connectFishkaY[i] = true;
        }
    }

    /**
     * Cuts the decoded picture into row×col bitmaps of their own and scatters them over a square
     * area. Each piece is drawn through a path clip. The source bitmap is recycled at the end, so
     * every call decodes it again.
     */
    public void generateFishka()
    {
        view.viewDebug();
        // initialize and draw fishkas
        Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), nbmpCurPic);
        view.viewDebug();
        Canvas cnv = new Canvas();
        fishka = new Fishka[row*col];
        visibility = new int[row*col];
        // Integer division: a 1000-pixel-wide picture with 3 columns gives 333-pixel cells, and
        // the leftover pixel is never shown.
        fishkaDX = bitmap.getWidth() / col;
        fishkaDY = bitmap.getHeight() / row;
        int bmpFX = (int)(fishkaDX*4/3);
        int bmpFY = (int)(fishkaDY*4/3);
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        view.viewDebug();
        // The scatter square's side is 1.3 times the picture's longer side, for example 1300 for a
        // 1000×800 picture.
        int fieldsize = (int)(bitmap.getWidth()*1.3f);
        if(bitmap.getHeight()*1.3f > fieldsize)
            fieldsize = (int)(bitmap.getHeight()*1.3f);
        
        for(int i = 0; i < row; i++)
        	for(int j = 0; j < col; j++)
            {
                int nf = col * i + j;
                if(fishka[nf] == null)
                    fishka[nf] = new Fishka();
                float fx = view.func.rnd(fieldsize);
                float fy = view.func.rnd(fieldsize);
            // trying to avoid parts overlapping
                for(int ii = 0; ii < 5; ii++)
                {
                	// A candidate clashes when it lies within three quarters of a cell of an
                	// earlier piece's corner on both axes. Only lower indices are checked, because
                	// later pieces are not placed yet. After five redraws the last candidate is
                	// kept without a check.
                	boolean cross = false;
                	for(int k = 0; k < nf; k++)
                	{
                		if(fx >= fishka[k].x-fishkaDX*0.75f && fx <= fishka[k].x+fishkaDX*0.75f
                		   && fy >= fishka[k].y-fishkaDY*0.75f && fy <= fishka[k].y+fishkaDY*0.75f)
                		{
                			cross=true;
                			break;
                		}
                	}
                	if(cross==false)
                		break;
	                fx = view.func.rnd(fieldsize);
	                fy = view.func.rnd(fieldsize);
                }
                fishka[nf].x = fx;
                fishka[nf].y = fy;
                fishka[nf].rotate = view.func.rnd(4);
                fishka[nf].col = j;
                fishka[nf].row = i;
                fishka[nf].collection = 0;
                // The bitmap is bound to the one shared Canvas so the clip and draw below paint
                // into this piece.
                fishka[nf].bmp = Bitmap.createBitmap(bmpFX, bmpFY, conf);
                view.viewDebug();
                cnv.setBitmap(fishka[nf].bmp);
                // tab shapes of the four sides
                int p1=0, p2=0, p3=0, p4=0;
                // Side codes are in the order top, right, bottom, left: 0 on the outer border,
                // otherwise ±1 from the seam flag. The two pieces on a seam read the same flag
                // with opposite signs. For example, a true X flag gives the left piece p2=1 and
                // the right piece p4=-1.
                if(i > 0)
                {
                    if(connectFishkaY[(i-1)*col + j])
                        p1 = -1;
                    else
                        p1 = 1;
                }
                else
                    p1 = 0;
                if(j < col-1)
                {
                    if(connectFishkaX[(col-1) * i + j])
                        p2 = 1;
                    else
                        p2 = -1;
                }
                else
                    p2 = 0;
                if(i < row-1)
                {
                    if(connectFishkaY[col * i + j])
                        p3 = 1;
                    else
                        p3 = -1;
                }
                else
                    p3 = 0;
                if(j > 0)
                {
                    if(connectFishkaX[(col-1) * i + j - 1])
                        p4 = -1;
                    else
                        p4 = 1;
                }
                else
                    p4 = 0;

                Path path = view.func.generatePath(fishkaDX, fishkaDY, p1, p2, p3, p4);

// draw the part of the fishka
                cnv.clipPath(path);
                // Shifts the whole picture so cell (i, j) lands a sixth of a cell in from the
                // bitmap corner, and the clip keeps only the outline. For a 60×45 cell in column
                // 2, row 1, the picture is drawn at (-110, -37.5).
                cnv.drawBitmap(bitmap, fishkaDX/6 - fishkaDX*j, fishkaDY/6 - fishkaDY*i, view.bmpPaint);

                // The stacking order starts as index order, and every piece starts loose in
                // collection 0.
                visibility[nf] = nf;
            }
        nCollections = 0;
        view.viewDebug();
        // The source is no longer needed once every piece holds its own part of it.
        bitmap.recycle();
    }

    /**
     * Frees every piece bitmap. The pieces must not be drawn again until generateFishka has built
     * new ones.
     */
    void recycle()
    {
        int nf = col*row;
        for(int i = 0; i < nf; i++)
            fishka[i].bmp.recycle();
    }

    // coordinate transfer functions, so far without rotation, etc.
    float scaleX(float x)
    {
        // Field to screen: with windowX 100 and zoom 2, field x 150 maps to screen x 100.
        return (x-windowX)*zoom;
    }
    
    float scaleY(float y)
    {
        return (y-windowY)*zoom;
    }

    float unscaleX(float x)
    {
        // Inverse of scaleX: screen x 100 gives 100/2 + 100 = 150.
        return x/zoom + windowX;
    }
    
    float unscaleY(float y)
    {
        return y/zoom + windowY;
    }
    
//          -----
// kit:    | + - | zoom kit
//          -----
//          -----
// pic:    |     | pic background
//          -----
    float zbdx, zbdy;
    /**
     * zbx, zby is the zoom kit's top-left screen corner, and zbdx, zbdy is its size. The upper
     * half of the kit is the plus button and the lower half is the minus button.
     */
    float zbx, zby;

    Matrix matrix = new Matrix();
    
    /**
     * Sizes the zoom kit from the screen: it starts at a fifth of each side, then one side shrinks
     * so the height is twice the width. A 1000×600 screen gives 200×120, then a width of 60, so a
     * 60×120 kit sits at (0, 480) in the bottom-left corner.
     */
    void initScreen()
    {
        float sx = view.screenRect.right;
        float sy = view.screenRect.bottom;
        zbdx = sx/5;
        zbdy = sy/5;
        if(zbdy > zbdx*2)
            zbdy = zbdx*2;
        else
            zbdx = zbdy/2;
        zbx = 0;
        zby = sy - zbdy;
    }

    /**
     * Draws the background, then the pieces in stacking order so later entries cover earlier ones,
     * and the zoom kit last so pieces never hide it.
     */
    void draw()
    {
    	drawFieldBG();
    	
    	int nf = col*row;
    	for(int i = 0; i < nf; i++)
    		fishka[visibility[i]].draw();
    	
    	// zoom kit
    	matrix.reset();
        // The plus button fills the upper half of the kit and the minus button the lower half.
        matrix.postScale(zbdx/view.bmp[view.nbmpZoomPlus].getWidth(), (zbdy/2)/view.bmp[view.nbmpZoomPlus].getHeight());
        matrix.postTranslate(zbx, zby);

        view.canvas.drawBitmap(view.bmp[view.nbmpZoomPlus], matrix, view.bmpPaint);

        // minus button
        matrix.reset();
        matrix.postScale(zbdx/view.bmp[view.nbmpZoomMinus].getWidth(), (zbdy/2)/view.bmp[view.nbmpZoomMinus].getHeight());

        matrix.postTranslate(zbx, zbdy/2+zby);

        view.canvas.drawBitmap(view.bmp[view.nbmpZoomMinus], matrix, view.bmpPaint);
    }

    /**
     * The background is in screen coordinates, so panning and zooming do not move it. Images under
     * 300 pixels on both sides are tiled with one extra tile per axis; for example, a 1000-pixel
     * width with 256-pixel tiles gives (int)4.9 = 4 columns covering 1024 pixels.
     */
    void drawFieldBG()
    {
    	float sx = view.screenRect.right;
        float sy = view.screenRect.bottom;
    	float bgw = view.bmp[nbmpCurBG].getWidth();
    	float bgh = view.bmp[nbmpCurBG].getHeight();
    	if(bgw<300 && bgh<300)
    	{
    		int nw = (int)(sx/bgw + 1);
    		int nh = (int)(sy/bgh + 1);
    		for(int i = 0; i < nw; i++)
    			for(int j = 0; j < nh; j++)
    				view.canvas.drawBitmap(view.bmp[nbmpCurBG], i*bgw, j*bgh, null);
    	}
    	else
    	{
    		// The larger ratio makes the image cover the screen, with the overflow cropped equally
    		// on both sides. An 800×800 image on a 1000×600 screen scales by 1.25 to 1000×1000 and
    		// is shifted up by 200.
    		float kx = sx/bgw;
    		float ky = sy/bgh;
    		float k = kx;
    		if(ky>kx)
    			k=ky;
    		
    		matrix.reset();
    		matrix.postScale(k, k);
    		matrix.postTranslate((sx-bgw*k)/2, (sy-bgh*k)/2);
    		view.canvas.drawBitmap(view.bmp[nbmpCurBG], matrix, view.bmpPaint);
    	}
    }

    /**
     * These flags say which gesture the following moves and the final up belong to; panMode is
     * checked first.
     */
    boolean panMode = false, tfMode = false;
// for field moving
    float panX, panY;
// for fishka moving
    float tfX, tfY;
    /**
     * panX, panY is the field point grabbed when a pan starts. tfX, tfY is the grab offset from
     * the dragged piece's corner, and tfNum is the index of that piece.
     */
    int tfNum;
// timer for fishka twist / move, tf - translate/flip
    class Timer extends Handler
    {
        /**
         * Becomes true once the delayed message arrives, meaning the touch lasted past the delay.
         * stopTF treats a release before that as a tap.
         */
        boolean tick = false;
        public void handleMessage(Message msg)
        {
            tick = true;
        }

        /**
         * Any pending message is dropped first, so an earlier touch cannot set tick early.
         */
        public void on(long delay)
        {
            tick = false;
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }
    /**
     * Uses the no-argument Handler constructor, so it is bound to the looper of the thread that
     * constructs the Field.
     */
    private Timer timer = new Timer();
    
    /**
     * ACTION_DOWN tries the zoom kit, then the pieces, and falls back to panning, so every down is
     * consumed. Moves and ups go to the active gesture. With no active gesture, or for any other
     * action, it returns false.
     */
    boolean touchEvent(MotionEvent event)
    {
        boolean eventHandled = false; // true if an event was processed

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // check for touches on the zoom button
            if (tryTouchZoom(event))
                 eventHandled = true;
            else if (tryTouchFishka(event)) // in which case, the fishka
                 eventHandled = true;
            else // or maybe the field displacement
            {
                 beginPan(event);
                 eventHandled = true;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
        	if(panMode)
        	{
        		continuePan(event);
        		return true;
        	}
        	else if(tfMode)
        	{
        		continueTF(event);
        		return true;
        	}
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
        	if(panMode)
        	{
        		stopPan(event);
        		return true;
        	}
        	else if(tfMode)
        	{
        		stopTF(event);
        		return true;
        	}
        }
        
        return eventHandled;
    }

    /**
     * The upper half of the kit adds 0.1 to zoom and the lower half subtracts it, clamped to [0.1,
     * 2]. The window then shifts so the field point under the screen centre stays put. With a
     * 1000-wide screen, windowX 0 and zoom going from 1 to 1.1, the centre moves from field 500 to
     * 454.5, so windowX becomes 45.5.
     */
    boolean tryTouchZoom(MotionEvent event)
    {
    	float x = event.getX();
    	float y = event.getY();
    	if(x>=zbx && x<=(zbx+zbdx) && y>=zby && y<=(zby+zbdy))
    	{
    		float centerX = view.screenRect.right/2;
    		float centerY = view.screenRect.bottom/2;
    		float realCenterX = unscaleX(centerX);
    		float realCenterY = unscaleY(centerY);
    		if(y<zby+zbdy/2)
    			zoom+=0.1f;
			else
				zoom-=0.1f;
			if(zoom<=0.1f)
				zoom=0.1f;
			if(zoom>=2)
				zoom=2;
			
			// update the window coordinates
    		float realCenterX2 = unscaleX(centerX);
    		float realCenterY2 = unscaleY(centerY);
    		
    		float dx = realCenterX2 - realCenterX;
    		float dy = realCenterY2 - realCenterY;
    		
    		windowX-=dx;
    		windowY-=dy;
    		
    		return true;
    	}
    	else
    		return false;
    }
    
    /**
     * Stores the field point under the finger, which continuePan keeps under the finger.
     */
    void beginPan(MotionEvent event)
    {
    	float x = event.getX();
    	float y = event.getY();
    	panX = unscaleX(x);
    	panY = unscaleY(y);
    	panMode = true;
    }

    void continuePan(MotionEvent event)
    {
    	float x = event.getX();
    	float y = event.getY();
    	float curX = unscaleX(x);
    	float curY = unscaleY(y);
    	// panX is in field units and unscale uses the current window, so moving the window by the
    	// difference maps the grabbed point back under the finger. A 20-pixel move to the right at
    	// zoom 2 lowers windowX by 10.
    	float dx = curX - panX;
    	float dy = curY - panY;
    	windowX -= dx;
    	windowY -= dy;
    }
    
    /**
     * Applies the last position before leaving pan mode.
     */
    void stopPan(MotionEvent event)
    {
    	continuePan(event);
    	panMode = false;
    }
    
    /**
     * Walks the stack from the top down, so the topmost piece under the finger wins. The hit box
     * is cell-sized from x, y, with width and height swapped for quarter turns. On a hit, the
     * piece or its whole collection is raised and the tap timer starts.
     */
    boolean tryTouchFishka(MotionEvent event)
    {
    	float x = event.getX();
    	float y = event.getY();
    	float curX = unscaleX(x);
    	float curY = unscaleY(y);
    	
    	int nf = row*col;
        int v = nf-1;
        while(v>=0)
        {
            int i = visibility[v];
            // check the hit on the fishka
            if(((fishka[i].rotate==0 || fishka[i].rotate==2) && curX>=fishka[i].x
                       && curX <= fishka[i].x+fishkaDX && curY >= fishka[i].y
                       && curY <= fishka[i].y+fishkaDY)
               || ((fishka[i].rotate==1 || fishka[i].rotate==3) && curX>=fishka[i].x
                       && curX <=fishka[i].x+fishkaDY && curY >= fishka[i].y
                       && curY <=fishka[i].y+fishkaDX))
            {
            	tfMode = true;
            	tfNum = i;
            	// Offset of the touch from the piece corner, so the piece keeps the same spot
            	// under the finger while it is dragged.
            	tfX = curX - fishka[i].x;
            	tfY = curY - fishka[i].y;
                
                if(fishka[i].collection == 0)
                    moveVisibility(v);
                else
                    moveCollectionVisibility(fishka[i].collection);

                // A release within 200 ms counts as a tap, and stopTF rotates the piece.
                timer.on(200);
            	return true;
            }
            v--;
        }
    	return false;
    }

    /**
     * Raises every member of collection cv to the top and keeps their relative order. After a move
     * the next entry has shifted into slot i, so i steps back, and nf shrinks so moved members are
     * not visited again. For example, [A, B, C, D] with A and C in cv becomes [B, D, A, C].
     */
    void moveCollectionVisibility(int cv)
    {
        int nf = col*row;
        for(int i = 0; i < nf; i++)
        {
            int f = visibility[i];
            if(fishka[f].collection == cv)
            {
                moveVisibility(i);
                i--;
                nf--;
            }
        }
    }

    /**
     * Moves stack slot v to the top and shifts the entries above it down by one.
     */
    void moveVisibility(int v)
    {
        int i = visibility[v];
        int nf = col*row;
        for(int j = v+1; j < nf; j++)
            visibility[j-1] = visibility[j];
        visibility[nf-1] = i;
    }

    /**
     * Other members of the collection move first, by the same displacement, because their new
     * position is computed from the held piece's old one. Updating the held piece first would make
     * that displacement zero. Every move then checks for snaps.
     */
    void continueTF(MotionEvent event)
    {
    	float x = event.getX();
    	float y = event.getY();
    	float curX = unscaleX(x);
    	float curY = unscaleY(y);

        if(fishka[tfNum].collection != 0)
        {
            int nf = col*row;
            int cc = fishka[tfNum].collection;
            for(int i = 0; i < nf; i++)
                if((i!=tfNum)&&(fishka[i].collection==cc))
                {
                	fishka[i].x = curX - tfX + fishka[i].x - fishka[tfNum].x;
                	fishka[i].y = curY - tfY + fishka[i].y - fishka[tfNum].y;
                }
	    }

    	fishka[tfNum].x = curX - tfX;
    	fishka[tfNum].y = curY - tfY;
        
        tryConnectFishkaCollection(tfNum);
    }
    
    /**
     * A release before the timer fires turns the piece a quarter clockwise. A whole collection
     * takes the same rotation and is laid out again around the tapped piece. Snapping is then
     * tried at the final position.
     */
    void stopTF(MotionEvent event)
    {
    	if(timer.tick == false)
        {
            // quick tap: turn the fishka to the next position
            fishka[tfNum].rotate++;
            if(fishka[tfNum].rotate>=4)
                fishka[tfNum].rotate = 0;
            if(fishka[tfNum].collection>0)
            {
                int nf = row*col;
                for(int i=0; i<nf; i++)
                    if(fishka[i].collection==fishka[tfNum].collection)
                        fishka[i].rotate = fishka[tfNum].rotate;
                alignCollection(tfNum);
            }
        }

        tryConnectFishkaCollection(tfNum);
        
    	tfMode = false;
    }

    /**
     * Four cases: two loose pieces get a new number, a loose piece joins the other's collection,
     * and two collections merge by relabelling every member of cur's collection with etalon's
     * number.
     */
    void doCollection(int cur, int etalon)
    {
        // passes for 4 cases
        if(fishka[etalon].collection==0 && fishka[cur].collection==0)
        {
            nCollections++;
            fishka[etalon].collection = nCollections;
            fishka[cur].collection = nCollections;
        }
        else
        if(fishka[etalon].collection==0)
            fishka[etalon].collection = fishka[cur].collection;
        else
        if(fishka[cur].collection==0)
            fishka[cur].collection = fishka[etalon].collection;
        else
        {
            int nf = col*row;
            int cc = fishka[cur].collection;
            for(int i=0; i<nf; i++)
                if(fishka[i].collection == cc)
                    fishka[i].collection = fishka[etalon].collection;
        }
    }

    /**
     * A loose piece tests only its own neighbours, while a collection tests every member's
     * neighbours, so a group can snap along any outer edge.
     */
    void tryConnectFishkaCollection(int num)
    {
        if(fishka[num].collection==0)
            tryConnectFishka(num);
        else
        {
            int nf = col*row;
            int cc = fishka[num].collection;
            for(int i = 0; i < nf; i++)
                if(fishka[i].collection == cc)
                    tryConnectFishka(i);
        }
    }

// to test for bonding towards all directions
    void tryConnectFishka(int num)
    {
        // sum is needed to know whether there was a compound, if it is 0, nothing was connected
        int fCol = fishka[num].col;
        // Each neighbour pair is passed in left-right or top-bottom order so the helpers know
        // which piece is which. Sides on the picture border have no neighbour and are skipped.
        int fRow = fishka[num].row;
        int res = 0;
        if(fCol>0)
        {
            int left = col * fRow + fCol-1;
            res += tryConnectLeftRight(left, num);
        }
        if(fCol < col-1)
        {
            int right = col * fRow + fCol+1;
            res += tryConnectLeftRight(num, right);
        }
        if(fRow>0)
        {
            int up = (fRow-1) * col + fCol;
            res += tryConnectUpDown(up, num);
        }
        if(fRow<row-1)
        {
            int down = (fRow+1) * col + fCol;
            res += tryConnectUpDown(num, down);
        }

        // After any snap, the puzzle is complete when every piece carries fishka[0]'s collection
        // number, and then the win sound replaces the snap sound if sound is on. The collection is
        // then laid out again around num so every member sits on the grid.
        if(res > 0)
        {
            // test for completion of the puzzle
            int cc = fishka[0].collection;
            int nf = col*row;
            boolean ready = true;
            for(int i=1; i<nf; i++)
                if(cc != fishka[i].collection)
                    ready = false;
            
            if(view.soundSwitch)
            {
                if(ready == false)
                    view.mediaChick.start();
                else
                    view.ext.winSound();
            }
            
            alignCollection(num);
        }
    }

// test whether horizontal neighbours snap together
    int tryConnectLeftRight(int left, int right)
    {
        // Snaps right onto left when they share a rotation and right is within an eighth of a cell
        // of its grid spot: one cell width to the right at rotation 0, below at 1, to the left at
        // 2, above at 3. On a snap, right moves to the exact spot and joins left's collection, and
        // the return value counts the snap.
        view.ext.updateScreen();

        // if the right and left fishkas are already in the same collection, then go out
        if((fishka[left].collection != 0)
           && (fishka[right].collection == fishka[left].collection))
            return 0;

        if( fishka[right].rotate != fishka[left].rotate )
            return 0;
        
        if(fishka[right].rotate == 0)
        {
            float dx = fishka[left].x + fishkaDX - fishka[right].x;
            float dy = fishka[left].y - fishka[right].y;
            // With 80-pixel cells the tolerance is 10: left at x 100 and right at x 185 give dx
            // -5, so right snaps to 180.
            if(dx > -fishkaDX/8 && dx < fishkaDX/8 && dy > -fishkaDY/8 && dy < fishkaDY/8)
            {
                fishka[right].x = fishka[left].x + fishkaDX;
                fishka[right].y = fishka[left].y;
                doCollection(right, left);
                return 1;
            }
        }
        else if(fishka[right].rotate == 1)
        {
            // rotated 90 degrees, the right neighbour lies below the left one
            float dx = fishka[left].x - fishka[right].x;
            float dy = fishka[left].y + fishkaDX - fishka[right].y;
            if(dx > -fishkaDX/8 && dx < fishkaDX/8 && dy > -fishkaDY/8 && dy < fishkaDY/8)
            {
                fishka[right].x = fishka[left].x;
                fishka[right].y = fishka[left].y + fishkaDX;
                doCollection(right, left);
                return 1;
            }
        }
        else if(fishka[right].rotate == 2)
        {
            float dx = fishka[left].x - fishka[right].x - fishkaDX;
            float dy = fishka[left].y - fishka[right].y;
            if(dx > -fishkaDX/8 && dx < fishkaDX/8 && dy > -fishkaDY/8 && dy < fishkaDY/8)
            {
                fishka[right].x = fishka[left].x - fishkaDX;
                fishka[right].y = fishka[left].y;
                doCollection(right, left);
                return 1;
            }
        }
        else if(fishka[right].rotate == 3)
        {
            float dx = fishka[left].x - fishka[right].x;
            float dy = fishka[left].y - fishka[right].y - fishkaDX;
            if(dx > -fishkaDX/8 && dx < fishkaDX/8 && dy > -fishkaDY/8 && dy < fishkaDY/8)
            {
                fishka[right].x = fishka[left].x;
                fishka[right].y = fishka[left].y - fishkaDX;
                doCollection(right, left);
                return 1;
            }
        }
        
        return 0;
    }

    int tryConnectUpDown(int up, int down)
    {
        // down is the lower piece of the pair. At a quarter turn it lies one cell height to the
        // left, at a half turn above, and at three quarters to the right.
        view.ext.remakeScreen();

// if the top and bottom fishkas are already in the same collection, then exit
        if((fishka[up].collection != 0)
           && (fishka[down].collection == fishka[up].collection))
            return 0;

// fishkas must have the same turn
        if( fishka[down].rotate != fishka[up].rotate )
            return 0;
        
        if(fishka[down].rotate == 0)
        {
            float dx = fishka[up].x - fishka[down].x;
            float dy = fishka[up].y + fishkaDY - fishka[down].y;
            // Uses the same eighth-of-a-cell tolerance as tryConnectLeftRight; down moves exactly
            // into place and joins up's collection.
            if(dx > -fishkaDX/8 && dx < fishkaDX/8 && dy > -fishkaDY/8 && dy < fishkaDY/8)
            {
                fishka[down].x = fishka[up].x;
                fishka[down].y = fishka[up].y + fishkaDY;
                doCollection(down, up);
                return 1;
            }
        }
        else if(fishka[down].rotate == 1)
        {
            float dx = fishka[up].x - fishka[down].x - fishkaDY;
            float dy = fishka[up].y-fishka[down].y;
            if(dx > -fishkaDX/8 && dx < fishkaDX/8 && dy > -fishkaDY/8 && dy < fishkaDY/8)
            {
                fishka[down].x = fishka[up].x - fishkaDY;
                fishka[down].y = fishka[up].y;
                doCollection(down, up);
                return 1;
            }
        }
        else if(fishka[down].rotate == 2)
        {
            float dx = fishka[up].x - fishka[down].x;
            float dy = fishka[up].y-fishka[down].y - fishkaDY;
            if(dx > -fishkaDX/8 && dx < fishkaDX/8 && dy > -fishkaDY/8 && dy < fishkaDY/8)
            {
                fishka[down].x = fishka[up].x;
                fishka[down].y = fishka[up].y - fishkaDY;
                doCollection(down, up);
                return 1;
            }
        }
        else if(fishka[down].rotate == 3)
        {
            float dx = fishka[up].x - fishka[down].x + fishkaDY;
            float dy = fishka[up].y - fishka[down].y;
            if(dx > -fishkaDX/8 && dx < fishkaDX/8 && dy > -fishkaDY/8 && dy < fishkaDY/8)
            {
                fishka[down].x = fishka[up].x + fishkaDY;
                fishka[down].y = fishka[up].y;
                doCollection(down, up);
                return 1;
            }
        }

		return 0;
    }

// aligns the rest of the collection to fishka num
    void alignCollection(int num)
    {
	    // Places each other member by its grid offset from num, turned by the shared rotation. At
	    // rotation 1, a member one column right goes fishkaDX below num and one row down goes
	    // fishkaDY to the left, matching the snap positions. Members share one rotation because
	    // snaps need equal rotation and stopTF turns a collection as a whole.
	    int baseCol = fishka[num].col;
	    int baseRow = fishka[num].row;
	    int cc = fishka[num].collection;
	    
	    int nf = col*row;
	    for(int i = 0; i < nf; i++)
	        if(i!=num && fishka[i].collection==cc)
	        {
	            int otherCol = fishka[i].col;
	            int otherRow = fishka[i].row;
	            if(fishka[i].rotate == 0)
	            {
	                fishka[i].x = fishka[num].x + (otherCol-baseCol)*fishkaDX;
	                fishka[i].y = fishka[num].y + (otherRow-baseRow)*fishkaDY;
	            }
	            else if(fishka[i].rotate == 1)
	            {
	                fishka[i].x = fishka[num].x - (otherRow-baseRow)*fishkaDY;
	                fishka[i].y = fishka[num].y + (otherCol-baseCol)*fishkaDX;
	            }
	            else if(fishka[i].rotate == 2)
	            {
	                fishka[i].x = fishka[num].x - (otherCol-baseCol)*fishkaDX;
	                fishka[i].y = fishka[num].y - (otherRow-baseRow)*fishkaDY;
	            }
	            else
	            {
	                fishka[i].x = fishka[num].x + (otherRow-baseRow)*fishkaDY;
	                fishka[i].y = fishka[num].y - (otherCol-baseCol)*fishkaDX;
	            }
	        }
    }

    /**
     * The box spans all piece corners plus one cell, so the last piece shows. The smaller axis
     * ratio becomes zoom, and the window centres on the box. A box of 0..1000 by 0..500 on a
     * 1000×600 screen gives zoom 1, windowX 0 and windowY -50.
     */
    void zoomAll()
    {
// determine the size of the puzzle
        float minx = fishka[0].x, miny = fishka[0].y;
        float maxx = minx, maxy = miny;
        int nf = col*row;
        for(int i = 1; i < nf; i++)
        {
        	if(minx>fishka[i].x)minx=fishka[i].x;
        	if(miny>fishka[i].y)miny=fishka[i].y;
        	if(maxx<fishka[i].x)maxx=fishka[i].x;
        	if(maxy<fishka[i].y)maxy=fishka[i].y;
        }
        
        maxx+=fishkaDX;
        maxy+=fishkaDY;
        float zoomx = view.screenRect.right/(maxx-minx);
        float zoomy = view.screenRect.bottom/(maxy-miny);

// determine the zoom
        if(zoomx < zoomy)
        	zoom = zoomx;
        else
        	zoom = zoomy;

// center the puzzle
        float centerx = (minx+maxx)/2;
        float centery = (miny+maxy)/2;
        
        windowX = centerx - (view.screenRect.right/2)/zoom;
        windowY = centery - (view.screenRect.bottom/2)/zoom;
    }

    /**
     * Writes every key init reads back, each prefixed with name. Piece bitmaps are not stored
     * because init rebuilds them from the tab flags. Nothing reaches storage until the caller
     * commits or applies the editor.
     */
    void save(SharedPreferences.Editor shEdit)
    {
        // This marker makes init load the saved game instead of starting a new one.
        shEdit.putInt(name+"version", 1);
//   collection amount
        shEdit.putInt(name+"nCollections", nCollections);
//   collection, rotate and position of each fishka
        int nf = col*row;
        for(int i = 0; i < nf; i++)
        {
            String bn = name + "_fishka" + String.valueOf(i);
            shEdit.putInt(bn+"Collection",
            		fishka[i].collection);
            shEdit.putInt(bn+"Rotate",
            		fishka[i].rotate);
            shEdit.putFloat(bn+"X",
            		fishka[i].x);
            shEdit.putFloat(bn+"Y",
            		fishka[i].y);
        }
//   fishka[] visibility
        for(int i = 0; i < nf; i++)
            shEdit.putInt(name+"Vis"+String.valueOf(i), visibility[i]);
//   boolean[] fishkaX                        fishkaX matrix, tab directions
        for(int i = 0; i < row*(col-1); i++)
            shEdit.putBoolean(name+"ConX"+String.valueOf(i), connectFishkaX[i]);
//   boolean[] fishkaY
        for(int i = 0; i < (row-1)*col; i++)
            shEdit.putBoolean(name+"ConY"+String.valueOf(i), connectFishkaY[i]);
    }
}
