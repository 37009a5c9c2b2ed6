/*
 * The object that MainActivity hands to the page as MegaTVUpdate. The first commit calls no member
 * of it, from Java or from a page, so it only keeps the Activity and WebView that it is given.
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
