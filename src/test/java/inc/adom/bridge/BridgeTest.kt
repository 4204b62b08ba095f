package inc.adom.bridge

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CONTACTS
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.TextView
import inc.adom.bridge.core.Core
import java.io.File
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewRootImpl

/** Plays the phone: starts the app, hands its service intents to one BridgeService, taps as a user. */
class Device {
    val app = RuntimeEnvironment.getApplication()!!
    val service = Robolectric.setupService(BridgeService::class.java)!!
    val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity get() = controller.get()!!

    init {
        app.applicationInfo.setEnableOnBackInvokedCallback(true) // the manifest's flag, which Robolectric's parser skips
        Robolectric.setupService(PhoneControl::class.java).onServiceConnected()
        Robolectric.setupService(Notifs::class.java).onListenerConnected()
        for (a in listOf("sms", "call_log", "com.android.contacts")) Robolectric.setupContentProvider(Rows::class.java, a)
        controller.setup(); run(0)
    }

    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: break, 0, 1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun dialog() = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    private fun items() = dialog()?.listView?.let { l -> (0 until l.count).map { "${l.getItemAtPosition(it)}" } }.orEmpty()
    fun views(v: View = (dialog()?.window ?: activity.window).decorView): List<View> = listOf(v) + (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { views((v as ViewGroup).getChildAt(it)) }
    fun texts() = views().mapNotNull { (it as? TextView)?.text?.toString()?.ifEmpty { null } }

    fun tap(text: String) {
        val item = items().indexOf(text)
        if (item >= 0) shadowOf(dialog()).clickOnItem(item)
        else {
            var v = views().find { (it as? TextView)?.text?.toString() == text }
            while (v != null && !v.isClickable) v = v.parent as? View
            v?.performClick() ?: nm.allNotifications.last().actions.first { it.title == text }.actionIntent.send()
        }
        run(0)
    }

    fun type(text: String) = views().filterIsInstance<EditText>().first().setText(text)

    fun back() {
        val root = activity.window.decorView.viewRootImpl
        Shadow.extract<ShadowViewRootImpl>(root).callWindowFocusChanged(true)
        for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) root.dispatchInputEvent(KeyEvent(a, KeyEvent.KEYCODE_BACK))
        run(0)
    }
}

/** The start (see README): runs the app and prints what a user would see. */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val shown = mutableMapOf<String, String>()
    private fun show(what: String, lines: List<Any?>) = lines.joinToString("\n  ", "[$what]\n  ").let { if (shown.put(what, it) != it) println(it) }

    @Test fun start() = Device().run {
        val taps = File(System.getProperty("start.taps") ?: "")
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "600").toLong() * 1000
        var done = 0
        while (System.currentTimeMillis() < end && !activity.isFinishing) {
            run(200)
            for (line in (if (taps.isFile) taps.readLines() else emptyList()).drop(done)) {
                done++; println("> $line")
                val arg = line.substringAfter(' ')
                runCatching { when (line.substringBefore(' ')) { "tap" -> tap(arg); "type" -> type(arg); "back" -> back() } }.onFailure { println("! nothing shows $arg") }
            }
            show("screen", texts())
            show("notifications", nm.allNotifications.map { n -> "${n.extras.getCharSequence("android.title")}: ${n.extras.getCharSequence("android.text")} ${n.actions?.map { it.title }.orEmpty()}" })
            if (ShadowToast.shownToastCount() > 0) show("toast", listOf(ShadowToast.shownToastCount(), ShadowToast.getTextOfLatestToast()))
            while (true) shadowOf(app).nextStartedActivity?.let { println("[opens] ${it.action} ${it.dataString ?: ""}") } ?: break
        }
    }
}

