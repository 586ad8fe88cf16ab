/*
 * Handles two jobs: checking the app version against a remote config, and acting as a small JSON
 * HTTP client for the account, order, payment and coupon endpoints. checkUpdate asks
 * DomainResolver to race the domains for the config, points Analytics at the winning host, picks
 * the download link for the device ABI, and grades the installed version; startDownload then hands
 * the chosen APK to the system DownloadManager. The endpoint methods build every URL from API_ROOT
 * and send it through post or get, and readResponse turns non-2xx replies into
 * V2BoardApi.ApiException. checkUpdate and startDownload switch to Dispatchers.IO and catch all
 * exceptions, but the endpoint methods block the calling thread and let errors propagate.
 */
package com.github.kr328.clash.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log

import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * A stateless singleton: host choice lives in DomainResolver and download bookkeeping in the
 * "updater" SharedPreferences.
 */
object Updater {

    // ── API 根地址（动态，通过 DomainResolver 竞速获取） ──

    val API_ROOT: String
        get() {
            // This is evaluated on every read, so once DomainResolver caches a race winner, later
            // requests go to it instead of the fallback base.
            val base = DomainResolver.cached?.base ?: DomainResolver.getFallbackBase()
            return "$base/cdn/aliyun"
        }

    // ── 数据类 ──

    data class AppInfo(
        val latest: String,
        val minimum: String,
        val remind: String,
        val downloadUrl: String,
        val changelog: String,
    )

    /** 检查结果：type (1=forced, 2=reminded, 3=uptodate) + 可选的 info + showShop + aiRoute + configLoaded */
    data class CheckResult(
        val type: Int = 3,
        val info: AppInfo? = null,
        val showShop: Boolean = false,
        val aiRoute: String? = null,
        val configLoaded: Boolean = false,
    )

    /** 下载进度：已下载字节 / 总字节 / 状态 */
    data class DownloadProgress(
        val bytesDownloaded: Long,
        val totalBytes: Long,
        val status: Int,
    )

    // ── 版本比较 ──

