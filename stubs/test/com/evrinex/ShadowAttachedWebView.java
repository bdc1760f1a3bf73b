// Completes Robolectric's WebView for the host here: its WebView has no page engine, whose view
// delegate gives the WebView the UI thread's handler, so getHandler() answered null. This gives
// the handler of the thread that the view runs on, as a device does.
package com.evrinex;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowAttachedWebView extends ShadowWebView {
    @Implementation
    protected Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
