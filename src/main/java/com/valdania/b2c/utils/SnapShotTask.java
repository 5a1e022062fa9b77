/*
 * Background task that writes a venue screenshot and the current tab index into the carousel row
 * matching venue_id in one update. The status bar strip is cut from the top of the bitmap and the
 * rest is PNG-encoded. Unlike SnapShotMainTask, it also stores tab_idx and measures the status bar
 * through its own context.
 */
package com.valdania.b2c.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.valdania.b2c.database.ContentProviderDb;

import java.io.ByteArrayOutputStream;

public class SnapShotTask extends AsyncTask<Void, Void, Void> {
    private Bitmap bitmap;
    private Context ctx;
    private int pos;
    private Long venueId;

    public SnapShotTask(Bitmap b, Long venueId, int pos, Context context) {
        super();
        this.bitmap = b;
        this.ctx = context;
        this.pos = pos;
        this.venueId = venueId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A negative venue id or a recycled bitmap skips the write.
        if (!this.bitmap.isRecycled() && this.venueId >= 0) {
            try {
                int h = getStatusBarHeight();
                Bitmap contentViewBitmap = Bitmap.createBitmap(this.bitmap, 0, h, this.bitmap.getWidth(), this.bitmap.getHeight()-h);
                contentViewBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bArray = bos.toByteArray();
                ContentValues cv = new ContentValues();
                cv.put("image", bArray);
                cv.put("tab_idx", this.pos);
                ctx.getContentResolver().update(ContentProviderDb.CONTENT_URI_CAROUSEL, cv, "venue_id=" + this.venueId, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.bitmap = null; // gc
            // Dropping these references lets the bitmap and the context be collected while the
            // task object still exists; onPostExecute clears ctx again for the skipped branch.
            ctx = null;
            venueId = null;
        }
        return null;
    }

    /**
     * Reads the platform's status_bar_height dimension through ctx and returns 0 when the resource
     * is missing. It needs ctx to still be set, so call it before the task completes.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = ctx.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        ctx = null;
    }
}
