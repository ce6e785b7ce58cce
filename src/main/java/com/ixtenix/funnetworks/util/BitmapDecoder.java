package com.ixtenix.funnetworks.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Custom (efficient) Bitmap decoding.
 */
public final class BitmapDecoder {

    /**
     * Used to decode a sampled InputStream (loads only required size of bitmap data).
     * 
     * @param is InputStream to decode
     * @param options BitmapFactory.Options object (provide custom one or pass null)
     * @param reqWidth request width
     * @param reqHeight request height
     * @return decoded bitmap
     */
    public static Bitmap decodeSampledStream(InputStream is, BitmapFactory.Options options, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        try {

            if (options == null) {
                options = createDefaultOptions();
            }

            if (reqWidth > 0 && reqHeight > 0) {
                byte[] readBuf = new byte[4096];

                // Create the default(unsampled) output stream
                ByteArrayOutputStream defImOS = new ByteArrayOutputStream(readBuf.length);

                // Create the sampled output stream
                ByteArrayOutputStream sampledImOS = new ByteArrayOutputStream(readBuf.length);

                // Decode bounds of the bitmap
                options.inJustDecodeBounds = true;

                int read;

                // First read data into both output streams
                while ((read = is.read(readBuf)) > 0) {
                    defImOS.write(readBuf, 0, read);
                    sampledImOS.write(readBuf, 0, read);
                }
                defImOS.flush();
                defImOS.close();

                sampledImOS.flush();
                sampledImOS.close();

                is.close();

                BitmapFactory.decodeStream(new ByteArrayInputStream(defImOS.toByteArray()), null, options);
                is = new ByteArrayInputStream(sampledImOS.toByteArray());

                options.inJustDecodeBounds = false;
                options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            }

            options.inScaled = false;

            bitmap = BitmapFactory.decodeStream(is, null, options);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static Bitmap decodeByteArray(byte[] bytes) {
        Bitmap bitmap = null;

        BitmapFactory.Options options = createDefaultOptions();

        options.inScaled = false;

        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        return bitmap;
    }

    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        return Math.min(width / reqWidth, height / reqHeight);
    }

    public static BitmapFactory.Options createDefaultOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;

        return options;
    }

}
