/*
 * Supplies Google Maps marker icons by drawing a drawable resource from the held Context into an
 * ARGB_8888 bitmap and wrapping it in a BitmapDescriptor. The base class calls loadIcon only on a
 * cache miss. loadIcon forwards to cachedIcon, which draws the drawable at its intrinsic size and,
 * when greyed is set, desaturates the bitmap through toGrayscale first.
 */
package com.selvomex.readyapp.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class ContextMarkerIconCache extends MarkerIconCache<BitmapDescriptor> {

    private final Context context;

    public ContextMarkerIconCache(Context context) {
        this.context = context;
    }

    private BitmapDescriptor cachedIcon(int resourceId, boolean greyed) {
        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        // If the drawable cannot be resolved, the descriptor is built straight from the resource
        // id, so the greyed flag has no effect on that icon.
        if (drawable == null) {
            return BitmapDescriptorFactory.fromResource(resourceId);
        }

        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);

        if (greyed) {
            bitmap = toGrayscale(bitmap);
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    protected BitmapDescriptor loadIcon(int resourceId, boolean greyed) {
        return cachedIcon(resourceId, greyed);
    }

    private Bitmap toGrayscale(Bitmap bitmap) {
        int width, height;
        height = bitmap.getHeight();
        width = bitmap.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns each pixel into its grey level and leaves alpha as it is, so the
        // transparent parts of the marker stay transparent.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bitmap, 0, 0, paint);
        return bmpGrayscale;
    }
}