    /**
     * 逐段比较语义化版本号。
     *
     * @return < 0 → current < other（需要更新）
     *         = 0 → current == other
     *         > 0 → current > other
     */
    private fun compareVersions(current: String, other: String): Int {
        /**
         * Non-numeric segments count as 0, so "2.x" parses to [2, 0].
         */
        val cur = current.split(".").map { it.toIntOrNull() ?: 0 }
        val oth = other.split(".").map { it.toIntOrNull() ?: 0 }
        /**
         * Missing trailing segments count as 0, so "1.2" equals "1.2.0". "1.10" against "1.9"
         * returns 10 - 9 = 1, and the raw difference is returned, not -1 or 1.
         */
        val maxLen = maxOf(cur.size, oth.size)
        for (i in 0 until maxLen) {
            val diff = cur.getOrElse(i) { 0 } - oth.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }

    // ── 下载地址处理 ──

    /** 将 download_url 中的相对路径解析为完整 URL（优先复用竞速赢家域名，否则使用备用域名） */
    private fun resolveUrl(url: String): String {
        return when {
            url.startsWith("http://") || url.startsWith("https://") -> url
            else -> {
                // An empty lastWinnerHost means no race has produced a winner, so the fallback
                // host is used.
                val host = DomainResolver.lastWinnerHost.takeIf { it.isNotEmpty() }
                    ?: DomainResolver.getFallbackHost()
                "https://$host$url"
            }
        }
    }

    // ── 检查更新 ──

    /**
     * 检查更新：竞速拉取版本配置 → 更新 tracker → 解析版本 → 版本比较 → 返回升级信息。
     * show_shop 与 ai_route 随同一份配置返回给调用方。
     */
    suspend fun checkUpdate(currentVersion: String): CheckResult = withContext(Dispatchers.IO) {
        try {
            // A null result gives the default CheckResult with configLoaded false, which lets
            // callers tell "config never loaded" apart from "up to date".
            val versions = DomainResolver.fetchVersionsRace()
                ?: return@withContext CheckResult() // 所有域名都竞速失败，跳过更新检查

            // 将 tracker 切换到竞速赢家域名
            val winner = DomainResolver.lastWinnerHost
            // The tracker is rebuilt before any parsing, so it moves to the winner even if the
            // config below turns out to be malformed.
            if (winner.isNotEmpty()) {
                Analytics.buildTracker("https://$winner/matomo.php")
                Log.d("Analytics", "Tracker 已更新至竞速赢家：$winner")
            }

            // If "apps" or "clash-for-android" is missing, getJSONObject throws, and the catch
            // below returns the default result.
            val app = versions.data.getJSONObject("apps")
                .getJSONObject("clash-for-android")

            val showShop = app.optBoolean("show_shop", false)

            // Using opt with a safe cast gives null when the key is absent or holds a non-string,
            // where optString would give an empty string.
            val aiRoute: String? = app.opt("ai_route") as? String

            // latest, minimum and remind are required and throw when missing. latest only feeds
            // the log, the APK file name and the download title; it takes no part in the
            // comparison.
            val latest = app.getString("latest")
            val minimum = app.getString("minimum")
            val remind = app.getString("remind")
            val changelog = app.optString("changelog", "")

            // 根据当前 CPU 架构选择对应的下载链接
            val abis = Build.SUPPORTED_ABIS
            // The checks run in preference order, so a device that lists both arm64-v8a and
            // armeabi-v7a gets the arm64 build.
            val arch = when {
                "arm64-v8a" in abis -> "android_arm64"
                "x86_64" in abis -> "android_x64"
                "armeabi-v7a" in abis -> "android_arm"
                else -> "android_arm64" // 保守回退
            }
            // A missing "download" object throws, while a missing entry for this architecture
            // yields "" and is handled just below.
            val downloadUrl = app.getJSONObject("download").optString(arch, "")
            if (downloadUrl.isEmpty()) {
                Log.w("Updater", "No download URL for arch: $arch")
                // The config did load, so the shop and route flags are still returned, but with
                // type 3 and no info, so no update is offered.
                return@withContext CheckResult(showShop = showShop, aiRoute = aiRoute, configLoaded = true)
            }

            val info = AppInfo(latest, minimum, remind, resolveUrl(downloadUrl), changelog)

            // 比较前只保留开头的数字与点部分（如 "2.11.26-m" → "2.11.26"），去掉末尾多余的点
            val cleanVer = Regex("^[\\d.]+").find(currentVersion)?.value?.trimEnd('.') ?: currentVersion
            // minimum is tested first, so a forced update wins over a reminder. With minimum 2.1
            // and remind 2.3, current 2.0 gives 1, 2.2 gives 2 and 2.3 gives 3.
            val type = when {
                compareVersions(cleanVer, minimum) < 0 -> 1 // 强制升级
                compareVersions(cleanVer, remind) < 0  -> 2 // 提醒升级
                else -> 3 // 最新
            }
            Log.d("Updater", "Update check: current=$cleanVer latest=$latest minimum=$minimum → $type")

            // info is dropped when the type is 3, so a non-null info always means an update should
            // be offered.
            CheckResult(
                type = type,
                info = if (type == 3) null else info,
                showShop = showShop,
                aiRoute = aiRoute,
                configLoaded = true,
            )
        } catch (e: Exception) {
            // Any failure, including a JSON error, lands here and returns the default result, so
            // showShop and aiRoute are lost as well.
            Log.e("Updater", "Update check failed", e)
            CheckResult() // 更新检查不阻塞流程
        }
    }

    // ── 下载更新 ──

    /**
     * 发起下载任务：通过系统 DownloadManager 下载更新安装包。
     *
     * @param info 更新信息（含下载 URL 和版本号）
     * @param context Context
     * @return downloadId，失败时返回 -1
     */
    suspend fun startDownload(info: AppInfo, context: Context): Long = withContext(Dispatchers.IO) {
        try {
            val url = info.downloadUrl
            Log.d("Updater", "Downloading update from: $url")

            // The file name depends only on latest, so a repeated download of the same version
            // targets the same path.
            val fileName = "cmfa-update-${info.latest}.apk"
            val file = File(
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                fileName
            )
            // A leftover file from an earlier download of this version is removed so that the
            // enqueued request writes to a free path.
            if (file.exists()) file.delete()

            // Uri.parse does not check the URL, but DownloadManager.Request rejects schemes other
            // than http and https with IllegalArgumentException, which the catch turns into -1.
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle("Clash Meta for Android v${info.latest}")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
                .setMimeType("application/vnd.android.package-archive")

            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // enqueue only queues the job, so this method returns the id long before the download
            // finishes.
            val downloadId = dm.enqueue(request)

            // 记录 downloadId 与对应的版本号
            context.getSharedPreferences("updater", Context.MODE_PRIVATE)
                .edit()
                .putLong("download_id", downloadId)
                .putString("latest_version", info.latest)
                .apply()

            Log.d("Updater", "Download enqueued id=$downloadId file=$fileName")
            downloadId
        } catch (e: Exception) {
            Log.e("Updater", "startDownload failed", e)
            -1L
        }
    }

    // ── HTTP 请求 ──

    fun post(url: String, body: JSONObject, authData: String? = null): JSONObject {
        Log.d("V2BoardApi", "POST $url")
        // Both connect and read timeouts are 10 000 ms; a timeout surfaces as an IOException to
        // the caller.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Client-Skin", "app")
            // The auth value is sent exactly as given, with no scheme prefix added.
            if (authData != null) {
                setRequestProperty("Authorization", authData)
            }
            connectTimeout = 10000
            readTimeout = 10000
            // doOutput must be set before outputStream is requested, or writing the body fails.
            doOutput = true
        }
        // use closes the writer and the request stream before the response is read.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
            it.write(body.toString())
        }
        return readResponse(conn)
    }

    fun get(url: String, authData: String?): JSONObject {
        Log.d("V2BoardApi", "GET $url")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Client-Skin", "app")
            if (authData != null) {
                setRequestProperty("Authorization", authData)
            }
            connectTimeout = 10000
            readTimeout = 10000
        }
        return readResponse(conn)
    }

    fun readResponse(conn: HttpURLConnection): JSONObject {
        // Reading responseCode sends the request and waits for the reply; a network failure throws
        // here and is not caught in this method.
        val code = conn.responseCode
        // errorStream can be null, for example when the body is empty, and the elvis below then
        // substitutes "{}".
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
        Log.d("V2BoardApi", "Response $code")

        // A body that is not a JSON object throws JSONException, even for error codes, so a
        // non-JSON error page reaches the caller as JSONException, not ApiException.
        val json = JSONObject(text)
        if (code !in 200..299) {
            // The server's "message" is preferred; otherwise a 500 reply yields the text "HTTP
            // 500".
            val msg = json.optString("message", "HTTP $code")
            throw V2BoardApi.ApiException(code, msg)
        }
        return json
    }

    // ── 注册 ──

    /**
     * 注册 — V2Board /auth/register。
     * @return AuthResult
     */
    @Throws(V2BoardApi.ApiException::class)
    fun register(email: String, password: String, emailCode: String? = null): V2BoardApi.AuthResult {
        // email_code is sent only when it is non-blank, so null and "   " both omit the field.
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
            if (!emailCode.isNullOrBlank()) {
                put("email_code", emailCode)
            }
        }
        val resp = post("$API_ROOT/passport/auth/register", body)
        // The response must contain data.auth_data. A missing token becomes an empty subscribeUrl
        // rather than an error.
        val data = resp.getJSONObject("data")
        return V2BoardApi.AuthResult(
            authData = data.getString("auth_data"),
            subscribeUrl = data.optString("token", ""),
            email = email,
        )
    }

    // ── 发送邮箱验证码 ──

    /**
     * 发送邮箱验证码 — V2Board /comm/sendEmailVerify。
     */
    @Throws(V2BoardApi.ApiException::class)
    fun sendEmailVerify(email: String) {
        val body = JSONObject().apply {
            put("email", email)
        }
        // The response body is ignored; only a failure, thrown by readResponse, tells the caller
        // anything.
        post("$API_ROOT/passport/comm/sendEmailVerify", body)
    }

    // ── 重置密码 ──

    /**
     * 忘记密码 — 通过邮箱验证码重置密码。
     * V2Board /auth/forget。
     */
    @Throws(V2BoardApi.ApiException::class)
    fun resetPassword(email: String, emailCode: String, password: String) {
        val body = JSONObject().apply {
            put("email", email)
            put("email_code", emailCode)
            put("password", password)
        }
        // As with sendEmailVerify, success is signalled only by the absence of an exception.
        post("$API_ROOT/passport/auth/forget", body)
    }

    // ── 登录 ──

    @Throws(V2BoardApi.ApiException::class)
    fun login(email: String, password: String): V2BoardApi.AuthResult {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
        }
        // The response is parsed the same way as in register: auth_data is required and token is
        // optional.
        val resp = post("$API_ROOT/passport/auth/login", body)
        val data = resp.getJSONObject("data")
        return V2BoardApi.AuthResult(
            authData = data.getString("auth_data"),
            subscribeUrl = data.optString("token", ""),
            email = email,
        )
    }

    // ── 获取用户信息 ──

    @Throws(V2BoardApi.ApiException::class)
    fun getUserInfo(authData: String): V2BoardApi.UserInfo {
        // A failure of the info call propagates, while a getSubscribe failure of any Throwable is
        // swallowed below and its data treated as absent.
        val resp = get("$API_ROOT/user/info", authData)
        val data = resp.getJSONObject("data")

        // 优先使用 getSubscribe 的 u/d、transfer_enable 等数据；失败或缺失时使用 info 接口的数据
        val subData: JSONObject? = try {
            get("$API_ROOT/user/getSubscribe", authData).getJSONObject("data")
        } catch (_: Throwable) {
            null
        }

        // A missing u or d counts as 0, so with no subscribe data the used traffic is 0.
        val trafficUsed = (subData?.optLong("u", 0L) ?: 0L) + (subData?.optLong("d", 0L) ?: 0L)
        // A non-positive subscribe value falls back to the info value. If info also lacks it, -1
        // is passed through unchanged, since transferTotal is not normalized afterwards.
        val transferTotal = subData?.optLong("transfer_enable", -1L)?.let { if (it > 0) it else null }
            ?: data.optLong("transfer_enable", -1L)
        // The same fallback as transferTotal, but the result is normalized at construction, so a
        // value of 0 or less becomes null there.
        val expiredAt = (subData?.optLong("expired_at", -1L) ?: -1L).let { if (it > 0) it else null }
            ?: data.optLong("expired_at", -1L)
        // An explicit JSON null in the subscribe data falls back to info, but a present 0 does
        // not: it becomes null without consulting info.
        val planId = if (subData != null && !subData.isNull("plan_id")) {
            subData.optInt("plan_id", -1).let { if (it > 0) it else null }
        } else if (!data.isNull("plan_id")) {
            data.optInt("plan_id", -1).let { if (it > 0) it else null }
        } else {
            null
        }
        // Unlike plan_id, 0 is kept as a valid reset day; only negative values become null.
        val resetDay = if (subData != null && !subData.isNull("reset_day")) {
            subData.optInt("reset_day", -1).let { if (it >= 0) it else null }
        } else if (!data.isNull("reset_day")) {
            data.optInt("reset_day", -1).let { if (it >= 0) it else null }
        } else {
            null
        }

        // email is required from the info response and throws if missing.
        return V2BoardApi.UserInfo(
            email = data.getString("email"),
            balance = data.optInt("balance", 0),
            trafficUsed = trafficUsed,
            transferTotal = transferTotal,
            expiredAt = expiredAt.let { if (it > 0) it else null },
            planId = planId,
            resetDay = resetDay,
        )
    }

    // ── 获取支付方式 ──

    @Throws(V2BoardApi.ApiException::class)
    fun getPaymentMethods(authData: String): List<V2BoardApi.PaymentMethod> {
        val resp = get("$API_ROOT/user/order/getPaymentMethod", authData)
        // data must be a JSON array, and each element needs both id and name, or the whole call
        // throws.
        val data = resp.getJSONArray("data")
        val list = mutableListOf<V2BoardApi.PaymentMethod>()
        for (i in 0 until data.length()) {
            val m = data.getJSONObject(i)
            list.add(V2BoardApi.PaymentMethod(id = m.getInt("id"), name = m.getString("name")))
        }
        return list
    }

    // ── 订单详情（获取折扣金额） ──

    @Throws(V2BoardApi.ApiException::class)
    fun getOrderDetail(authData: String, tradeNo: String): V2BoardApi.OrderDetail {
        // tradeNo is inserted into the query without URL encoding.
        val resp = get("$API_ROOT/user/order/detail?trade_no=$tradeNo", authData)
        val data = resp.getJSONObject("data")
        // Missing amount fields become 0 rather than failing.
        return V2BoardApi.OrderDetail(
            tradeNo = tradeNo,
            totalAmount = data.optInt("total_amount", 0),
            discountAmount = data.optInt("discount_amount", 0),
            surplusAmount = data.optInt("surplus_amount", 0),
            balanceAmount = data.optInt("balance_amount", 0),
        )
    }

    // ── 结账（支付） ──

    @Throws(V2BoardApi.ApiException::class)
    fun checkout(methodId: Int, authData: String, tradeNo: String): V2BoardApi.CheckoutResult {
        val body = JSONObject().apply {
            put("trade_no", tradeNo)
            put("method", methodId)
        }
        // HTTP errors propagate from post. Only the parsing of a successful reply has a fallback.
        val resp = post("$API_ROOT/user/order/checkout", body, authData)
        return try {
            // This path expects data to be an object holding an int "type" and a string "data".
            val data = resp.getJSONObject("data")
            V2BoardApi.CheckoutResult(
                type = data.getInt("type"),
                data = data.getString("data"),
            )
        } catch (_: Exception) {
            // When data is not an object, for example a plain string, the result becomes type 1
            // carrying that value; optString turns a non-string value into its text form.
            V2BoardApi.CheckoutResult(type = 1, data = resp.optString("data", ""))
        }
    }

    // ── 获取用户订单列表 ──

    @Throws(V2BoardApi.ApiException::class)
    fun fetchOrders(authData: String): List<V2BoardApi.Order> {
        val resp = get("$API_ROOT/user/order/fetch", authData)
        val data = resp.getJSONArray("data")
        val list = mutableListOf<V2BoardApi.Order>()
        for (i in 0 until data.length()) {
            val o = data.getJSONObject(i)
            // An absent or non-object "plan" leaves planName as "".
            val planInfo = o.optJSONObject("plan")
            list.add(
                V2BoardApi.Order(
                    tradeNo = o.getString("trade_no"),
                    planName = planInfo?.optString("name", "") ?: "",
                    period = o.optString("period", ""),
                    totalAmount = o.optInt("total_amount", 0),
                    status = o.optInt("status", 0),
                    createdAt = o.optLong("created_at", 0),
                    paidAt = o.optLong("paid_at", 0),
                    balanceAmount = o.optInt("balance_amount", 0),
                    surplusAmount = o.optInt("surplus_amount", 0),
                    refundAmount = o.optInt("refund_amount", 0),
                )
            )
        }
        return list
    }

    // ── 取消订单 ──

    @Throws(V2BoardApi.ApiException::class)
    fun cancelOrder(authData: String, tradeNo: String) {
        val body = JSONObject().apply {
            put("trade_no", tradeNo)
        }
        // The response body is ignored; failure is reported only through the exception from post.
        post("$API_ROOT/user/order/cancel", body, authData)
    }

    // ── 优惠券校验 ──

    @Throws(V2BoardApi.ApiException::class)
    fun checkCoupon(planId: Int, authData: String, couponCode: String): V2BoardApi.Coupon {
        val body = JSONObject().apply {
            put("code", couponCode)
            put("plan_id", planId)
        }
        // Server errors propagate as ApiException. In the reply, a missing code falls back to the
        // submitted couponCode, and missing numbers become 0.
        val resp = post("$API_ROOT/user/coupon/check", body, authData)
        val data = resp.getJSONObject("data")
        return V2BoardApi.Coupon(
            id = data.optInt("id", 0),
            type = data.optInt("type", 0),
            value = data.optInt("value", 0),
            code = data.optString("code", couponCode),
            name = data.optString("name", ""),
        )
    }
}
