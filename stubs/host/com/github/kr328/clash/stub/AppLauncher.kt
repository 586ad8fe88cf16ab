// Launcher stand-in: the device's part of the README's start. Robolectric is the host here; this
// starts the stand-in server, the app's Application and its launcher activity, plays the activity
// manager for the activities the app starts (results go back to the caller, outside intents are
// printed; an outside screen started for a result, such as settings or a picker, stays in front
// until back or pick: answers it), runs the steps a person would take, prints the texts the screen
// shows after each step and writes PNGs of the screen to target/launch/. It does nothing the app
// should do itself.
//
// Steps: -Dlaunch.steps='STEP;STEP;...'
//   click:<text>          tap the shown view with this text (exact, else containing it)
//   id:<view id name>     tap the shown view with this id
//   type:<view id name>=<text>   enter text into that field ("server:<command>": the answer to
//                         that stand-in-only call, e.g. the e-mail code it issued)
//   back                  press back (an outside screen in front closes with RESULT_CANCELED and no
//                         data, else a shown dialog takes it, else the activity on top)
//   wait:<seconds>        let that much time pass
//   server:<command>      a stand-in-only call to the server (StandInServer.admin)
//   shot:<name>           write target/launch/<name>.png
//   downloaded[:<id>]     the device's DownloadManager fetches what the app enqueued and sends its
//                         completion broadcast (downloaded:<id>: only a broadcast with that id)
//   allow-install         the user has granted this app the install-unknown-apps permission
//   profiles              print the profiles the app's profile manager holds (first line of file)
//   page                  the shown WebView finishes loading its page (its client's page-start and
//                         page-finished callbacks); the URL a shown WebView loads and the last
//                         script the app evaluated in it are printed
//   js:<value>            the page's answer to the last script the app evaluated (e.g. js:"ok")
//   bridge:<message>      the page posts <message> to the AiNative interface the app registered,
//                         e.g. bridge:{"type":"pickImages"} (types: appBack, pickImages, pickFiles)
//   pick:<file>[,<file>]  the system's picker in front returns these files to the activity that asked
//   events                print the events the analytics stand-in's tracker kept
// -Dlaunch.server='CMD;CMD' runs stand-in-only calls before the app starts (e.g. its version config).
package com.github.kr328.clash.stub

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.ShopActivity
import com.github.kr328.clash.util.Analytics
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class AppLauncher {
    private class Screen(
        val controller: ActivityController<out Activity>,
        val caller: Screen?,
        val requestCode: Int,
    ) {
        val activity: Activity get() = controller.get()
    }

    // An outside screen in front (settings, a picker): the screen that asked, its request code, the intent.
    private class Outside(val caller: Screen, val requestCode: Int, val intent: Intent)

    private val app: Application = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<Screen>()
    private val out = File("target/launch").apply { mkdirs() }
    private var toasts = 0
    private var lastScreen = ""
    private var lastUrl: String? = null
    private var lastScript: String? = null
    private var outside: Outside? = null

    @Test
    fun launch() {
        val server = StandInServer.start()
        System.getProperty("launch.server").orEmpty().split(';').filter { it.isNotBlank() }
            .forEach { println("server> $it -> ${server.admin(it.trim())}") }
        try {
            open(Intent(app, ShopActivity::class.java), null, -1)
            settle()
            report("start")
            val steps = System.getProperty("launch.steps").orEmpty()
                .split(';').map { it.trim() }.filter { it.isNotEmpty() }
            for (step in steps) {
                if (stack.isEmpty() && step != "profiles") break // "profiles" reads the device after the app closed
                perform(step, server)
                settle()
                report(step)
            }
            shot("screen")
        } finally {
            server.stop()
        }
    }

    private fun perform(step: String, server: StandInServer) {
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (verb) {
            "click" -> tap(findByText(arg) ?: error("no view shows \"$arg\""))
            "id" -> tap(findById(arg) ?: error("no view with id $arg"))
            "type" -> (findById(arg.substringBefore('=')) as? EditText ?: error("no field ${arg.substringBefore('=')}"))
                .setText(arg.substringAfter('=').let { if (it.startsWith("server:")) server.admin(it.removePrefix("server:")) else it })
            "back" -> {
                // The window on top takes the key: an outside screen cancels, a dialog cancels, else the activity goes back.
                val top = roots().lastOrNull()
                when {
                    outside != null -> answerOutside(Activity.RESULT_CANCELED, null)
                    top == null || stack.any { it.activity.window.decorView == top } -> stack.last().activity.onBackPressed()
                    else -> for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) top.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
                }
            }
            "wait" -> {
                var left = (arg.toDouble() * 1000).toLong()
                while (left > 0) {
                    val slice = minOf(left, 500L)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
                    left -= slice
                    manageActivities()
                    Thread.sleep(20)
                }
            }
            "server" -> println("server> $arg -> ${server.admin(arg)}")
            "shot" -> shot(arg)
            "downloaded" -> downloaded(arg.toLongOrNull())
            "allow-install" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            "profiles" -> with((app as MainApplication).profileManager) {
                val all = runBlocking { queryAll() }
                if (all.isEmpty()) println("== profiles: none")
                for (p in all) println("== profile ${p.uuid} \"${p.name}\" ${p.type} imported=${p.imported} active=${p.active} " +
                    "${p.source} file (modified ${fileOf(p.uuid).lastModified()}): ${fileOf(p.uuid).takeIf { it.exists() }?.readLines()?.first() ?: "(none)"}")
            }
            "page" -> webView().let { web ->
                val shadow = shadowOf(web)
                shadow.webViewClient.onPageStarted(web, shadow.lastLoadedUrl, null)
                shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
            }
            "js" -> (shadowOf(webView()).lastEvaluatedJavascriptCallback ?: error("the last script takes no answer")).onReceiveValue(arg)
            "bridge" -> {
                val bridge = shadowOf(webView()).getJavascriptInterface("AiNative") ?: error("no AiNative interface")
                val post = bridge.javaClass.methods.first { it.name == "postMessage" && it.isAnnotationPresent(JavascriptInterface::class.java) }
                Thread { post.invoke(bridge, arg) }.apply { start() }.join() // the WebView calls it off the main thread
            }
            "pick" -> {
                if (outside?.intent?.action != Intent.ACTION_GET_CONTENT) error("no picker is open")
                val uris = arg.split(',').map { Uri.fromFile(File(it.trim()).absoluteFile) }
                val data = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
                answerOutside(Activity.RESULT_OK, data)
            }
            "events" -> Analytics.tracker?.tracked?.toList()?.forEach {
                println("== event ${it.get("e_c")} / ${it.get("e_a")} / ${it.get("e_n")} user=${it.get("uid")}")
            }
            else -> error("unknown step $step")
        }
    }

    private fun shownWebView(): WebView? = shownViews().filterIsInstance<WebView>().firstOrNull()

    private fun webView(): WebView = shownWebView() ?: error("no WebView is shown")

    private fun downloaded(otherId: Long?) {
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        for (id in if (otherId != null) listOf(otherId) else (0L until dm.requestCount)) {
            // With an explicit id nothing is fetched and only the broadcast is sent, unlike the
            // real DownloadManager, which sends completion only for a download it actually ran.
            val request = if (otherId == null) shadowOf(dm.getRequest(id)) else null
            if (request != null) java.net.URL(request.uri.toString()).openStream().use { input ->
                File(request.destination.path!!).apply { parentFile?.mkdirs() }.outputStream().use { input.copyTo(it) }
            }
            println("== download $id complete: ${request?.uri} -> ${request?.destination}")
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
    }

    // Runs the main looper until the app has been quiet for a while (network work ends off it).
    private fun settle() {
        var quiet = 0
        var ticks = 0
        while (quiet < 12 && ticks++ < 200) {
            val looper = shadowOf(Looper.getMainLooper())
            val busy = !looper.isIdle
            looper.idle()
            val changed = manageActivities()
            quiet = if (busy || changed) 0 else quiet + 1
            Thread.sleep(50)
        }
    }

    // The activity manager's part: starts what the app asked for, finishes what finished.
    private fun manageActivities(): Boolean {
        var changed = false
        // Robolectric keeps one list of starts for all activities: the screen on top made them.
        while (true) {
            val screen = stack.lastOrNull() ?: break
            val started = shadowOf(screen.activity).nextStartedActivityForResult ?: break
            shadowOf(app).nextStartedActivity
            open(started.intent, screen, started.requestCode)
            changed = true
        }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            open(started, stack.lastOrNull(), -1)
            changed = true
        }
        for (screen in stack.toList().asReversed()) {
            if (!screen.activity.isFinishing) continue
            stack.remove(screen)
            val shadow = shadowOf(screen.activity)
            val code = shadow.resultCode
            val data = shadow.resultIntent
            // The finished activity is stopped and destroyed before its caller gets the result and
            // resumes; on a device the caller's onActivityResult and onResume come before the
            // finished one's onStop and onDestroy.
            screen.controller.pause().stop().destroy()
            println("== closed ${screen.activity.javaClass.simpleName} (result $code)")
            val caller = screen.caller
            if (caller != null && caller in stack) {
                if (screen.requestCode >= 0) deliver(caller, screen.requestCode, code, data)
                if (caller == stack.last()) caller.controller.resume()
            }
            changed = true
        }
        return changed
    }

    // The outside screen in front closes: its caller gets the result and comes back to the front.
    private fun answerOutside(code: Int, data: Intent?) {
        val shown = outside ?: return
        outside = null
        println("== closed outside screen ${shown.intent.action} (result $code)")
        deliver(shown.caller, shown.requestCode, code, data)
        shown.caller.controller.resume()
    }

    private fun deliver(screen: Screen, requestCode: Int, code: Int, data: Intent?) {
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }
            .invoke(screen.activity, requestCode, code, data)
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent, caller: Screen?, requestCode: Int) {
        val name = intent.component?.takeIf { it.packageName == app.packageName }?.className
        val cls = name?.let { runCatching { Class.forName(it) }.getOrNull() }
        if (cls == null || !Activity::class.java.isAssignableFrom(cls)) {
            println("== outside intent: action=${intent.action} data=${intent.data} type=${intent.type} component=${intent.component}")
            // An outside intent started without a request code leaves the caller resumed, while on
            // a device the other app's screen would come to the front and pause it.
            if (caller != null && requestCode >= 0) {
                caller.controller.pause()
                outside = Outside(caller, requestCode, intent)
            }
            return
        }
        // The covered activity is only paused, never stopped, unlike Android, which stops an
        // activity once a full-screen one covers it.
        stack.lastOrNull()?.controller?.pause()
        val controller = Robolectric.buildActivity(cls as Class<out Activity>, intent).setup()
        stack += Screen(controller, caller, requestCode)
        println("== opened ${cls.simpleName}")
    }

    private fun roots(): List<View> {
        if (outside != null) return emptyList() // the app's windows are behind the outside screen
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        return views.filterIsInstance<View>().filter { it.isShown }
    }

    private fun allViews(view: View): Sequence<View> = sequence {
        if (!view.isShown) return@sequence
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(allViews(view.getChildAt(i)))
    }

    private fun shownViews(): List<View> = roots().asReversed().flatMap { allViews(it).toList() }

    private fun findByText(text: String): View? {
        val views = shownViews().filterIsInstance<TextView>()
        return views.firstOrNull { it.text?.toString()?.trim() == text }
            ?: views.firstOrNull { it.text?.toString()?.contains(text) == true }
    }

    private fun findById(name: String): View? {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return shownViews().firstOrNull { it.id == id && id != 0 }
    }

    private fun tap(view: View) {
        var target: View? = view
        while (target != null && !target.isClickable) {
            val parent = target.parent
            // A row of a list (e.g. a dialog's items) is tapped through its list, as a touch would.
            if (parent is android.widget.AdapterView<*>) {
                val pos = parent.getPositionForView(target)
                parent.performItemClick(target, pos, parent.getItemIdAtPosition(pos))
                return
            }
            target = parent as? View
        }
        (target ?: view).performClick()
    }

    private fun report(step: String) {
        println("---- after: $step")
        val sb = StringBuilder()
        outside?.let { sb.append("== window: outside screen action=${it.intent.action} data=${it.intent.data}\n") }
        for (root in roots()) {
            val owner = stack.lastOrNull { it.activity.window.decorView == root }?.activity?.javaClass?.simpleName ?: "dialog"
            sb.append("== window: $owner\n")
            for (v in allViews(root)) {
                if (v !is TextView) continue
                val idName = if (v.id != View.NO_ID && v.id ushr 24 != 0) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
                val text = v.text?.toString()?.trim().orEmpty()
                when {
                    v is EditText -> sb.append("  [${idName ?: "field"}: ${text.ifEmpty { "(" + (v.hint ?: "") + ")" }}]\n")
                    text.isNotEmpty() -> sb.append("  ${text.replace('\n', ' ')}\n")
                }
            }
        }
        shownWebView()?.let { shadowOf(it) }?.run {
            if (lastLoadedUrl != lastUrl) println("== webview loaded: $lastLoadedUrl")
            if (lastEvaluatedJavascript != lastScript) println("== webview script: ${lastEvaluatedJavascript?.take(100)}")
            lastUrl = lastLoadedUrl
            lastScript = lastEvaluatedJavascript
        }
        val screen = sb.toString()
        print(if (screen == lastScreen) "  (screen unchanged)\n" else screen)
        lastScreen = screen
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount()
            println("== toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    private fun shot(name: String) {
        // Activity windows first, then the dialogs over them (a dialog shown in onCreate is added first).
        val decors = stack.map { it.activity.window.decorView }
        val windows = roots().sortedBy { if (it in decors) 0 else 1 }
        val base = windows.firstOrNull() ?: return
        val metrics = app.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (root in windows) {
            if (root.width == 0 || root.height == 0) {
                root.measure(
                    View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST),
                )
                root.layout(0, 0, root.measuredWidth, root.measuredHeight)
            }
            canvas.save()
            if (root != base) {
                canvas.drawColor(0x66000000)
                canvas.translate((metrics.widthPixels - root.width) / 2f, (metrics.heightPixels - root.height) / 2f)
            }
            root.draw(canvas)
            canvas.restore()
        }
        val file = File(out, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${file.path}")
    }
}
