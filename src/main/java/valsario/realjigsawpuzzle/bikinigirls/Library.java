/*
 * Holds one puzzle entry (its resource indices, grid size and star count) and draws it as a square
 * card. The card has a promo image centred inside it and a row of stars in its top-left corner.
 * draw() recomputes posx, posy and size from the view's screen rect on every call. The hit tests
 * read those fields, so they reflect the last draw. deltaX shifts everything drawn horizontally so
 * neighbouring cards can sit beside this one.
 */
package valsario.realjigsawpuzzle.bikinigirls;

import android.graphics.Matrix;

public class Library {
	PuzzleView view;
	
	String name;	
	int idBmp;		// big picture bitmap
	int idPromo;	// promo picture bitmap
	int idTable;	// table bitmap
	int idBG;
	int col,row;
	int ftype;
	int percent;
	int stars;		// number of stars drawn on the table
	
	float posx,posy;
	float size;	
	Matrix matrix = new Matrix();

	float deltaX;

	public Library(PuzzleView parent, String title,int idbmp,int idpromo,int idtable,int idbg,int nrow,int ncol,int nftype, int st) {
		name = title;		
		
		view = parent;
		idBmp = idbmp;
		idPromo = idpromo;
		idTable = idtable;
		idBG = idbg;
		row = nrow;col = ncol;
		ftype = nftype;		
		percent = 0;
		deltaX = 0;
		stars = st;
	}
	
	void draw() {
		float sx = view.screenRect.right; float sy = view.screenRect.bottom; 
		// The card side is 3/5 of the smaller screen dimension. On a 480x800 screen size is 288,
		// giving posx (480-288)/2 = 96 and posy (800-288)/2 = 256.
		size = ((sx/5)*3); 
		if ((sy/5)*3 < size) size = (sy/5)*3;
		
		posx = (sx-size)/2; posy = (sy-size)/2;
		
		matrix.reset();
		matrix.postScale(size/view.bmp[idTable].getWidth(), size/view.bmp[idTable].getHeight());
		matrix.postTranslate(posx + deltaX,posy);
		
		view.canvas.drawBitmap(view.bmp[idTable],matrix,view.bmpPaint);
		
		// The promo image fits inside 3/4 of the card using the smaller of the two scales, so its
		// aspect ratio is kept and it is centred on both axes.
		float bmpsize = size/8*6; 
		float scalex = bmpsize/view.extBmp[idPromo].getWidth();
		float scaley = bmpsize/view.extBmp[idPromo].getHeight();
		float scale = scalex;
		if (scaley < scale) scale = scaley;
		float bmpdx = view.extBmp[idPromo].getWidth()*scale;
		float bmpdy = view.extBmp[idPromo].getHeight()*scale;
		float bmpx = posx + (size-bmpdx)/2;
		float bmpy = posy + (size-bmpdy)/2;
		
		matrix.reset();
		matrix.postScale(scale,scale);
		matrix.postTranslate(bmpx + deltaX,bmpy);
		view.canvas.drawBitmap(view.extBmp[idPromo],matrix,view.bmpPaint);
		
		matrix.reset();
		
		// Five stars of side (size-10)/5 fit across the card inside a 5 px margin; each star is
		// shifted right by one star width after drawing.
		float stsize  = (size-10)/5;
		matrix.postScale(stsize/view.bmp[view.nbmpStar].getWidth(),stsize/view.bmp[view.nbmpStar].getWidth());
		matrix.postTranslate(posx+5 + deltaX,posy+5);
		for (int i = 0; i < stars; i++) {
			view.canvas.drawBitmap(view.bmp[view.nbmpStar],matrix,view.bmpPaint);
			matrix.postTranslate(stsize, 0);
		}
	}
	
	/**
	 * These tests ignore deltaX, so they match the card only while it rests unshifted.
	 */
	boolean isInside(float x,float y) {
		return (x>=posx && x<=posx+size && y>=posy && y<=posy+size);
	}

	boolean isRight(float x,float y) {
		return (x>posx+size && y>=posy && y<=posy+size);
	}

	boolean isLeft(float x,float y) {
		return (x<posx && y>=posy && y<=posy+size);
	}

}
