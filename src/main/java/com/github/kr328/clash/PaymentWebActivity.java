/*
 * Shows the page named by the url extra in a WebView under a hand-built toolbar with a close
 * button, a title and a horizontal progress bar. onCreate picks a light or dark theme from the
 * night-mode bits before calling super, then builds all views in code. A missing or blank url, or
 * a WebView that cannot be created, finishes the activity at once. The back key steps through web
 * history before leaving, while the close button always leaves. onDestroy destroys the WebView.
 */
package com.github.kr328.clash;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.github.kr328.clash.common.compat.UIKt;
import com.github.metacubex.clash.alpha.R;

import kotlin.text.StringsKt;

public final class PaymentWebActivity extends AppCompatActivity {
    /**
     * Stays null when onCreate finishes early, which is why onBackPressed and onDestroy check it.
     */
    public WebView webView;

    @Override
    public final void onBackPressed() {
        WebView view = this.webView;
        if (view != null && view.canGoBack()) {
            view.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        boolean isDark = false;
        // Masks uiMode down to its night bits; UI_MODE_NIGHT_YES means night mode is on.
        int nightMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            isDark = true;
        }
        Resources.Theme theme = this.getTheme();
        int themeRes = R.style.AppThemeLight;
        if(isDark) {
            themeRes = R.style.AppThemeDark;
        }
        // Applied before super.onCreate so the chosen style is in force when the window is set up.
        // Passing force as true lets it override attributes the base theme already set.
        theme.applyStyle(themeRes, true);
        super.onCreate(savedInstanceState);
        UIKt.setSystemBarsTranslucentCompat(this.getWindow());
        String url = this.getIntent().getStringExtra("url");
        // isBlank treats whitespace-only text as blank, so an extra of a few spaces also finishes
        // the activity.
        if (url != null && !StringsKt.isBlank(url)) {
            try {
                // Creating a WebView can throw when no WebView implementation is available, which
                // this catch turns into a toast and finish.
                this.webView = new WebView(this);
            } catch (Throwable e) {
                Toast.makeText(this, this.getString(R.string.usdt_unavailable), Toast.LENGTH_LONG).show();
                this.finish();
                return;
            }

            float density = this.getResources().getDisplayMetrics().density;
            int backgroundColor = Color.WHITE;
            if (isDark) {
                backgroundColor = 0xFF121212;
            }
            int iconColor = 0xFF1E293B;
            int textColor = iconColor;
            if (isDark) {
                textColor = Color.WHITE;
            }
            LinearLayout vBox = new LinearLayout(this);
            vBox.setOrientation(LinearLayout.VERTICAL);
            vBox.setBackgroundColor(backgroundColor);
            LinearLayout bar = new LinearLayout(this);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            // Dp values become pixels by truncation. At density 2.75, 8 dp gives 22 px, and the 14
            // dp close padding gives 38 px from 38.5.
            int verticalPadding = (int) (8 * density);
            int startPadding = (int) (4 * density);
            int endPadding = (int) (12 * density);
            bar.setPadding(startPadding, verticalPadding, endPadding, verticalPadding);

            TextView close = new TextView(this);
            close.setText("✕");
            close.setTextSize(20f);
            close.setTextColor(textColor);
            int horizontalPadding = (int) (14 * density);
            close.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            close.setOnClickListener(v -> finish());
            bar.addView(close);
            TextView title = new TextView(this);
            title.setText(this.getString(R.string.usdt_pay_title));
            title.setTextSize(17f);

            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(textColor);

            // Zero width with weight 1 gives the title all the row width left after the close
            // button.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            title.setLayoutParams(titleParams);
            bar.addView(title);

            // The listener rewrites the bar's top padding from the status-bar inset, replacing the
            // 8 dp top padding set above with the inset plus 8 dp.
            ViewCompat.setOnApplyWindowInsetsListener(bar, new PaymentWebActivityInsetsListener(density));

            vBox.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            ProgressBar p = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            p.setMax(100);
            // Hidden until PaymentWebChromeClient reports partial progress.
            p.setVisibility(View.GONE);
            vBox.addView(p, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Zero height with weight 1 lets the WebView fill whatever the bar and the progress
            // bar leave.
            vBox.addView(this.webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            this.setContentView(vBox);

            WebSettings ws = this.webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            // Wide viewport with overview mode lays pages out at their own viewport width and
            // zooms out to fit the screen.
            ws.setUseWideViewPort(true);
            ws.setLoadWithOverviewMode(true);
            ws.setSupportZoom(true);
            ws.setBuiltInZoomControls(true);
            // Pinch zoom stays on while the on-screen zoom buttons are hidden.
            ws.setDisplayZoomControls(false);

            this.webView.setWebChromeClient(new PaymentWebChromeClient(p));

            this.webView.setWebViewClient(new AiActivity.Client(this, 1));

            // The page loads only after both clients are attached, so its first callbacks reach
            // them.
            this.webView.loadUrl(url);
        } else {
            this.finish();
        }
    }

    @Override
    public final void onDestroy() {
        WebView view = this.webView;
        if (view != null) {
            view.destroy();
        }
        this.webView = null;
        super.onDestroy();
    }
}
