/*
 * Background task that stores a screenshot for a venue's carousel entry. It cuts the status bar
 * off the top of the bitmap, encodes the rest as PNG and writes the bytes into the image column of
 * the carousel row whose venue_id matches.
 */
package com.valdania.b2c.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.valdania.b2c.database.ContentProviderDb;

import java.io.ByteArrayOutputStream;

public class SnapShotMainTask extends AsyncTask<Void, Void, Void> {
    private Bitmap bitmap;
    private Context ctx;
    private Long id;

    public SnapShotMainTask(Bitmap b, Long id, Context context) {
        super();
        this.bitmap = b;
        this.ctx = context;
        this.id = id;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A recycled bitmap skips all work and leaves the fields set.
        if (!this.bitmap.isRecycled()) {
            try {
                int h = AndroidUtils.getStatusBarHeight();
                // For example, a 1080x1920 capture with a 63-pixel status bar gives a 1080x1857
                // region starting at y=63. A status bar at least as tall as the bitmap makes
                // createBitmap throw, and the exception is caught below.
                Bitmap contentViewBitmap = Bitmap.createBitmap(this.bitmap, 0, h, this.bitmap.getWidth(), this.bitmap.getHeight()-h);
                contentViewBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bArray = bos.toByteArray();
                ContentValues cv = new ContentValues();
                cv.put("image", bArray);
                ctx.getContentResolver().update(ContentProviderDb.CONTENT_URI_CAROUSEL, cv, "venue_id=" + this.id, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.bitmap = null; // gc
            ctx = null;
            id = null;
        }
        return null;
    }
}
