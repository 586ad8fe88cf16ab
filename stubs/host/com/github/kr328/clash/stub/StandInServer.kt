/*
 * Stand-in for the account/shop server: NOT the real one. A small in-process server for the tests
 * and the launcher, with real state in memory seeded from standin-seed.json beside this file
 * (read from the project folder). Answers in the panel's shapes: {"data": ...}; errors
 * {"message": ...} with 400 (bad input), 500 (refused), 401 (missing or unknown auth_data token).
 *
 * http://localhost:18780   the API under /cdn/aliyun (every path Updater and the shop call),
 *                          /cdn/aliyun/versions.json (update config, ai_route sealed with the app's
 *                          key), /download/<name>.apk (some bytes), /api/v1/client/subscribe?token=
 *                          (YAML; 403 for an unknown token or no active plan), /pay/<method>/<no>
 *                          (a payment page that pays nothing).
 * https://localhost:18781  the AI page at any path ending in "/" (the config's is /ai/); "?a=0" is
 *                          the probe: 302 to the same path with an ai_reauth cookie. The certificate
 *                          is made at start; start() makes this JVM trust it.
 *
 * Billing: an order is paid only by admin("pay:..."), or at checkout when coupon and balance leave 0
 * (answer {"type":-1,"data":""}). Checkout answers flat {"type":1,"data":<absolute link>} for the
 * card method and nested {"data":{"type":1,"data":<relative link>}} for USDT. A new order fails while
 * one is pending or processing. An order that changes a still-active plan to another credits what
 * the latest completed order paid (surplus_amount, at most the order's price) before the balance.
 * Paying grants the plan for its period (renewal extends the expiry, a new plan resets traffic;
 * reset_price only resets traffic). Plans expire; nothing else grants one.
 *
 * Admin commands (admin(command) returns the answer):
 *   code:<email>          last e-mail code sent to <email>, "" if none (used up by register/forget);
 *                         code:<email>=<code> makes the code already sent read <code> (for a launcher
 *                         run, which cannot type what it read)
 *   pay:<trade_no>        pay a pending/processing order; pay:latest:<email> the user's newest one
 *   orders:<email>        the user's orders (JSON);  user:<email> the user's state (JSON)
 *   expire:<email>        the user's plan expires now
 *   config:<key>=<value>  latest, minimum, remind, changelog, show_shop, ai_route (https URL, sealed
 *                         here; empty for none); config:down / config:up: config answers 404 / again
 *   reset                 back to the seed
 *
 * Seeded users (password): alice@example.com (alice1234) Standard, 20 days, orders completed and
 * cancelled; bob@example.com (bob12345) no plan, no orders; carol@example.com (carol1234) Starter,
 * 5 days, traffic used up, balance 15.00, commission 12.00, one pending order; dave@example.com
 * (dave12345) plan expired 3 days ago, one processing order. Plans: 1 Starter (reset_price),
 * 2 Standard (no half-year), 3 Legacy (hidden), 11-13 premium (13 hidden; premium only with
 * with_premium=1). Coupons: SAVE5 (-5.00), HALF50 (50%, plans 1-2), OLD2020 (expired), Clash2026
 * (20%), 2026CLASHJP (30%). Payment methods: 1 Card, 2 USDT.
 */
package com.github.kr328.clash.stub

