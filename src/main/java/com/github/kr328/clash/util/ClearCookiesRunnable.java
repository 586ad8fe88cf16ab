/*
 * Runs a job chosen by kind. Kind 0 removes every cookie from the WebView cookie store, flushes
 * the change to storage and swallows any error. Every other kind returns without doing anything.
 */
package com.github.kr328.clash.util;

import android.webkit.CookieManager;

public final class ClearCookiesRunnable implements Runnable {
    public final int kind;

    public ClearCookiesRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    CookieManager cm = CookieManager.getInstance();
                    cm.removeAllCookies(null);
                    cm.flush();
                    return;
                } catch (Throwable unused) {
                    return;
                }
            default:
                return;
        }
    }
}
