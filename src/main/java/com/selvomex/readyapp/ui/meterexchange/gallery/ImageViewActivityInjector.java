/*
 * Gives the image viewer activity its image store by setting its package-visible field.
 */
package com.selvomex.readyapp.ui.meterexchange.gallery;

import com.selvomex.readyapp.meterexchange.MeterExchangeView;

public final class ImageViewActivityInjector {

    public static void injectImageStore(ImageViewActivity target, MeterExchangeView imageStore) {
        target.imageStore = imageStore;
    }
}
