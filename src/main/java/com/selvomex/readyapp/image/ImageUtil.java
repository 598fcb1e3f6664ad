package com.selvomex.readyapp.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import app.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding, rotating, scaling and compressing of meter exchange photos.
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /**
     * FIT scales the whole image into the box keeping its aspect ratio; CROP fills the box and cuts
     * the centre out.
     */
    public enum ScaleType {
        FIT,
        CROP
    }

    public interface ImageLoadListener {
        void onImageLoaded();
    }

    public static Bitmap decodeBitmap(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Decodes the bytes into the view and tells the listener once the view shows them.
     */
    public static void loadImageInto(byte[] bytes, ImageView imageView, ImageLoadListener listener) {
        Bitmap bitmap = decodeBitmap(bytes);
        if (bitmap == null) {
            AppLog.logWarn(TAG, "Image could not be decoded");
            return;
        }
        imageView.setImageBitmap(bitmap);
        if (listener != null) {
            listener.onImageLoaded();
        }
    }

    /**
     * Loads the image behind uri, turned upright by its EXIF orientation unless ignoreOrientation is
     * set. Null when it cannot be read.
     */
    public static Bitmap loadBitmapWithOrientation(ContentResolver resolver, Uri uri, boolean ignoreOrientation) {
        Bitmap bitmap;
        try (InputStream in = resolver.openInputStream(uri)) {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            AppLog.logError(TAG, "Failed to read image " + uri, e);
            return null;
        }
        if (bitmap == null || ignoreOrientation) {
            return bitmap;
        }
        int degrees = 0;
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in != null) {
                int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degrees = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degrees = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degrees = 270;
                }
            }
        } catch (IOException | SecurityException e) {
            AppLog.logWarn(TAG, "No orientation for image " + uri);
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Returns a new bitmap of at most width x height (FIT) or exactly width x height (CROP); the source
     * is left as it is.
     */
    public static Bitmap resizeBitmap(Bitmap source, int width, int height, ScaleType scaleType) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        if (scaleType == ScaleType.CROP) {
            float scale = Math.max((float) width / srcWidth, (float) height / srcHeight);
            int cropWidth = Math.min(srcWidth, Math.round(width / scale));
            int cropHeight = Math.min(srcHeight, Math.round(height / scale));
            Bitmap cropped = Bitmap.createBitmap(source, (srcWidth - cropWidth) / 2, (srcHeight - cropHeight) / 2, cropWidth, cropHeight);
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, width, height, true);
            if (cropped != source && cropped != scaled) {
                cropped.recycle();
            }
            return scaled;
        }
        float scale = Math.min((float) width / srcWidth, (float) height / srcHeight);
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(srcWidth * scale)), Math.max(1, Math.round(srcHeight * scale)), true);
    }

    public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
