/*
 * Animates and draws a floating picture with a drop shadow. update eases the lift h and the tilt
 * angle toward their targets. draw turns x, y, dx, dy, angle and h into two matrices and paints
 * the parent's shade bitmap, then bitmap index, onto the parent canvas. When a tween ends, update
 * picks the opposite target, so calling it every frame keeps the picture bobbing and rocking.
 */
package valsario.realjigsawpuzzle.bikinigirls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class AdvPic{
	Matrix matrix = new Matrix();
	Matrix matrixShade = new Matrix();
	PuzzleView parent;	
	public float x,y;
	public float dx,dy;
	public float angle;
	public int index;
	public float h;
	public float th;
	public int steph;
	public int stepa;
	public float ta;

	public AdvPic(PuzzleView parent, 
			float x, 
			float y, 
			float dx,
			float dy,
			float angle, 
			float h, 
			int index) {
			super();
			this.parent = parent;
			this.x = x;
			this.y = y;
			this.dx = dx;
			this.dy = dy;
			this.angle = angle;
			this.h = h;
			this.index = index;
			th = this.h;
			// With steph 0, and stepa left at 0, the first update chooses a target instead of
			// stepping.
			steph = 0;
		}
	
	public void set(float x, 
			float y, 
			float dx,
			float dy,
			float angle, 
			float h, 
			int index) {
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.angle = angle;
		this.h = h;
		this.index = index;
	}

	public void setTargetH(float target,int st)
	{
		th = target;
		steph = st;
	}

	public void setTargetAngle(float target,int st)
	{
		ta = target;
		stepa = st;
	}

	public void draw()
	{
		matrix.reset();
		matrix.postRotate(angle, parent.bmp[index].getWidth()/2, parent.bmp[index].getHeight()/2);
		matrix.postScale(dx/parent.bmp[index].getWidth(), dy/parent.bmp[index].getHeight());
		matrix.postTranslate(x, y);
		float k = h;
		
		// The shadow grows with h. At h 0.1 and dx 90, dk is 100, so the shade is scaled by 1/0.9
		// and shifted by -5 on both axes.
		float dk = dx/(1.0f - k);
		matrixShade.set(matrix);
		matrixShade.preScale(1.0f/(1.0f - k),1.0f/(1.0f - k));
		matrixShade.preTranslate((dx - dk)/2.0f, (dx - dk)/2.0f);
		k/=2;
		
		matrix.preScale(1.0f/(1.0f - k),1.0f/(1.0f - k));
		// The picture gets half the lift. Its upward shift comes before the other transforms, so
		// it is in bitmap units and is then rotated and scaled.
		matrix.preTranslate(0,-dx*k*3.0f);
		
		// shadow first, then the picture lifted above it
		parent.canvas.drawBitmap(parent.bmp[parent.nbmpAdvShade], matrixShade, parent.bmpPaint);
		parent.canvas.drawBitmap(parent.bmp[index], matrix, parent.bmpPaint);
	}
	
	public void update()
	{
		if(steph != 0)
		{
			// Each step closes the gap divided by the steps left. The last step snaps exactly,
			// which lets the h == 0 test below match.
			if(steph == 1)
				h = th;
			else
				h+=(th - h)/steph;
			steph--;
		}
		else
		{
			if(h == 0)
			{
				th = 0.1f;
				steph = 100;
			}
			else
			{
				th = 0;
				steph = 100;
			}
		}
		
		if(stepa != 0)
		{
			if(stepa == 1)
				angle = ta;
			else
				angle+=(ta - angle)/stepa;
			stepa--;
		}
		else
		{
			// The angle swings between -5 and 5 over 77 steps each way.
			if(angle == -5)
			{
				ta = 5.0f;
				stepa = 77;
			}
			else
			{
				ta = -5.0f;
				stepa = 77;
			}
		}
	}
	
	boolean isInside(float x1, float y1)
	{
		// Plain box test that ignores rotation and lift.
		return 	x1 >= x && x1 <= x + dx &&
				y1 >= y && y1 <= y + dy;
	}
}