import com.github.kr328.clash.util.ShopAiRoute
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class StandInServer private constructor() {
    private class Fail(val status: Int, message: String) : Exception(message)
    private class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private val seed = JSONObject(seedFile().readText())
    private val plans = list(seed.getJSONArray("plans"))
    private val methods = list(seed.getJSONArray("payment_methods"))
    private val nodes = list(seed.getJSONArray("nodes"))
    private val coupons = list(seed.getJSONArray("coupons"))
        .onEach { c -> if (c.has("ended_in_days")) c.put("ended_at", days(c.getInt("ended_in_days"))) }
    private val users = ArrayList<JSONObject>()
    private val orders = ArrayList<JSONObject>()
    private val sessions = HashMap<String, Int>() // auth_data -> user id
    private val codes = HashMap<String, String>() // e-mail -> last code sent
    private var config = JSONObject()
    private var sealedRoute = ""
    private var configDown = false
    private var orderSeq = 0

    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
    private lateinit var http: HttpServer
    private lateinit var https: HttpsServer

    init {
        reset()
    }

    private fun open(): StandInServer {
        val loopback = InetAddress.getLoopbackAddress()
        http = HttpServer.create(InetSocketAddress(loopback, PORT), 0).apply {
            createContext("/") { send(it) { ex -> params(ex).let { p -> synchronized(this@StandInServer) { route(ex, p) } } } }
            executor = pool
            start()
        }
        val tls = tls()
        https = HttpsServer.create(InetSocketAddress(loopback, TLS_PORT), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { send(it, ::aiPage) }
            executor = pool
            start()
        }
        // As the device trusts an installed CA.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        return this
    }

    fun stop() {
        http.stop(0)
        https.stop(0)
        pool.shutdownNow()
    }

    /** Stand-in-only calls a run makes (the billing side, mail box): command, answer. */
    @Synchronized
    fun admin(command: String): String {
        val arg = command.substringAfter(':', "")
        return try { adminCall(command, arg) } catch (e: IllegalArgumentException) { "error: " + e.message }
    }

    private fun adminCall(command: String, arg: String): String {
        return when (command.substringBefore(':')) {
            "code" -> if ('=' !in arg) codes[arg] ?: "" else {
                val email = arg.substringBefore('=')
                if (email !in codes) "no code sent to $email" else { codes[email] = arg.substringAfter('='); "code set" }
            }
            "pay" -> {
                val o = if (arg.startsWith("latest:")) ordersOf(userBy(arg.removePrefix("latest:"))).firstOrNull { it.getInt("status") in 0..1 }
                    else orders.firstOrNull { it.getString("trade_no") == arg }
                if (o == null || o.getInt("status") !in 0..1) "no unpaid order" else { pay(o); "paid " + o.getString("trade_no") }
            }
            "orders" -> JSONArray(ordersOf(userBy(arg))).toString()
            "user" -> userBy(arg).toString()
            "expire" -> userBy(arg).put("expired_at", now() - 1).toString()
            "config" -> when (arg) {
                "down", "up" -> { configDown = arg == "down"; "config $arg" }
                else -> {
                    val key = arg.substringBefore('=')
                    val value = arg.substringAfter('=', "")
                    config.put(key, value.toBooleanStrictOrNull() ?: value)
                    if (key == "ai_route") sealedRoute = if (value.isBlank()) "" else seal(value)
                    config.toString()
                }
            }
            "reset" -> { reset(); "reset" }
            else -> "unknown command: $command"
        }
    }

    @Synchronized
    private fun reset() {
        users.clear(); orders.clear(); sessions.clear(); codes.clear()
        configDown = false
        config = JSONObject(seed.getJSONObject("config").toString())
        sealedRoute = seal(config.getString("ai_route"))
        for (s in list(JSONArray(seed.getJSONArray("users").toString()))) {
            val u = newUser(s.getInt("id"), s.getString("email"), s.getString("password"))
            for (k in listOf("token", "u", "d", "balance", "commission_balance")) if (s.has(k)) u.put(k, s.get(k))
            if (s.has("plan_id")) {
                u.put("plan_id", s.getInt("plan_id")).put("expired_at", days(s.getInt("expired_in_days")))
                    .put("transfer_enable", plan(s.getInt("plan_id"))!!.getLong("transfer_enable") shl 30)
            }
            users += u
            for (o in list(s.optJSONArray("orders") ?: JSONArray())) {
                val created = days(-o.getInt("created_days_ago"))
                newOrder(u, plan(o.getInt("plan_id"))!!, o.getString("period"), o.getInt("total_amount"), 0, 0, 0, null, created)
                    .put("status", o.getInt("status")).put("paid_at", if (o.getInt("status") == 3) created else JSONObject.NULL)
            }
        }
    }

    // ── HTTP ──

    private fun send(ex: HttpExchange, build: (HttpExchange) -> Reply) {
        val r = try {
            build(ex)
        } catch (e: Fail) {
            Reply(e.status, JSON, JSONObject().put("message", e.message).toString().toByteArray())
        } catch (e: Exception) {
            Reply(500, JSON, JSONObject().put("message", e.toString()).toString().toByteArray())
        }
        r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        ex.responseBody.use { it.write(r.body) }
    }

    private fun params(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val p = if (text.isBlank()) JSONObject() else JSONObject(text)
        ex.requestURI.rawQuery?.split('&')?.forEach {
            p.put(URLDecoder.decode(it.substringBefore('='), "UTF-8"), URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
        }
        return p
    }

    private fun route(ex: HttpExchange, p: JSONObject): Reply {
        val path = ex.requestURI.path
        return when {
            path == "$API/versions.json" -> if (configDown) throw Fail(404, "Not Found") else Reply(200, JSON, versions())
            path.startsWith("/download/") -> Reply(200, "application/vnd.android.package-archive", APK)
            path == "/api/v1/client/subscribe" -> subscription(p.optString("token"))
            path.startsWith("/pay/") -> Reply(200, HTML, ("<html><body><h1>Stand-in payment page</h1><p>Order " +
                path.substringAfterLast('/') + ": nothing is paid here.</p></body></html>").toByteArray())
            !path.startsWith("$API/") -> throw Fail(404, "Not Found")
            else -> api(path.removePrefix(API), p, ex.requestHeaders.getFirst("Authorization"))
        }
    }

    private fun api(path: String, p: JSONObject, auth: String?): Reply = when (path) {
        "/passport/auth/login" -> {
            val u = users.firstOrNull { it.getString("email") == p.optString("email").trim() && it.getString("password") == p.optString("password") }
                ?: throw Fail(500, "These credentials do not match our records")
            data(session(u))
        }
        "/passport/auth/register" -> {
            val email = email(p)
            val password = password(p, "password")
            if (users.any { it.getString("email") == email }) throw Fail(400, "The email has already been taken.")
            useCode(email, p)
            data(session(newUser(users.maxOf { it.getInt("id") } + 1, email, password).also { users += it }))
        }
        "/passport/auth/forget" -> {
            val email = email(p)
            val password = password(p, "password")
            useCode(email, p)
            val u = users.firstOrNull { it.getString("email") == email } ?: throw Fail(500, "This email does not exist in the system")
            u.put("password", password)
            sessions.values.removeAll { it == u.getInt("id") }
            data(true)
        }
        "/passport/comm/sendEmailVerify" -> {
            codes[email(p)] = "%06d".format(SecureRandom().nextInt(1_000_000))
            data(true)
        }
        "/guest/plan/fetch" -> data(JSONArray(plans.filter { it.optInt("show") == 1 && !premium(it) }))
        else -> user(path, p, auth?.let { sessions[it] }?.let { id -> users.first { it.getInt("id") == id } }
            ?: throw Fail(401, "You are not logged in or your session has expired"))
    }

    private fun user(path: String, p: JSONObject, u: JSONObject): Reply = when (path) {
        "/user/info" -> data(pick(u, "email", "transfer_enable", "expired_at", "balance", "commission_balance", "plan_id", "uuid", "created_at").put("banned", 0))
        "/user/getSubscribe" -> data(pick(u, "plan_id", "token", "expired_at", "u", "d", "transfer_enable", "email", "uuid")
            .put("plan", if (u.isNull("plan_id")) JSONObject.NULL else plan(u.getInt("plan_id")))
            .put("subscribe_url", "$BASE/api/v1/client/subscribe?token=" + u.getString("token")).put("reset_day", JSONObject.NULL))
        "/user/plan/fetch" -> data(JSONArray(plans.filter { if (premium(it)) p.optString("with_premium") == "1" else it.optInt("show") == 1 }))
        "/user/server/fetch" -> data(JSONArray(if (active(u)) nodes else emptyList()))
        "/user/order/save" -> data(save(u, p))
        "/user/order/getPaymentMethod" -> data(JSONArray(methods))
        "/user/order/detail" -> data(withPlan(order(u, p)))
        "/user/order/checkout" -> checkout(u, p)
        "/user/order/fetch" -> data(JSONArray(ordersOf(u).map(::withPlan)))
        "/user/order/cancel" -> {
            val o = order(u, p)
            if (o.getInt("status") != 0) throw Fail(500, "You can only cancel pending orders")
            o.put("status", 2).put("updated_at", now())
            u.put("balance", u.getInt("balance") + o.getInt("balance_amount"))
            data(true)
        }
        "/user/order/check" -> data(order(u, p).getInt("status"))
        "/user/coupon/check" -> data(coupon(p.optString("code"), p.optInt("plan_id")))
        "/user/changePassword" -> {
            if (u.getString("password") != p.optString("old_password")) throw Fail(500, "The old password is wrong")
            u.put("password", password(p, "new_password"))
            sessions.values.removeAll { it == u.getInt("id") }
            data(true)
        }
        else -> throw Fail(404, "Not Found")
    }

    // ── Shop rules ──

    private fun save(u: JSONObject, p: JSONObject): String {
        val plan = plan(p.optInt("plan_id")) ?: throw Fail(500, "Subscription plan does not exist")
        val period = p.optString("period")
        if (ordersOf(u).any { it.getInt("status") in 0..1 }) throw Fail(500, "You have an unpaid or pending order, please try again later or cancel it")
        val same = active(u) && u.getInt("plan_id") == plan.getInt("id")
        if (plan.optInt("show") != 1 && !premium(plan) && !same) throw Fail(500, "This subscription has been sold out, please choose another subscription")
        if (period == "reset_price" && !same) throw Fail(500, "Subscription has expired or no active subscription, unable to purchase Data Reset Package")
        if (period != "reset_price" && period !in MONTHS || plan.isNull(period)) throw Fail(500, "This payment period cannot be purchased, please choose another period")
        val price = plan.getInt(period)
        val coupon = p.optString("coupon_code").takeIf { it.isNotBlank() && !p.isNull("coupon_code") }?.let { coupon(it, plan.getInt("id")) }
        val value = coupon?.getInt("value") ?: 0
        val discount = (if (coupon?.getInt("type") == 1) value else price * value / 100).coerceAtMost(price)
        // Changing a still-active plan credits what the latest completed order paid.
        val paid = ordersOf(u).firstOrNull { it.getInt("status") == 3 }?.let { it.getInt("total_amount") + it.getInt("balance_amount") }
        val surplus = if (active(u) && !same) minOf(paid ?: 0, price - discount) else 0
        val balance = minOf(u.getInt("balance"), price - discount - surplus)
        u.put("balance", u.getInt("balance") - balance)
        return newOrder(u, plan, period, price - discount - surplus - balance, discount, surplus, balance, coupon, now()).getString("trade_no")
    }

    private fun checkout(u: JSONObject, p: JSONObject): Reply {
        val o = order(u, p).takeIf { it.getInt("status") == 0 } ?: throw Fail(500, "Order does not exist or has been paid")
        if (o.getInt("total_amount") <= 0) {
            pay(o)
            return Reply(200, JSON, JSONObject().put("type", -1).put("data", "").toString().toByteArray())
        }
        val m = methods.firstOrNull { it.getInt("id") == p.optInt("method") } ?: throw Fail(500, "Payment method is not available")
        o.put("payment_id", m.getInt("id"))
        val link = "/pay/" + m.getString("payment") + "/" + o.getString("trade_no")
        val answer = JSONObject().put("type", 1)
        return if (m.getString("payment") == "usdt") data(answer.put("data", link))
            else Reply(200, JSON, answer.put("data", BASE + link).toString().toByteArray())
    }

    /** Marks the order paid and grants what it bought. */
    private fun pay(o: JSONObject) {
        val u = users.first { it.getInt("id") == o.getInt("user_id") }
        val plan = plan(o.getInt("plan_id"))!!
        val period = o.getString("period")
        o.put("status", 3).put("paid_at", now()).put("updated_at", now())
        if (period == "reset_price") {
            u.put("u", 0).put("d", 0)
            return
        }
        val renew = active(u) && u.getInt("plan_id") == plan.getInt("id")
        if (!renew) u.put("u", 0).put("d", 0)
        val expiry = Calendar.getInstance().apply {
            timeInMillis = (if (renew) u.getLong("expired_at") else now()) * 1000
            add(Calendar.MONTH, MONTHS.getValue(period))
        }
        u.put("plan_id", plan.getInt("id")).put("transfer_enable", plan.getLong("transfer_enable") shl 30)
            .put("expired_at", expiry.timeInMillis / 1000)
    }

    private fun coupon(code: String, planId: Int): JSONObject {
        val c = coupons.firstOrNull { it.getString("code") == code } ?: throw Fail(500, "This coupon is invalid")
        if (c.optLong("ended_at", Long.MAX_VALUE) < now()) throw Fail(500, "This coupon has expired")
        val limit = c.optJSONArray("limit_plan_ids")
        if (limit != null && (0 until limit.length()).none { limit.getInt(it) == planId }) throw Fail(500, "This coupon can not be used for this plan")
        return c
    }

    private fun subscription(token: String): Reply {
        val u = users.firstOrNull { token.isNotEmpty() && it.getString("token") == token }
        if (u == null || !active(u)) return Reply(403, "text/plain", "No active subscription".toByteArray())
        val names = nodes.map { "\"" + it.getString("name") + "\"" }
        val yaml = StringBuilder("# Stand-in subscription for ${u.getString("email")}\nproxies:\n")
        names.forEachIndexed { i, n -> yaml.append("  - {name: $n, type: ss, server: 127.0.0.1, port: ${20000 + i}, cipher: aes-128-gcm, password: \"${u.getString("uuid")}\"}\n") }
        yaml.append("proxy-groups:\n  - {name: Proxy, type: select, proxies: [${names.joinToString()}]}\nrules:\n  - MATCH,Proxy\n")
        return Reply(200, "text/yaml; charset=utf-8", yaml.toString().toByteArray(), mapOf(
            "subscription-userinfo" to "upload=${u.getLong("u")}; download=${u.getLong("d")}; total=${u.getLong("transfer_enable")}; expire=${u.getLong("expired_at")}",
            "Content-Disposition" to "attachment; filename=account.yaml",
        ))
    }

    private fun versions(): ByteArray {
        val app = JSONObject(config.toString()).put("ai_route", sealedRoute)
        val download = JSONObject()
        for (arch in listOf("android_arm64", "android_x64", "android_arm")) download.put(arch, "$BASE/download/cmfa-${config.getString("latest")}-$arch.apk")
        app.put("download", download)
        return JSONObject().put("apps", JSONObject().put("clash-for-android", app)).toString().toByteArray()
    }

    private fun aiPage(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        if (!path.endsWith("/")) throw Fail(404, "Not Found")
        if (ex.requestURI.rawQuery == "a=0") {
            return Reply(302, HTML, ByteArray(0), mapOf("Location" to "$path?a=1", "Set-Cookie" to "ai_reauth=${UUID.randomUUID()}; Path=/; Secure; HttpOnly"))
        }
        return Reply(200, HTML, ("<!doctype html><html><head><meta charset=\"utf-8\"><title>AI (stand-in)</title></head>" +
            "<body><h1>AI assistant (stand-in page)</h1><script>window.__aiAppTheme=function(t){document.body.dataset.theme=t}</script></body></html>").toByteArray())
    }

    // ── State helpers ──

    private fun newUser(id: Int, email: String, password: String) = JSONObject().put("id", id).put("email", email)
        .put("password", password).put("token", UUID.randomUUID().toString().replace("-", "")).put("uuid", UUID.randomUUID().toString())
        .put("plan_id", JSONObject.NULL).put("expired_at", JSONObject.NULL).put("transfer_enable", 0L).put("u", 0L).put("d", 0L)
        .put("balance", 0).put("commission_balance", 0).put("created_at", now())

    private fun newOrder(u: JSONObject, plan: JSONObject, period: String, total: Int, discount: Int, surplus: Int, balance: Int, coupon: JSONObject?, created: Long): JSONObject {
        val active = active(u)
        val o = JSONObject().put("id", ++orderSeq).put("user_id", u.getInt("id")).put("plan_id", plan.getInt("id")).put("period", period)
            .put("trade_no", SimpleDateFormat("yyyyMMddHHmmss").format(Date(created * 1000)) + "%04d".format(orderSeq))
            .put("type", when { period == "reset_price" -> 4; active && u.getInt("plan_id") == plan.getInt("id") -> 2; active -> 3; else -> 1 })
            .put("total_amount", total).put("discount_amount", discount).put("balance_amount", balance).put("surplus_amount", surplus)
            .put("refund_amount", 0).put("coupon_id", coupon?.getInt("id") ?: JSONObject.NULL).put("status", 0)
            .put("created_at", created).put("updated_at", created).put("paid_at", JSONObject.NULL)
        orders += o
        return o
    }

    private fun session(u: JSONObject): JSONObject {
        val auth = UUID.randomUUID().toString().replace("-", "")
        sessions[auth] = u.getInt("id")
        return JSONObject().put("token", u.getString("token")).put("is_admin", 0).put("auth_data", auth)
    }

    private fun email(p: JSONObject) = p.optString("email").trim().takeIf { EMAIL.matches(it) }
        ?: throw Fail(400, "The email must be a valid email address.")

    private fun password(p: JSONObject, key: String) = p.optString(key).takeIf { it.length >= 8 }
        ?: throw Fail(400, "The password must be at least 8 characters.")

    private fun useCode(email: String, p: JSONObject) {
        if (codes[email] == null || codes[email] != p.optString("email_code").trim()) throw Fail(500, "Incorrect email verification code")
        codes.remove(email)
    }

    private fun userBy(email: String) = users.firstOrNull { it.getString("email") == email } ?: throw IllegalArgumentException("no user $email")

    private fun ordersOf(u: JSONObject) = orders.filter { it.getInt("user_id") == u.getInt("id") }
        .sortedWith(compareByDescending<JSONObject> { it.getLong("created_at") }.thenByDescending { it.getInt("id") })

    private fun order(u: JSONObject, p: JSONObject) = ordersOf(u).firstOrNull { it.getString("trade_no") == p.optString("trade_no") }
        ?: throw Fail(500, "Order does not exist")

    private fun withPlan(o: JSONObject) = JSONObject(o.toString()).put("plan", plan(o.getInt("plan_id")))

    private fun plan(id: Int) = plans.firstOrNull { it.getInt("id") == id }

    private fun premium(plan: JSONObject) = plan.optInt("is_premium") == 1

    private fun active(u: JSONObject) = !u.isNull("plan_id") && u.optLong("expired_at") > now()

    private fun data(value: Any) = Reply(200, JSON, JSONObject().put("data", value).toString().toByteArray())

    companion object {
        const val PORT = 18780
        const val TLS_PORT = 18781
        const val BASE = "http://localhost:$PORT"
        private const val API = "/cdn/aliyun"
        private const val JSON = "application/json"
        private const val HTML = "text/html; charset=utf-8"
        private const val SEED = "stubs/host/com/github/kr328/clash/stub/standin-seed.json"
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val MONTHS = mapOf("month_price" to 1, "quarter_price" to 3, "half_year_price" to 6, "year_price" to 12,
            "two_year_price" to 24, "three_year_price" to 36)
        private val APK = "PK\u0003\u0004 stand-in update package, not an app\n".repeat(64).toByteArray()

        fun start(): StandInServer = StandInServer().open()

        private fun now() = System.currentTimeMillis() / 1000

        private fun days(n: Int) = now() + n * 86_400L

        private fun list(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

        private fun pick(o: JSONObject, vararg keys: String) = JSONObject().also { r -> keys.forEach { r.put(it, o.opt(it) ?: JSONObject.NULL) } }

        private fun seedFile() = listOfNotNull(System.getProperty("basedir"), System.getProperty("user.dir"))
            .map { File(it, SEED) }.first { it.exists() }

        /** Seals {"url": url} the way ShopAiRoute opens routes: AES-256-GCM, nonce + ciphertext, Base64. */
        private fun seal(url: String): String {
            val key = ByteArray(32) { i -> (ShopAiRoute.A[i].toInt() xor ShopAiRoute.B[i].toInt()).toByte() }
            val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(JSONObject().put("url", url).toString().toByteArray()))
        }

        /** A self-signed certificate for localhost, and a context that serves it and trusts it. */
        private fun tls(): SSLContext {
            val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val name = X500Name("CN=localhost")
            val now = System.currentTimeMillis()
            val holder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 86_400_000L), Date(now + 365 * 86_400_000L), name, kp.public)
                .addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(
                    GeneralName(GeneralName.dNSName, "localhost"), GeneralName(GeneralName.iPAddress, "127.0.0.1"))))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(kp.private))
            val cert = CertificateFactory.getInstance("X.509").generateCertificate(holder.encoded.inputStream()) as X509Certificate
            val pw = "stand-in".toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("server", kp.private, pw, arrayOf(cert)) }
            val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", cert) }
            // The default providers: under Robolectric that is Conscrypt, as on the device.
            return SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pw) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
            }
        }
    }
}
