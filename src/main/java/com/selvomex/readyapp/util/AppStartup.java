/*
 * Startup hook that takes an Android Context; init has an empty body, so calling it has no effect.
 */
package com.selvomex.readyapp.util;

import android.content.Context;

public class AppStartup {
    public static void init(Context context){
    }
}
