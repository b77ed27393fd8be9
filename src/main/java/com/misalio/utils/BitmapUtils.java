/*
 * Decodes a full-size bitmap from a content URI through the context's content resolver. A missing
 * stream or undecodable data becomes an IOException.
 */
package com.misalio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        // The stream is closed even when decoding fails or throws.
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = stream == null ? null : BitmapFactory.decodeStream(stream);
            if (bitmap == null) {
                throw new IOException("No image at " + uri);
            }
            return bitmap;
        }
    }
}
