/*
 * Builds android.graphics.Path outlines for jigsaw pieces. Each generator takes the piece size and
 * four edge signs: positive, negative, or zero for a straight edge. generatePath, generatePath5
 * and generatePath4 fill shared Pattern arrays and the edge fields, then delegate to
 * generateByPattern, which walks the outline clockwise. generatePath3 and generatePath2 draw their
 * outlines directly. Because of the shared state, one instance must not build two paths at once.
 * rnd is a small random helper used elsewhere.
 */
package valsario.realjigsawpuzzle.bikinigirls;

import android.graphics.Matrix;
import android.graphics.Path;

public class Functions {
	/**
	 * Each Pattern is one outline point of a tab. The X values shape the top and bottom edges and
	 * the Y values the left and right edges. len is the position along the edge, delta the
	 * distance across it, and dadd and ladd are small pixel adjustments.
	 */
	class Pattern
	{
		int xlen, //длина
			ylen,
			xdelta,//отклонение
			ydelta,
			xdadd,
			ydadd,
			xladd,
			yladd;

		void SetX(int len, int delta, int dadd, int ladd)
		{
			xlen = len; xdelta = delta; xdadd = dadd; xladd = ladd;
		}

		void SetY(int len, int delta, int dadd, int ladd)
		{
			ylen = len; ydelta = delta; ydadd = dadd; yladd = ladd;
		}
	}

	Matrix matrix = new Matrix();
	Pattern[] pattern1 = new Pattern[1];

	Pattern[] pattern2 = new Pattern[4];

	Pattern[] pattern3 = new Pattern[10];

	public int rnd (int a)
	{
		// a must be positive, because a zero a throws. Results fall in 0 to a-1, and the skew is
		// slight only when a is much smaller than 1000.
		return (int)(Math.random()*1000.0)%a;
	}

	/**
	 * These four fields are written by each generatePath variant just before it calls
	 * generateByPattern, which reads them.
	 */
	private int topEdge;
	private int rightEdge;
	private int bottomEdge;
	private int leftEdge;

	public Functions()
	{
		pattern1[0] = new Pattern();
		for(int i=0; i<4; i++)
			pattern2[i] = new Pattern();
		for(int i=0; i<10; i++)
			pattern3[i] = new Pattern();
	}

	private Path generateByPattern(int xlen, int ylen, int patternLen, Pattern[] pattern)
	{
		Path path = new Path();
		// The piece starts at a sixth of its size from the origin, leaving room for tabs that
		// stick out left or up. Corners sit 1 px outside the piece so neighbours overlap.
		int x = xlen/6;
		int y = ylen/6;
		path.moveTo(x-1, y-1);
		if(topEdge > 0)
		{
			// A positive sign moves delta away from the piece and a negative sign mirrors it
			// inward, flipping ladd as well. dadd pushes outward on every side in both cases.
			for (int i = 0; i < patternLen; i++)
				path.lineTo(x + pattern[i].xlen + pattern[i].xladd, y - pattern[i].xdelta - pattern[i].xdadd);
		}
		else
		if(topEdge < 0)
		{
			for (int i = 0; i < patternLen; i++)
				path.lineTo(x + pattern[i].xlen - pattern[i].xladd, y + pattern[i].xdelta - pattern[i].xdadd);
		}

		path.lineTo(x+xlen+1, y-1);
		if(rightEdge > 0)
		{
			for (int i = 0; i < patternLen; i++)
				path.lineTo(x + xlen + pattern[i].ydelta + pattern[i].ydadd, y + pattern[i].ylen + pattern[i].yladd);
		}
		else
		if(rightEdge < 0)
		{
			for (int i = 0; i < patternLen; i++)
				path.lineTo(x + xlen - pattern[i].ydelta + pattern[i].ydadd, y + pattern[i].ylen - pattern[i].yladd);
		}

		path.lineTo(x+xlen+1, y+ylen+1);
		if(bottomEdge > 0)
		{
			// The bottom and left edges walk the pattern backwards so the outline stays clockwise.
			for (int i = patternLen - 1; i >= 0; i--)
				path.lineTo(x + pattern[i].xlen + pattern[i].xladd, y + ylen + pattern[i].xdelta + pattern[i].xdadd);
		}
		else
		if(bottomEdge < 0)
		{
			for (int i = patternLen - 1; i >= 0; i--)
				path.lineTo(x + pattern[i].xlen - pattern[i].xladd, y + ylen - pattern[i].xdelta + pattern[i].xdadd);
		}

		path.lineTo(x-1, y+ylen+1);
		if(leftEdge > 0)
		{
			for (int i = patternLen - 1; i >= 0; i--)
				path.lineTo(x - pattern[i].ydelta - pattern[i].ydadd, y + pattern[i].ylen + pattern[i].yladd);
		}
		else
		if(leftEdge < 0)
		{
			for (int i = patternLen - 1; i >= 0; i--)
				path.lineTo(x + pattern[i].ydelta - pattern[i].ydadd, y + pattern[i].ylen - pattern[i].yladd);
		}

		path.lineTo(x-1, y-1);
		return path;
	}

