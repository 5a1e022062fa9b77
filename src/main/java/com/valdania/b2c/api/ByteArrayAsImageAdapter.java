package com.valdania.b2c.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;

/**
 * Reads image bytes from JSON and shrinks images taller than maxHeight. The bytes come either as
 * a JSON array of numbers (a byte[] as plain Gson writes it) or as a base64 string. The result is
 * still encoded image data, ready for BitmapFactory.decodeByteArray.
 */
public class ByteArrayAsImageAdapter implements JsonDeserializer<byte[]> {

    private static final int JPEG_QUALITY = 90;

    private int maxHeight;

    public ByteArrayAsImageAdapter(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        byte[] data;
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            data = new byte[array.size()];
            for (int i = 0; i < data.length; i++) {
                // Signed (-128..127) and unsigned (0..255) values give the same byte.
                data[i] = (byte) array.get(i).getAsInt();
            }
        } else if (json.isJsonPrimitive()) {
            try {
                data = Base64.decode(json.getAsString(), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                throw new JsonParseException("Image content is not base64", e);
            }
        } else {
            throw new JsonParseException("Unexpected image content: " + json);
        }
        return scaleDown(data);
    }

    /**
     * Images no taller than maxHeight, and data that is no image, are returned as they came.
     * Taller ones are decoded at a reduced sample size, scaled to exactly maxHeight and encoded
     * again, as PNG if they came as PNG and as JPEG otherwise.
     */
    private byte[] scaleDown(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (maxHeight <= 0 || bounds.outHeight <= maxHeight) {
            return data;
        }

        // The largest power of two that keeps the decoded height at least maxHeight, e.g. 4 for
        // a 1000 px image and maxHeight 200.
        int sampleSize = 1;
        while (bounds.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return data;
        }
        if (bitmap.getHeight() > maxHeight) {
            int width = Math.max(1, Math.round(bitmap.getWidth() * (float) maxHeight / bitmap.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, maxHeight, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean png = "image/png".equals(bounds.outMimeType);
        bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
