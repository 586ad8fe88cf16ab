/*
 * Static helpers that each make a single framework call. They build a logo Icon for a tile service
 * and fetch ConnectivityManager or ClipboardManager from an activity. They also obtain a
 * StaticLayout.Builder and set one option on it per helper. The option helpers return nothing and
 * change the builder passed in, so a caller obtains a builder, applies options, then builds it
 * itself. The service getters return Any?, which leaves the cast to the caller.
 */
package com.github.kr328.clash

import android.content.ClipboardManager
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristic
import android.text.TextPaint
import android.text.TextUtils
import com.github.metacubex.clash.alpha.R

object `AiActivityApiModelOutline0` {
    @JvmStatic
    fun `createLogoIcon`(service: TileService): Icon {
        return Icon.createWithResource(service, R.drawable.ic_logo_service)
    }

    @JvmStatic
    fun `applyHyphenationFrequency`(builder: StaticLayout.Builder, frequency: Int) {
        builder.setHyphenationFrequency(frequency)
    }

    @JvmStatic
    fun `obtainStaticLayoutBuilder`(sequence: CharSequence, end: Int, paint: TextPaint, width: Int): StaticLayout.Builder {
        // Layout text always starts at index 0 of the sequence and runs up to end, exclusive.
        return StaticLayout.Builder.obtain(sequence, 0, end, paint, width)
    }

    @JvmStatic
    fun `getConnectivityService`(activity: AiActivity): Any? {
        return activity.getSystemService(ConnectivityManager::class.java)
    }

    @JvmStatic
    fun `getAuthClipboardService`(activity: AuthActivity): Any? {
        return activity.getSystemService(ClipboardManager::class.java)
    }

    @JvmStatic
    fun `getShopClipboardService`(activity: ShopActivity): Any? {
        return activity.getSystemService(ClipboardManager::class.java)
    }

    @JvmStatic
    fun `applyLineSpacing`(builder: StaticLayout.Builder, spacing: Float) {
        // Only the multiplier is set and the extra spacing stays 0, so a value of 1.5 gives one
        // and a half times the normal line height.
        builder.setLineSpacing(0f, spacing)
    }

    @JvmStatic
    fun `applyMaxLines`(builder: StaticLayout.Builder, maxLines: Int) {
        builder.setMaxLines(maxLines)
    }

    @JvmStatic
    fun `applyAlignment`(builder: StaticLayout.Builder, alignment: Layout.Alignment) {
        builder.setAlignment(alignment)
    }

    @JvmStatic
    fun `applyTextDirection`(builder: StaticLayout.Builder, heuristic: TextDirectionHeuristic) {
        builder.setTextDirection(heuristic)
    }

    @JvmStatic
    fun `applyEllipsize`(builder: StaticLayout.Builder, at: TextUtils.TruncateAt) {
        builder.setEllipsize(at)
    }

    @JvmStatic
    fun `applyIncludePad`(builder: StaticLayout.Builder, includePad: Boolean) {
        builder.setIncludePad(includePad)
    }
}
