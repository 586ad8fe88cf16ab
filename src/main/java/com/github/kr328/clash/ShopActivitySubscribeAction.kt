/*
 * Action for the subscription link, chosen by classId: 0 copies it with a toast, and any other id
 * shows it as a QR code. The QR path encodes the link with ZXing, turns the bit matrix into a
 * bitmap and shows it in a dialog. If encoding throws, it shows a load-failed toast instead.
 */
package com.github.kr328.clash

import android.widget.LinearLayout
import com.github.kr328.clash.util.Analytics
import com.github.metacubex.clash.alpha.R

/**
 * 订阅操作: 0 复制订阅链接 / 其他 显示订阅链接二维码.
 */
internal class ShopActivitySubscribeAction(
    private val classId: Int,
    private val activity: ShopActivity,
    private val value: String?,
) : () -> Any? {
    override fun invoke(): Any? =
        when (classId) {
            0 -> {
                // 一键复制订阅
                activity.copyToClipboard("subscribe", value)
                Analytics.event("商城", "复制订阅", null)
                activity.showToast(activity.getString(R.string.shop_url_copied), false)
            }
            else -> {
                kotlin.run {
                    Analytics.event("商城", "订阅二维码", null)
                    // 用 ZXing 在本地生成订阅链接二维码
                    val qr = run {
                        try {
                            // The hints ask for medium error correction, a one-module margin and
                            // UTF-8, so non-ASCII characters in the link encode as UTF-8 bytes.
                            val hints =
                                java.util.EnumMap<
                                    com.google.zxing.EncodeHintType,
                                    Any,
                                >(com.google.zxing.EncodeHintType::class.java).apply {
                                    put(com.google.zxing.EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M)
                                    put(com.google.zxing.EncodeHintType.MARGIN, 1)
                                    put(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8")
                                }
                            // The writer is asked for a 512x512 matrix, and the loop below uses
                            // the width and height it actually returns. Any exception, such as one
                            // for empty content, is caught and gives null.
                            val bit = com.google.zxing.qrcode.QRCodeWriter().encode(value, com.google.zxing.BarcodeFormat.QR_CODE, 512, 512, hints)
                            val w = bit.width
                            val h = bit.height
                            // The buffer is row-major ARGB, so pixel (x, y) is at index y * w + x.
                            // For w = 512, the point (3, 2) is index 1027.
                            val pixels = IntArray(w * h)
                            for (y in 0 until h) {
                                val off = y * w
                                for (x in 0 until w) pixels[off + x] = if (bit.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
                            }
                            // setPixels copies the buffer with stride w, one bitmap row per matrix
                            // row.
                            android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888).apply {
                                setPixels(pixels, 0, w, 0, 0, w, h)
                            }
                        } catch (e: Exception) {
                            null
                        }
                    }
                    if (qr == null) {
                        activity.showToast(activity.getString(R.string.shop_load_failed), true)
                    } else {
                        // The 512-pixel bitmap is shown in a 260dp square, so its on-screen size
                        // follows the screen density.
                        val sizePx = activity.dp(260)
                        val imageView =
                            android.widget.ImageView(activity).apply {
                                setImageBitmap(qr)
                                layoutParams = LinearLayout.LayoutParams(sizePx, sizePx)
                            }
                        val wrap =
                            LinearLayout(activity).apply {
                                gravity = android.view.Gravity.CENTER
                                setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16))
                                addView(imageView)
                            }
                        android.app.AlertDialog
                            .Builder(activity)
                            .setTitle(R.string.shop_account_subscribe_qr_title)
                            .setView(wrap)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                    // Unit makes this branch's value explicit for the Any? result of invoke.
                    Unit
                }
            }
        }
}