class Machine(id: String, name: String = "ai") {
    private val s = Socket("127.0.0.1", 7878)
    private val r = s.getInputStream().bufferedReader()
    init { s.getOutputStream().write("$id $name\n".toByteArray()) }
    fun send(tool: String, args: String = "") = s.getOutputStream().write("{\"tool\":\"$tool\"$args}\n".toByteArray())
    fun answer() = JSONObject(r.readLine())
    fun ask(tool: String, args: String = "") = send(tool, args).let { answer() }
}

/** The phone's texts, calls and contacts: a row naming the columns and the query. */
class Rows : ContentProvider() {
    override fun query(u: Uri, c: Array<String>, s: String?, a: Array<String>?, o: String?) = MatrixCursor(c).apply { addRow(c.map { "$it ${a?.get(0)}" }) }
    override fun onCreate() = true
    override fun getType(u: Uri) = null
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun home() = Store.get(app).run { session = "s"; Device() }
    private fun Device.value(label: String) = texts().let { it[it.lastIndexOf(label) + 1] }
    private fun JSONObject.first(key: String) = getJSONArray("items").getJSONObject(0).getString(key)
    private fun log() = File(app.filesDir, "activity.log").readText()
    private fun running() = JSONObject(Core.nativeStatus()).getBoolean("running")
    private fun standIn(port: Int = 0) = ProcessBuilder("java", "stubs/SignIn.java", "$port").start().also { System.setProperty("api.url", it.inputStream.bufferedReader().readLine()) }
    private fun Device.browser(): String { tap("Sign in to Adom"); while (true) { run(100); shadowOf(app).nextStartedActivity?.let { return it.dataString } } }

