package inc.adom.bridge

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.window.OnBackInvokedDispatcher
import inc.adom.bridge.core.Core
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** One screen per view, drawn again in full whenever anything changes. */
class MainActivity : Activity() {

    private val st get() = Store.get(this)
    private var view = "home"   // home | apps | log
    // Where the home screen was scrolled, so coming back lands where it
    // left off.
    private var shown = "home"
    private var homeAt = 0
    private var keep = 0
    private val ui = Handler(Looper.getMainLooper())
    /**
     * This is volatile because the sign-in thread writes it while draw reads it on the UI thread.
     */
    @Volatile private var signing = ""
    private var last = ""
    private val api = System.getProperty("api.url") ?: "https://api.example"

    /**
     * The mesh changes under us. Every few seconds we ask the core for its
     * peer table in the background and only touch the screen when what we are
     * showing is actually different.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (st.session != null && view == "home") {
                thread {
                    val peers = Core.nativePeers(true)
                    val status = Core.nativeStatus()
                    // The signature joins the peer JSON, four status fields and whether the screen
                    // and notification services are bound. A change in any of them redraws, while
                    // other status fields are ignored.
                    val sig = peers + JSONObject(status).let { listOf("running", "relayConnected", "signedOut", "enrollError").joinToString { k -> it.optString(k) } } + (PhoneControl.inst != null) + (Notifs.inst != null)
                    runOnUiThread {
                        // The view is checked again on the UI thread because the user may have
                        // left home while the fetch ran. last only moves when a draw happens, so
                        // it always matches what is on screen.
                        if (sig != last && view == "home") {
                            last = sig
                            draw(peers, status)
                        }
                    }
                }
            }
            // The tick reposts itself whether or not it drew, even when signed out, so polling
            // runs every 3 s until onPause removes it.
            ui.postDelayed(this, 3_000)
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Keep this screen out of screenshots and screen recordings.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        Gate.channels(this)
        // The core is initialised before the service starts and before onResume's first draw reads
        // peers and status.
        Core.nativeInit(applicationContext)
        BridgeService.start(this)
        onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        ) {
            // Back from apps or log returns to home, and only home closes the activity.
            if (view != "home") { view = "home"; draw() } else finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing last makes the first tick after a resume redraw even when nothing in the mesh
        // changed.
        last = ""
        draw()
        ui.post(tick)
    }

    override fun onPause() {
        super.onPause()
        // Removing the tick here keeps a single polling chain, because onResume posts a new one.
        ui.removeCallbacks(tick)
    }

    /** A touch that did not come from the screen is never ours. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!Ui.realTouch(ev)) {
            Ui.toast(this, "Only a real touch on this phone works here.")
            // Returning true consumes the event, so no view under it receives it.
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * A plain draw() queries the core on the UI thread. The tick and sign-in pass in values they
     * fetched on a background thread.
     */
    private fun draw(
        peers: String = Core.nativePeers(false),
        status: String = Core.nativeStatus(),
    ) {
        if (isFinishing) return
        // The outgoing page's scroll is read before the page is replaced. It is saved as homeAt
        // only when that page was home, so a trip to apps or log returns home at the same place.
        if (shown == "home") homeAt = Ui.scrollOf(this)
        // Only the home view keeps its scroll between redraws.
        keep = if (view == "home") homeAt else 0
        shown = view
        when (view) {
            "apps" -> return drawApps()
            "log" -> return drawLog()
        }
        val col = Ui.page(this, keep)
        Ui.title(col, "Adom Bridge Android")

        if (st.session == null) return signIn(col)

        val s = JSONObject(status)
        val paused = st.paused
        val (dot, color) = when {
            paused -> "Paused" to 0xFFE3B341.toInt()
            s.optBoolean("relayConnected") -> "On your Adom Mesh" to Ui.TEAL
            // Paused outranks relay state, and signedOut outranks a sign-up error.
            s.optBoolean("signedOut") -> "Adom no longer accepts this sign-in. Sign out, then sign in again." to 0xFFE3B341.toInt()
            else -> s.optString("enrollError").takeIf { it.isNotEmpty() && it != "null" }
                ?.let { "Mesh sign-up failed: ${s.optString("enrollError")}" to 0xFFE3B341.toInt() }
                ?: ("Connecting" to 0xFF9AA4AF.toInt())
        }
        Ui.card(col) {
            Ui.text(it, dot, 18f, color)
            Ui.text(it, "Signed in as ${st.email}", 15f, 0xFF9AA4AF.toInt())
            Ui.row(it, "Name on the mesh", st.name, Ui.LIGHT) { rename() }
            Ui.toggle(it, "Reachable", !paused) { on ->
                startForegroundService(Intent(this, BridgeService::class.java).setAction(if (on) "resume" else "pause"))
                // The redraw waits 2.5 s so the service can apply the change before paused is read
                // again.
                col.postDelayed({ draw() }, 2_500)
            }
        }

        Ui.section(col, "Your machines")
        val arr = JSONArray(peers)
        if (arr.length() == 0) Ui.text(col, "No machines found yet.", 15f, 0xFF9AA4AF.toInt())
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }
        if (list.isNotEmpty()) Ui.card(col) {
            Ui.text(it, "Only a machine you trust here can reach this phone.", 15f, 0xFF9AA4AF.toInt())
            // Trusted machines first.
            for (p in list.sortedBy { if (it.optString("trust") == "trusted") 0 else 1 }) {
                val t = p.optString("trust")
                Ui.row(it, p.optString("name"),
                    if (t == "trusted") "Trusted" else if (t == "denied") "Blocked" else "Not trusted",
                    if (t == "trusted") Ui.TEAL else 0xFF9AA4AF.toInt()) { trust(p) }
            }
        }