	public Path generatePath(float dx, float dy, int top, int right, int bottom, int left)
	{
		topEdge = top;
		rightEdge = right;
		bottomEdge = bottom;
		leftEdge = left;

		float borderx = dx/6.0f;
		float bordery = dy/6.0f;
		// Sizes are truncated to int, and each len below multiplies before dividing to keep
		// precision.
		int xlen = (int)dx;
		int ylen = (int)dy;
		int deltax = (int)(borderx);
		int deltay = (int)(bordery);

		// For dx 60, deltax is 10. The points run 12, 24 at depth -5, then 18 at 0, 18 at 5, 24
		// and 36 at 10, 42 at 5, 42 at 0, 36 at -5 and 48 at -5. The knob's widest span, 18 to 42,
		// is wider than its base at 24 and 36, so it overhangs.
		pattern3[0].SetX(xlen * 2/10, -deltax/2, 1, 0);
		pattern3[1].SetX(xlen * 4/10, -deltax/2, 1, -2);
		pattern3[2].SetX(xlen * 3/10, 0, -1, -1);
		pattern3[3].SetX(xlen * 3/10, deltax/2, 1, -1);
		pattern3[4].SetX(xlen * 4/10, deltax, 1, -1);
		pattern3[5].SetX(xlen * 6/10, deltax, 1, 1);
		pattern3[6].SetX(xlen * 7/10, deltax/2, 1, 1);
		pattern3[7].SetX(xlen * 7/10, 0, -1, 1);
		pattern3[8].SetX(xlen * 6/10, -deltax/2, 1, 2);
		pattern3[9].SetX(xlen * 8/10, -deltax/2, 1, 0);

		pattern3[0].SetY(ylen * 2/10, -deltay/2, 1, 0);
		pattern3[1].SetY(ylen * 4/10, -deltay/2, 1, -2);
		pattern3[2].SetY(ylen * 3/10, 0, -1, -1);
		pattern3[3].SetY(ylen * 3/10, deltay/2, 1, -1);
		pattern3[4].SetY(ylen * 4/10, deltay, 1, -1);
		pattern3[5].SetY(ylen * 6/10, deltay, 1, 1);
		pattern3[6].SetY(ylen * 7/10, deltay/2, 1, 1);
		pattern3[7].SetY(ylen * 7/10, 0, -1, 1);
		pattern3[8].SetY(ylen * 6/10, -deltay/2, 1, 2);
		pattern3[9].SetY(ylen * 8/10, -deltay/2, 1, 0);

		return generateByPattern(xlen, ylen, 10, pattern3);
	}

	public Path generatePath5(float dx, float dy, int top, int right, int bottom, int left)
	{
		topEdge = top;
		rightEdge = right;
		bottomEdge = bottom;
		leftEdge = left;

        float borderx = dx/6.0f;
        float bordery = dy/6.0f;
        int xlen = (int)dx;
        int ylen = (int)dy;
        int deltax = (int)(borderx);
        int deltay = (int)(bordery);

		// For dx 60 and deltax 10, the points after ladd are 24 at 0, 24 at 10, 36 at 10 and 36 at
		// 0, giving a square tab 10 deep.
		pattern2[0].SetX((xlen-deltax)/2, 0,1,-1);
		pattern2[1].SetX((xlen-deltax)/2, deltax,1,-1);
		pattern2[2].SetX(xlen - (xlen-deltax)/2, deltax,1,1);
		pattern2[3].SetX(xlen - (xlen-deltax)/2, 0,1,1);

		pattern2[0].SetY((ylen-deltay)/2, 0,1,-1);
		pattern2[1].SetY((ylen-deltay)/2, deltay,1,-1);
		pattern2[2].SetY(ylen - (ylen-deltay)/2, deltay,1,1);
		pattern2[3].SetY(ylen - (ylen-deltay)/2, 0,1,1);

		return generateByPattern(xlen, ylen, 4, pattern2);

    }

	public Path generatePath4(float dx, float dy, int top, int right, int bottom, int left)
	{
		topEdge = top;
		rightEdge = right;
		bottomEdge = bottom;
		leftEdge = left;

		float borderx = dx/6.0f;
		float bordery = dy/6.0f;
		int xlen = (int)dx;
		int ylen = (int)dy;
		int deltax = (int)(borderx);
		int deltay = (int)(bordery);

		// A single point at the middle, deltax out, makes a triangular tab. For dx 60, the top
		// apex is at x+30, y-11.
		pattern1[0].SetX(xlen/2, deltax, 1, 0);
		pattern1[0].SetY(ylen/2, deltay, 1, 0);
		return generateByPattern(xlen, ylen,1, pattern1);
	}


