/*
 * Displays images enlarged up to twice their pixel size, but capped to a square bound equal to the
 * shorter screen side. init computes that bound and also sets it as the maximum height. Both
 * setImageBitmap variants compute the capped target box and pass it to getScaledBitmap, which
 * keeps the aspect ratio. The three-argument variant also stores the scaled bitmap and uuid in the
 * shared venue image cache under a key built from the entity id; setImageBitmapSuper skips
 * scaling.
 */
package com.valdania.b2c.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valdania.b2c.api.GetImageTask;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.utils.BitmapLruCache;

public class MenuItemImageView extends ImageView {

    private int mScreenWidth;

    public MenuItemImageView(Context context) {
        super(context);
        init();
    }

    public MenuItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuItemImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        setScaleType(ScaleType.CENTER);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        // Taking the shorter display side gives the same bound in portrait and landscape, e.g. 720
        // on a 720x1280 screen.
        mScreenWidth = screenHeight > screenWidth ? screenWidth : screenHeight;
        setMaxHeight(mScreenWidth);
        setAdjustViewBounds(true);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Example with a bound of 720: a 500x100 bitmap doubles to 1000x200, the width is capped
        // to 720, and getScaledBitmap yields 720x144. The bitmap must not be null.
        int resultH = bm.getHeight() * 2;
        resultH = resultH > mScreenWidth ? mScreenWidth : resultH;
        int resultW = bm.getWidth() * 2;
        resultW = resultW > mScreenWidth ? mScreenWidth : resultW;
        Bitmap resultBitmap = getScaledBitmap(bm, resultW, resultH);
        super.setImageBitmap(resultBitmap);
    }

    public void setImageBitmap(Bitmap bm, Long entityId, String uuid) {
        // Any failure is only printed, so the image and cache then stay as they were.
        try {
            int resultH = bm.getHeight() * 2;
            resultH = resultH > mScreenWidth ? mScreenWidth : resultH;
            int resultW = bm.getWidth() * 2;
            resultW = resultW > mScreenWidth ? mScreenWidth : resultW;
            System.gc();
            Bitmap resultBitmap = getScaledBitmap(bm, resultW, resultH);
            super.setImageBitmap(resultBitmap);
            BitmapLruCache.CachedImage cachedImage = new BitmapLruCache.CachedImage();
            cachedImage.uuid = uuid;
            cachedImage.bitmap = resultBitmap;
            VenuesCache.getInstance().getImageCache().putImage(GetImageTask.getStringKey(entityId), cachedImage);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setImageBitmapSuper(Bitmap bmp) {
        super.setImageBitmap(bmp);
    }

    public Bitmap getScaledBitmap(Bitmap realImage, int maxImageWidth, int maxImageheight) {
        // The height ratio is tried first. If it pushes the width past the box, the width ratio is
        // used instead, so the result fits both limits. This can enlarge as well as shrink, e.g.
        // 300x200 into 600x400 gives ratio 2.
        double ratio = (double) maxImageheight / realImage.getHeight();
        if (realImage.getWidth() * ratio > maxImageWidth) {
            ratio = (double) maxImageWidth / realImage.getWidth();
        }
        return Bitmap.createScaledBitmap(realImage, (int) (realImage.getWidth() * ratio), (int) (realImage.getHeight() * ratio), true);
    }
}