        Ui.section(col, "What your AI may do")
        Ui.card(col) {
            for (p in Perm.entries) {
                val mode = Gate.mode(this, p)
                val until = Gate.until(this, p) - System.currentTimeMillis()
                val dot = when {
                    mode == "allow" -> "Always"
                    mode == "off" -> "Never"
                    // The minutes round up, so a grant with time left never shows 0. For example,
                    // 90_000 ms left gives 90_000 / 60_000 + 1 = "Allowed 2 min", and 30 s left
                    // gives "1 min".
                    until > 0 -> "Allowed ${until / 60_000 + 1} min"
                    else -> "Ask"
                }
                Ui.row(it, p.label, dot,
                    if (mode == "allow" || (mode == "ask" && until > 0)) Ui.TEAL
                    else 0xFF9AA4AF.toInt()) { pickMode(p) }
            }
        }

        Ui.section(col, "While on a charging cable")
        Ui.card(col) {
            val on = StayUnlocked.minutes(this)
            Ui.row(it, "Stay unlocked", if (on == 0) "Off" else "$on min",
                if (on == 0) 0xFF9AA4AF.toInt() else Ui.TEAL) { pickStay() }
            Ui.text(it, "After you unlock it, the screen stays on this long past the last thing your AI did. The power button still locks it.", 15f, 0xFF9AA4AF.toInt())
        }

