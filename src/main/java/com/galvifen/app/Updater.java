/*
 * The object that MainActivity hands to the page as MegaTVUpdate. It holds the Activity and the
 * WebView that it is given.
 */
package com.galvifen.app;

import android.app.Activity;
import android.webkit.WebView;

/** Interface "MegaTVUpdate" da página. */
final class Updater {
    private final Activity act;
    private final WebView web;

    Updater(Activity act, WebView web) {
        this.act = act;
        this.web = web;
    }
}
