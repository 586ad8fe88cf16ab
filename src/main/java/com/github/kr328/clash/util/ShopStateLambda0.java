package com.github.kr328.clash.util;

import android.webkit.CookieManager;

public final /* synthetic */ class ShopStateLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;

    private final /* synthetic */ void runSynthetic() {
    }

    public /* synthetic */ ShopStateLambda0(int i) {
        this.$r8$classId = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            // Cookies are wiped and flushed to storage, and errors are swallowed so this task
            // never throws on the thread that runs it.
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