    @Test fun startShowsHomeThroughTheCoreTakesOnlyRealTouchesAndBackReturnsHome() = home().run {
        Machine("n1", "desk"); run(3200)
        assertTrue(texts().containsAll(listOf("On your Adom Mesh", "desk") + Perm.entries.map { it.label }))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(listOf("ask", "bridge"), nm.notificationChannels.map { it.id }.sorted())
        tap("Activity")
        assertTrue(texts().any { it.endsWith("desk  reached this phone") })
        back()
        assertTrue("Setup" in texts())
        for (device in listOf(-1, 1)) activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 1f, 1f, 1f, 1f, 0, 1f, 1f, device, 0))
        assertTrue(ShadowToast.shownToastCount() == 1 && ShadowToast.showedToast("Only a real touch on this phone works here."))
        back()
        assertTrue(activity.isFinishing)
    }

    @Test fun signInThroughTheStandInExpiresOrEndsOnHomeAndSignOutStopsTheCore() = standIn().let { first -> Device().run {
        browser(); first.destroy(); first.waitFor()
        val second = standIn(URL(System.getProperty("api.url")).port); run(4500)
        assertTrue("The sign-in expired. Try again." in texts())
        URL(browser() + "?email=a%40x").readText(); run(6000)
        assertTrue("Signed in as a@x" in texts() && running())
        tap("Sign out"); run(900)
        assertTrue(Store.get(app).session == null && !running() && "Sign in to Adom" in texts())
        second.destroy()
    } }

    @Test fun homeCardRenamesAndPausesTheCore() = home().run {
        tap("Name on the mesh"); type(" !! "); tap("Save")
        assertEquals("phone", value("Name on the mesh"))
        tap("Name on the mesh"); type(" my phone!! "); tap("Save")
        assertEquals("my-phone", value("Name on the mesh"))
        tap("Reachable"); run(2600)
        assertTrue("Paused" in texts() && !running())
        tap("Reachable"); run(2600)
        assertTrue("On your Adom Mesh" in texts())
    }

    @Test fun onlyATrustedMachinePassesTheGate() = home().run {
        val m = Machine("n6", "lab")
        assertEquals("this machine is not trusted", m.ask("back").getString("error"))
        run(3200); tap("lab"); tap("Trust this machine")
        assertTrue(value("lab") == "Trusted" && "you  Trust this machine: lab" in log())
        tap("Screen"); tap("Never")
        assertEquals("not allowed on this phone", m.ask("back").getString("error"))
        tap("Screen"); tap("Always allow")
        assertTrue(value("Screen") == "Always" && m.ask("home").getBoolean("ok"))
        tap("Screen"); tap("Ask me")
        m.send("back")
        while (nm.allNotifications.size < 2) run(100)
        tap("Allow")
        assertTrue(m.answer().getBoolean("ok"))
        controller.pause().resume()
        assertEquals("Allowed 10 min", value("Screen"))
        tap("Activity")
        assertTrue(texts().first { "lab  " in it }.endsWith("lab  Screen: back"))
        assertEquals(0xFFE3B341.toInt(), views().filterIsInstance<TextView>().first { it.text.endsWith("lab  no  Screen: back") }.currentTextColor)
    }

    @Test fun eachCapabilityActsOnThePhone() = home().run {
        Perm.entries.forEach { Gate.setMode(app, it, "allow") }
        val m = Machine("n9").also { Store.get(app).setTrust("n9", "trusted") }
        m.ask("sms_send", ",\"to\":\"555\",\"text\":\"hi\"")
        assertEquals("hi", shadowOf(SmsManager.getDefault()).lastSentTextMessageParams.text)
        assertEquals("data1 %ann%", m.ask("contacts", ",\"query\":\"ann\"").first("data1"))
        m.ask("call", ",\"number\":\"555\"")
        assertEquals("tel:555", shadowOf(app).nextStartedActivity.dataString)
        val screen = shadowOf(PhoneControl.inst)
        screen.setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply { text = "Pay"; packageName = "com.bank" })
        assertEquals("Pay", m.ask("screen").first("text"))
        m.ask("tap", ",\"x\":5,\"y\":9"); m.ask("back")
        assertTrue(screen.gesturesDispatched.size == 1 && screen.globalActionsPerformed == listOf(GLOBAL_ACTION_BACK))
        Protected.set(app, "com.bank", true)
        assertEquals("this app is protected", m.ask("screen").getString("error"))
        for (p in listOf("com.bank", "com.chat")) shadowOf(Notifs.inst).addActiveNotification(p, 1, Notification.Builder(app, "ask").setContentTitle(p).build())
        assertEquals("""[{"package":"com.chat","title":"com.chat"}]""", m.ask("notifications").getJSONArray("items").toString())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(m.ask("install", ",\"apk\":\"UEs=\"").getBoolean("ok") && app.packageManager.packageInstaller.allSessions.size == 1)
    }

    @Test fun stayUnlockedHoldsTheScreenOnlyOnACable() = home().run {
        tap("Stay unlocked"); tap("15 minutes")
        assertEquals("15 min", value("Stay unlocked"))
        StayUnlocked.hold(app)
        assertTrue(ShadowPowerManager.getLatestWakeLock() == null)
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        StayUnlocked.hold(app)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test fun protectedAppsComeFirstAndPersist() {
        for (p in listOf("Bank", "Chat")) shadowOf(app.packageManager).addResolveInfoForIntent(Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER"),
            ResolveInfo().apply { nonLocalizedLabel = p; activityInfo = ActivityInfo().apply { packageName = p } })
        Protected.set(app, "Chat", true)
        home().run {
            tap("Protected apps")
            assertTrue(texts().indexOf("Chat") < texts().indexOf("Bank"))
            tap("Bank")
            assertTrue(Protected.isProtected(app, "Bank") && "you  protected Bank" in log())
        }
    }

    @Test fun setupRowsAskAndSendADeniedPermissionToSettings() = home().run {
        tap("Show requests")
        activity.onRequestPermissionsResult(4, arrayOf(POST_NOTIFICATIONS), intArrayOf(-1))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_CONTACTS, true)
        activity.onRequestPermissionsResult(4, arrayOf(POST_NOTIFICATIONS, READ_CONTACTS), intArrayOf(0, -1))
        assertTrue("Ready" == value("Show requests") && shadowOf(app).nextStartedActivity.action.endsWith("REQUEST_PERMISSIONS"))
    }
}
