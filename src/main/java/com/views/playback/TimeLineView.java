/*
 * Draws a fixed-size strip with one filled light-green rectangle for each MyRect in the list given
 * at construction, spanning that entry's left to right x-coordinates over the full 35-pixel
 * height.
 */
package com.views.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.bean.MyRect;
import com.prilalix.prilalix.R;

import java.util.List;

public class TimeLineView extends View {  
	private List<MyRect> myRect;
    public TimeLineView(Context context,List<MyRect> myRect) {
        super(context);
        this.myRect = myRect;
    }  
  
    @Override  
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);  
        Paint paint = new Paint();  
  
        paint.setAlpha(50);
		paint.setColor(getResources().getColor(R.color.light_green));

		
		// The list must not be null; an empty list draws nothing.
		for(int i = 0;i<myRect.size();i++){

			System.out.println("TimeLineView="+myRect.get(i).getLeft()+":"+myRect.get(i).getRight());
			canvas.drawRect(((myRect.get(i).getLeft()  )),0, ((float)myRect.get(i).getRight()), 35, paint);
			
		}
		
    }  
  
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        // Ignores both measure specs and always reports 3082 by 35 pixels.
        setMeasuredDimension(3082, 35);  
    }  
}