	/**
	 * Draws a triangular-tab outline directly, using the arguments rather than the edge fields or
	 * the patterns. Corners use the untruncated dx and dy.
	 */
	public Path generatePath3(float dx, float dy, int top, int right, int bottom, int left)
	{
		Path path=new Path();
		int offset = 1;

		float borderx = dx/6.0f;
		float bordery = dy/6.0f;
		int bx = (int)(borderx);
		int by = (int)(bordery);
		int x = (int)(borderx);
		int y = (int)(bordery);
		path.moveTo(x-offset, y-offset);
		if(top > 0)
			path.lineTo(x + dx/2.0f, y - bx - offset);
		else
		if(top < 0)
			path.lineTo(x + dx/2.0f, y + bx - offset);

		path.lineTo(x+dx+offset, y-offset);
		if(right > 0)
			path.lineTo(x + dx + bx + offset, y + dy/2.0f);
		else
		if(right < 0)
			path.lineTo(x + dx - bx + offset, y + dy/2.0f);

		path.lineTo(x+dx+offset, y+dy+offset);
		if(bottom > 0)
			path.lineTo(x + dx/2.0f, y + dy + by + offset);
		else
		if(bottom < 0)
			path.lineTo(x + dx/2.0f, y + dy - by + offset);

		path.lineTo(x-offset, y+dy+offset);
		if(left > 0)
			path.lineTo(x - bx - offset, y + dy/2.0f);
		else
		if(left < 0)
			path.lineTo(x + bx - offset, y + dy/2.0f);

		path.lineTo(x-offset, y-offset);
		return path;
	}


	public Path generatePath2(float dx, float dy, int top, int right, int bottom, int left)
	{
		Path path=new Path();


		float borderx = dx/6.0f;
		float bordery = dy/6.0f;
		float x = borderx;
		float y = bordery;
		// Draws rounded tabs without the 1 px corner offset. Each tab is seven points at 30 degree
		// steps on an ellipse of radii dx/6 and dy/6, centred on the edge midpoint.
		path.moveTo(x, y);
		if(top > 0){
			// x + dx/3 equals the midpoint minus dx/6, the point where the arc begins. Running i
			// from 6 down to 0 moves the cosine from -1 to 1, so the arc is drawn left to right.
			path.lineTo(x + dx/3.0f, y);
			for(int i=6; i>=0; i--)
				path.lineTo((float)(dx/2.0f+x + Math.cos(Math.PI/6.0*i)*dx/6.0), (float)(y - Math.sin(Math.PI/6.0*i)*dy/6.0));
		}
		else
		if(top < 0){
			path.lineTo(x + dx/3.0f, y);
			for(int i=6; i>=0; i--)
				path.lineTo((float)(dx/2.0f+x + Math.cos(Math.PI/6.0*i)*dx/6.0), (float)(y + Math.sin(Math.PI/6.0*i)*dy/6.0));
		}

		path.lineTo(x+dx, y);
		if(right > 0)
		{
			// For i from 3 down to -3, the angle goes from 90 to -90 degrees and the sine goes
			// from 1 to -1. The points therefore run from dy/3 down to 2dy/3 below the corner,
			// continuing clockwise.
			path.lineTo(x+dx, dy/3.0f+y);
			for(int i=3; i>=-3; i--)
				path.lineTo((float)(x+dx + Math.cos(Math.PI/6.0*i)*dx/6.0), (float)(dy/2.0f+y - Math.sin(Math.PI/6.0*i)*dy/6.0));
		}
		else
		if(right < 0)
		{
			path.lineTo(x+dx, dy/3.0f+y);
			for(int i=3; i>=-3; i--)
				path.lineTo((float)(x+dx - Math.cos(Math.PI/6.0*i)*dx/6.0), (float)(dy/2.0f+y - Math.sin(Math.PI/6.0*i)*dy/6.0));
		}

		path.lineTo(x+dx, y+dy);
		if(bottom > 0){
			path.lineTo(x + dx/3.0f*2.0f, y+dy);
			for(int i=0; i<=6; i++)
				path.lineTo((float)(dx/2.0f+x + Math.cos(Math.PI/6.0*i)*dx/6.0), (float)(y+dy + Math.sin(Math.PI/6.0*i)*dy/6.0));
		}
		else
		if(bottom < 0){
			path.lineTo(x + dx/3.0f*2.0f, y+dy);
			for(int i=0; i<=6; i++)
				path.lineTo((float)(dx/2.0f+x + Math.cos(Math.PI/6.0*i)*dx/6.0), (float)(y+dy - Math.sin(Math.PI/6.0*i)*dy/6.0));
		}

		path.lineTo(x, y+dy);
		if(left > 0)
		{
			path.lineTo(x, dy/3.0f*2.0f+y);
			for(int i=-3; i<=3; i++)
				path.lineTo((float)(x - Math.cos(Math.PI/6.0*i)*dx/6.0), (float)(dy/2.0f+y - Math.sin(Math.PI/6.0*i)*dy/6.0));
		}
		else
		if(left < 0)
		{
			path.lineTo(x, dy/3.0f*2.0f+y);
			for(int i=-3; i<=3; i++)
				path.lineTo((float)(x + Math.cos(Math.PI/6.0*i)*dx/6.0), (float)(dy/2.0f+y - Math.sin(Math.PI/6.0*i)*dy/6.0));
		}


		path.lineTo(x, y);
		return path;
	}
}
