/*
 * A Gallery that adds pinch zoom, double-tap zoom and panning to the selected BroImageView, and
 * decides for each drag whether to move the image or page the gallery. A touch listener zooms by
 * the ratio of the two-finger distance to its starting value and grows the image back to
 * getScaleRate on release. onScroll pans an oversized image until its edge meets the screen edge
 * and only then lets Gallery scroll. onFling turns any fling into a one-item step, and
 * onTouchEvent runs the double-tap detector and closes vertical gaps on release. Screen bounds
 * come from BrowseAlbumActivity's static size fields, and isScroll is shared state that a pinch
 * clears to stop paging.
 */
package com.views.local.localsnap;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class BroGallery extends Gallery {
	private Context context;
	private GestureDetector gestureScanner;
	private BroImageView imageView;
	private boolean isScroll = true;

	
    public BroGallery(Context context) {
        super(context);
        this.context=context;
    }

    public BroGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        
        // Pinch and double-tap handling are set up only in this constructor, the one used when the
        // view is inflated from XML.
        gestureScanner = new GestureDetector(new MySimpleGesture());
        this.setOnTouchListener(new OnTouchListener() {
			float baseValue;
			float originalScale;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View view = BroGallery.this.getSelectedView();
				if(view instanceof BroImageView) {
					imageView = (BroImageView) view;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Finger-down clears baseValue, so the first two-finger move records the
						// starting distance and later moves scale relative to it.
						baseValue = 0;
						originalScale = imageView.getScale();
					}
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if(event.getPointerCount()==2){
						    isScroll=false;
							float x = event.getX(0) - event.getX(1);
							float y = event.getY(0) - event.getY(1);
							float value = (float) Math.sqrt(x * x + y * y);// 计算两点的距离
							if (baseValue == 0) {
								baseValue = value;
							} else {
								// For example, fingers 200px apart at the start and 300px now,
								// with originalScale 1.5, give scale 1.5 and zoomTo(2.25).
								float scale = value / baseValue;// 当前两点间的距离除以手指落下时两点间的距离就是需要缩放的比例。
								System.out.println(originalScale+"--"+scale+"--"+originalScale*scale);
								imageView.zoomTo(originalScale*scale);
							}
						}
					}
					// On release, an image smaller than getScaleRate is zoomed back to that rate
					// around the touch point over 500 and recentred. Paging is then allowed again.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						float ScaleRate = imageView.getScaleRate();
						if (imageView.getScale() < ScaleRate) {
							imageView.zoomTo(ScaleRate, event.getX(0), event.getY(0),500f);
							imageView.layoutToCenter();
						}
						isScroll=true;
					}
				}
				// Returning false lets the event reach the Gallery's own onTouchEvent, so
				// scrolling, flinging and the double-tap detector still run.
				return false;
			}
		});
    }
 
    public BroGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        // A scaled image that fits the screen both ways lets the gallery page, unless a pinch is
        // in progress. Otherwise the matrix's X translation gives the left edge. For example, on a
        // 1080px screen a 2000px-wide image at left -500 has right 1500, so a leftward drag pans
        // the image; once right is at or below 1080 the gallery scrolls instead. A distanceX of 0
        // does nothing.
        View view = BroGallery.this.getSelectedView();
        
        if(view instanceof BroImageView) {
	        imageView = (BroImageView) view;
	        float[] v=new float[9];
	        Matrix m = imageView.getImageMatrix();
	        m.getValues(v);
	        float width=imageView.getScale()*imageView.getImageWidth();
	        float height=imageView.getScale()*imageView.getImageHeight();
	        if((int)width<=BrowseAlbumActivity.screenWidth && (int)height<=BrowseAlbumActivity.screenHeight) { 
        		if(isScroll){
        			super.onScroll(e1, e2, distanceX, distanceY);
        		}
	        }else {
				float left=v[m.MTRANS_X];
				float right=left+width;
				if(distanceX>0) {
					if(right<=BrowseAlbumActivity.screenWidth) { 
						super.onScroll(e1,e2,distanceX,distanceY);
					}else { 
						imageView.postTranslate(-distanceX, -distanceY);
					}
		        
				}else if(distanceX<0) {
					if(left>=0){ 
						super.onScroll(e1,e2,distanceX,distanceY);
					}else { 
						imageView.postTranslate(-distanceX, -distanceY);
					}
				}
	        }
        }else { 
        	super.onScroll(e1,e2,distanceX,distanceY);
        }
        return false;
    } 
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
      // Ignores velocity and moves exactly one item by sending a left or right D-pad key: a swipe
      // to the right gives the previous item, any other swipe the next.
      if (e2.getX() > e1.getX()) { 
        super.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);     
      } else {
        super.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
      }
      return false;
    }
    
    private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	View view = BroGallery.this.getSelectedView();
        	if(view instanceof BroImageView) {
	        	imageView = (BroImageView) view;
	        	// A double tap on an image zoomed past getScaleRate returns it to that rate;
	        	// otherwise it zooms to 1. Both zooms centre on the screen middle over 200.
	        	if(imageView.getScale()>imageView.getScaleRate())
	        		imageView.zoomTo(imageView.getScaleRate(),BrowseAlbumActivity.screenWidth/2,BrowseAlbumActivity.screenHeight/2,200f);
	        	else 
	        		imageView.zoomTo(1f,BrowseAlbumActivity.screenWidth/2,BrowseAlbumActivity.screenHeight/2,200f);
        	}
            return true;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feeds the double-tap detector before the gallery handles the event.
        gestureScanner.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            View view = BroGallery.this.getSelectedView();
            if(view instanceof BroImageView) {
	        	imageView = (BroImageView) view;
	        	float width=imageView.getScale()*imageView.getImageWidth();
		        float height=imageView.getScale()*imageView.getImageHeight();
		        // The empty statement means an image that fits the screen needs no vertical
		        // correction.
		        if((int)width<=BrowseAlbumActivity.screenWidth && (int)height<=BrowseAlbumActivity.screenHeight);
		        else {
					float[] v=new float[9];
					Matrix m = imageView.getImageMatrix();
					m.getValues(v);
					float top=v[m.MTRANS_Y];
					float bottom=top+height;
					// A gap above the image shifts it up by top, and a gap below shifts it down by
					// screenHeight minus bottom. For example, top 100 animates a shift of -100
					// over 200.
					if (top > 0) 
						imageView.postTranslateDur(-top, 200f);
					if (bottom < BrowseAlbumActivity.screenHeight) 
						imageView.postTranslateDur(BrowseAlbumActivity.screenHeight-bottom, 200f);
				}
            }
            break;
        }
        return super.onTouchEvent(event);
    }
}
