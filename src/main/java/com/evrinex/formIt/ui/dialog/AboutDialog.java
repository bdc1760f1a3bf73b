/*
 * Builds a small HTML page from three string resources and shows it in the WebView of the
 * dialog_about layout, inside a dialog with no title bar that is sized to its content.
 */
package com.evrinex.formIt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.evrinex.formIt.R;

/**
 * Shows the app's name, version and build number.
 */
public class AboutDialog extends Dialog {

    public AboutDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = getLayoutInflater().inflate(R.layout.dialog_about, null);
        WebView webView = (WebView) v.findViewById(R.id.aboutdialog_webview);
        // The strings are joined without escaping, so any markup they contain is rendered as HTML.
        String html = "<html><body><h3>" + context.getString(R.string.app_title) + "</h3><p>"
                + context.getString(R.string.app_version_number) + "<br/>"
                + context.getString(R.string.app_build_number) + "</p></body></html>";
        webView.loadData(html, "text/html", "UTF-8");
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(v);
        // Set after setContentView; WRAP_CONTENT lets the window shrink to the page instead of the
        // theme's default width.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