        Ui.section(col, "Setup")
        Ui.card(col) {
            fun item(label: String, ok: Boolean, action: () -> Unit) =
                Ui.row(it, label, if (ok) "Ready" else "Turn on", if (ok) Ui.TEAL else 0xFFE3B341.toInt(), action)
            item("Screen access", PhoneControl.inst != null) { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            item("Notifications", Notifs.inst != null) { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
            item("Texts", has(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)) {
                // Request codes 1 to 4 only label the requests, and the result handler treats them
                // all alike.
                requestPermissions(arrayOf(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS), 1)
            }
            item("Phone", has(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG)) {
                requestPermissions(arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG), 2)
            }
            item("Contacts", has(Manifest.permission.READ_CONTACTS)) {
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 3)
            }
            item("Show requests", has(Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4)
            }
            val canInstall = packageManager.canRequestPackageInstalls()
            Ui.row(it, "Update over Wi-Fi", if (canInstall) "Ready" else "Off",
                if (canInstall) Ui.TEAL else 0xFF9AA4AF.toInt()) {
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            }
            // Ask Android to leave the app out of battery optimisation.
            val exempt = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
            Ui.row(it, "Stay reachable", if (exempt) "Ready" else "Turn on",
                if (exempt) Ui.TEAL else 0xFFE3B341.toInt()) {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            }
        }
        Ui.button(col, "Protected apps", false) { view = "apps"; draw() }
        Ui.button(col, "Activity", false) { view = "log"; draw() }
        Ui.button(col, "Sign out", false) {
            st.session = null
            // The session is cleared before the service is started, so the service sees no
            // session.
            startForegroundService(Intent(this, BridgeService::class.java))
            col.postDelayed({ draw() }, 800)
        }
        Ui.text(col, "Version 0.1.3", 13f, 0xFF9AA4AF.toInt(), bottom = 16)
    }

    /**
     * This is true only when every listed permission is granted.
     */
    private fun has(vararg p: String) = p.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    // --- sign-in ---------------------------------------------------------------

    private fun signIn(col: LinearLayout) {
        Ui.text(col, "Put this phone on your Adom Mesh, so the AI on your own machines can use it for you. Nothing can reach it until you trust a machine here.", 17f, Ui.LIGHT)
        if (signing.isNotEmpty()) Ui.text(col, signing, 15f, 0xFFE3B341.toInt())
        Ui.button(col, "Sign in to Adom", primary = true) { startSignIn() }
    }

    /** Opens a sign-in intent in the browser, then polls it until it reports a session. */
    private fun startSignIn() {
        signing = "Opening your browser"; draw()
        thread {
            try {
                val (code, body) = http("POST", "$api/auth/intents", "{}")
                if (code !in 200..201) error("Adom sign-in answered $code")
                val intent = JSONObject(body)
                runOnUiThread {
                    signing = "Finish signing in in your browser, then come back here."
                    draw()
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intent.getString("auth_url"))))
                }
                // 840_000 ms is 14 minutes. At one poll per 2 s, that is at most 420 polls.
                val deadline = System.currentTimeMillis() + 840_000
                while (System.currentTimeMillis() < deadline) {
                    Thread.sleep(2_000)
                    // A network error on one poll is skipped rather than fatal. A 410 ends the
                    // sign-in, and any other non-200 code just polls again.
                    val (poll, pbody) = try { http("GET", intent.getString("updates_url"), null) } catch (_: IOException) { continue }
                    if (poll == 410) error("The sign-in expired. Try again.")
                    if (poll != 200) continue
                    val p = JSONObject(pbody)
                    if (p.optString("state") != "authenticated") continue
                    val token = p.getString("session_token")
                    val (u, ubody) = http("GET", "$api/user", null, session = token)
                    // The token is stored only after /user accepts it, so a rejected token never
                    // becomes the session.
                    if (u != 200) error("Adom did not accept the sign-in ($u).")
                    st.email = JSONObject(ubody).optString("email")
                    st.session = token; signing = ""
                    BridgeService.start(this)
                    Thread.sleep(2_500) // give the core a moment to bring the mesh up before asking it for peers
                    val peers = Core.nativePeers(true); val status = Core.nativeStatus()
                    runOnUiThread { draw(peers, status) }
                    return@thread
                }
                error("The sign-in timed out. Try again.")
            } catch (e: Exception) {
                // Any failure's message, including the error() texts above, becomes the amber line
                // on the sign-in screen.
                signing = e.message ?: "Sign-in failed"
                runOnUiThread { draw() }
            }
        }
    }

    private fun rename() {
        val field = EditText(this).apply { setText(st.name); setSingleLine() }
        AlertDialog.Builder(this).setTitle("Name on the mesh").setView(field)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ ->
                val n = field.text.toString().trim().replace(Regex("[^A-Za-z0-9-]+"), "-").trim('-')
                if (n.isNotEmpty()) { st.name = n; BridgeService.start(this); draw() }
            }.show()
    }

    private fun http(method: String, url: String, body: String?, session: String? = null): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method; c.connectTimeout = 10_000; c.readTimeout = 30_000
        c.setRequestProperty("User-Agent", "adom-bridge-android/0.1.3")
        if (session != null) c.setRequestProperty("Cookie", "session_token=$session")
        if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.outputStream.use { it.write(body.toByteArray()) } }
        val code = c.responseCode
        // The body comes from errorStream for codes 400 and up. A missing stream gives an empty
        // body rather than an exception.
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        c.disconnect()
        return code to text
    }

    // --- trust -----------------------------------------------------------------

    private fun trust(p: JSONObject) {
        val id = p.getString("nodeId")
        val choices = arrayOf("Trust this machine", "Not trusted", "Block")
        AlertDialog.Builder(this).setTitle("${p.optString("name")}\n${id.take(16)}")
            .setItems(choices) { _, i ->
                st.setTrust(id, arrayOf("trusted", "pending", "denied")[i])
                BridgeService.log(this, "you  ${choices[i]}: ${p.optString("name")}")
                draw()
            }.show()
    }

    // --- permissions -----------------------------------------------------------

    private fun pickMode(p: Perm) {
        val choices = arrayOf("Ask me", "Always allow", "Never")
        AlertDialog.Builder(this).setTitle(p.label)
            .setItems(choices) { _, i ->
                Gate.setMode(this, p, arrayOf("ask", "allow", "off")[i])
                BridgeService.log(this, "you  ${p.label}: ${arrayOf("ask", "always", "never")[i]}")
                draw()
            }.show()
    }

    private fun pickStay() {
        AlertDialog.Builder(this).setTitle("Stay unlocked on a cable")
            .setItems(StayUnlocked.CHOICES.map { if (it == 0) "Off" else "$it minutes" }.toTypedArray()) { _, i ->
                StayUnlocked.setMinutes(this, StayUnlocked.CHOICES[i])
                BridgeService.log(this, "you  Stay unlocked: ${StayUnlocked.CHOICES[i]} min")
                draw()
            }.show()
    }

    // --- protected apps --------------------------------------------------------

    private fun drawApps() {
        val col = Ui.page(this)
        Ui.title(col, "Protected apps")
        Ui.text(col, "Your AI cannot see or use an app that is switched on here.", 16f, 0xFF9AA4AF.toInt())
        Ui.button(col, "Back", false) { view = "home"; draw() }
        val pm = packageManager
        // distinct drops only identical label and package pairs. The app's own package is left
        // out, and protected apps sort first, then by label ignoring case.
        val apps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.loadLabel(pm).toString() to it.activityInfo.packageName }
            .distinct()
            .filter { (_, pkg) -> pkg != packageName }
            .sortedWith(compareByDescending<Pair<String, String>> { isProtected(it.second) }.thenBy { it.first.lowercase() })
        Ui.card(col) {
            for ((label, pkg) in apps) {
                // Toggling does not redraw, so the list keeps its order until the page is drawn
                // again.
                Ui.toggle(it, label, isProtected(pkg)) { on ->
                    Protected.set(this, pkg, on)
                    BridgeService.log(this, "you  ${if (on) "protected" else "unprotected"} $label")
                }
            }
        }
    }

    private fun isProtected(pkg: String) = Protected.isProtected(this, pkg)

    // --- activity --------------------------------------------------------------

    private fun drawLog() {
        val col = Ui.page(this)
        Ui.title(col, "Activity")
        Ui.button(col, "Back", false) { view = "home"; draw() }
        val f = File(filesDir, "activity.log")
        // Only the last 200 lines are shown, newest first. A missing file shows "Nothing yet."
        val lines = if (f.exists()) f.readLines().takeLast(200).reversed() else emptyList()
        if (lines.isEmpty()) Ui.text(col, "Nothing yet.", 16f, 0xFF9AA4AF.toInt())
        // Entries containing "  no  ", with two spaces on each side, are drawn in amber.
        for (line in lines) Ui.text(col, line, 13f, if (line.contains("  no  ")) 0xFFE3B341.toInt() else Ui.LIGHT, bottom = 6)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        // Denied twice and Android stops asking. Send them somewhere it works from.
        if (perms.indices.any { results[it] != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(perms[it]) }) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
        // Redraws after every result so the Setup rows show the new grants.
        draw()
    }
}
