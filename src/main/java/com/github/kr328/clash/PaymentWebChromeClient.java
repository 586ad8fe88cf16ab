/*
 * Drives the page-load progress bar from WebView progress callbacks.
 */
package com.github.kr328.clash;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public final class PaymentWebChromeClient extends WebChromeClient {
    public final ProgressBar progress;

    public PaymentWebChromeClient(ProgressBar progress) {
        super();
        this.progress = progress;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        this.progress.setProgress(newProgress);
        // Visible only from 1 to 99. A report of 45 shows the bar, while 0 or 100 hides it.
        this.progress.setVisibility(1 <= newProgress && newProgress < 100 ? View.VISIBLE : View.GONE);
    }

}
