/*
 * Draws up to four bitmaps as a 2x2 grid over a background color, each scaled to the same cell
 * size and separated by equal gaps. reset() with sizes lays out the grid and allocates the arrays,
 * so it must run, directly or through the sized constructor, before setBitmap() or draw().
 * setBitmap() fills a slot and raises mCurLen; draw() paints slots 0 to mCurLen and puts a default
 * cover image in any empty one. refresh() asks for a redraw once images arrive.
 */
package com.zalratec.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zalratec.R;
import com.zalratec.ReaderApplication;
import com.utils.log.Log;

public class SplitDrawable extends Drawable
{
    private final int BITMAP_NUM = 4;
    
    private Bitmap[]  mBitmaps      = null;
    private Point[]   mDestPoint    = null;
    
    private int       mDesWidth     = 0;
    private int       mDesHeight    = 0;
    
    private Bitmap mDefaultBitmap   = null;
    
    /**
     * Highest slot index set so far; slots above it are not drawn, while empty slots at or below
     * it get the default image.
     */
    private int mCurLen = 0;
    
    public SplitDrawable()
    {
        
    }
    
    public SplitDrawable(int width, int height,
            int desWidth, int desHeight)
    {
        reset(width, height, desWidth, desHeight);
    }
    
    /**
     * Empties the slots but keeps mCurLen, so the same number of slots is drawn, now with the
     * default image.
     */
    public void reset()
    {
        for(int no=0; no<BITMAP_NUM; no++)
        {
            mBitmaps[no] = null;
        }
    }
    
    public void reset(int width, int height,
            int desWidth, int desHeight)
    {
        mDesWidth  = desWidth;
        mDesHeight = desHeight;
        
        //init bitmaps
        mBitmaps = new Bitmap[BITMAP_NUM];
        
        //dest_point
        mDestPoint = new Point[BITMAP_NUM];
        
        // Three equal gaps per axis: before, between and after the cells. For example, width 300
        // and desWidth 120 give xInterval 20, so the columns start at x 20 and 160.
        float xInterval = (width - desWidth*2)/3.0f;
        float yInterval = (height - desHeight*2)/3.0f;
        
        mDestPoint[0] = new Point(xInterval, yInterval);
        mDestPoint[1] = new Point(xInterval*2 + desWidth, yInterval);
        mDestPoint[2] = new Point(xInterval, yInterval*2 + desHeight);
        mDestPoint[3] = new Point(xInterval*2 + desWidth, yInterval*2 + desHeight);
        
        mCurLen = 0;
    }
    
    public void setBitmap(int index, Bitmap map)
    {
        Log.debug("test", "set map:"+index);
        
        // Indexes outside 0 to 3 are ignored.
        if(0 > index || BITMAP_NUM <= index)
        {
            //不合法的index
        }
        else
        {
            mBitmaps[index] = map;
            
            if(index > mCurLen )
            {
                mCurLen = index;
            }
        }
    }
    
    /** The view whose background this drawable is; a late image is drawn only while it still is. */
    private ImageView mView = null;

    public void attachTo(ImageView view)
    {
        mView = view;
    }

    /**
     * True only while the attached view still uses this drawable as its background.
     */
    public boolean isAttached()
    {
        return mView != null && mView.getBackground() == this;
    }

    public void refresh()
    {
        invalidateSelf();
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        Log.debug("test", "drawbitmap");
        
        canvas.drawColor(ReaderApplication.getGlobalContext().getResources().getColor(R.color.img_bg_color));
        
        for(int no=0; no<BITMAP_NUM && no < mCurLen+1; no++)
        {
            if(null != mBitmaps[no])
            {
                // Each draw scales a fresh copy to the cell size rather than keeping one.
                canvas.drawBitmap(Bitmap.createScaledBitmap(mBitmaps[no], mDesWidth, mDesHeight, false),
                        mDestPoint[no].x, mDestPoint[no].y, null);
            }
            else
            {
                // The default image is fetched once and kept for later draws.
                if(null == mDefaultBitmap)
                {
                    BitmapDrawable drawable = (BitmapDrawable)ReaderApplication.getGlobalContext().getResources().getDrawable(R.drawable.no_cover);
                    mDefaultBitmap = drawable.getBitmap();
                }
                
                if(null != mDefaultBitmap)
                {
                    canvas.drawBitmap(Bitmap.createScaledBitmap(mDefaultBitmap, mDesWidth, mDesHeight, false),
                            mDestPoint[no].x, mDestPoint[no].y, null);
                }
            }            
        }
    }

    @Override
    public void setAlpha(int alpha)
    {            
        
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {        
        
    }

    @Override
    public int getOpacity()
    {        
        return 0;
    }
    
    private class Point
    {
        public Point(float x, float y)
        {
            this.x = x;
            this.y =y;
        }
        
        float x;
        float y;
    }
}
