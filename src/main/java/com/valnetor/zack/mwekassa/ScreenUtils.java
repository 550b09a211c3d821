package com.valnetor.zack.mwekassa;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

    /**
     * True for a screen of size large or more.
     */
    public static boolean isLargeScreen(Context context) {
        // The size sits under SCREENLAYOUT_SIZE_MASK; the other screenLayout bits hold other flags
        // and must be masked off.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise with size, so xlarge also counts as large.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
