package inc.adom.bridge

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Path
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Base64
import android.view.accessibility.AccessibilityNodeInfo
import inc.adom.bridge.core.Core
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Runs the core while signed in and not paused, and serves the requests it hands on. */
class BridgeService : Service(), Core.Host {
    override fun onBind(i: Intent?) = null

    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        startForeground(1, Notification.Builder(this, "bridge").setSmallIcon(R.drawable.ic_stat).setContentTitle("Adom Bridge").setOngoing(true).build())
        val st = Store.get(this)
        when (i?.action) {
            "pause" -> st.paused = true
            "resume" -> st.paused = false
            "allow" -> Gate.grant(this, Perm.valueOf(i.getStringExtra("perm")!!))
            // PackageInstaller's screen where the user confirms
            "installed" -> i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        if (st.session == null || st.paused) { Core.nativeStop(); if (st.session == null) stopSelf() }
        else {
            Core.nativeStart(this, st.key, JSONObject().put("session", st.session).put("name", st.name).toString())
            st.trust.let { t -> t.keys().forEach { Core.nativeSetTrust(it, t.getString(it)) } }
        }
        return START_STICKY
    }

    override fun event(event: String): String { log(this, "${JSONObject(event).optString("name")}  reached this phone"); return "" }

    override fun handle(request: String): String {
        val r = JSONObject(request)
        val (from, tool) = r.optString("from") to r.optString("tool")
        val p = Perm.entries.find { tool in it.tools }
        val out = try {
            if (p == null && tool != "install") error("unknown tool: $tool")
            if (p != null && !Gate.allows(this, p, from, tool)) error("not allowed on this phone")
            run(tool, r).let { JSONObject().put(if (it is JSONArray) "items" else "ok", it as? JSONArray ?: true) }
        } catch (e: Exception) { JSONObject().put("error", e.message ?: "$e") }
        val ok = !out.has("error")
        log(this, "$from  ${if (ok) "" else "no  "}${p?.label?.plus(": ") ?: ""}$tool")
        if (ok) StayUnlocked.hold(this)
        return out.toString()
    }

    private fun run(tool: String, r: JSONObject): Any = when (tool) {
        "notifications" -> JSONArray((Notifs.inst ?: error("Notifications is turned off")).activeNotifications
            .filter { !Protected.isProtected(this, it.packageName) }.map { n -> n.notification.extras.let { JSONObject().put("package", n.packageName)
                .put("title", it.getCharSequence(Notification.EXTRA_TITLE)).put("text", it.getCharSequence(Notification.EXTRA_TEXT)) } })
        "sms_read" -> query(Telephony.Sms.Inbox.CONTENT_URI, arrayOf("address", "body", "date"))
        "sms_send" -> SmsManager.getDefault().sendTextMessage(r.getString("to"), null, r.getString("text"), null, null)
        "call" -> startActivity(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", r.getString("number"), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        "calls" -> query(CallLog.Calls.CONTENT_URI, arrayOf("number", "type", "date", "duration"))
        "contacts" -> query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), "${Phone.DISPLAY_NAME} LIKE ?", "%${r.getString("query")}%")
        "install" -> {
            if (!packageManager.canRequestPackageInstalls()) error("Update over Wi-Fi is off on this phone")
            val pi = packageManager.packageInstaller
            pi.openSession(pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))).use { s ->
                s.openWrite("update.apk", 0, -1).use { it.write(Base64.decode(r.getString("apk"), 0)) }
                s.commit(PendingIntent.getService(this, 9, Intent(this, BridgeService::class.java).setAction("installed"), PendingIntent.FLAG_MUTABLE).intentSender)
            }
        }
        else -> screen(tool, r)
    }

    private fun query(uri: Uri, cols: Array<String>, sel: String? = null, arg: String? = null) =
        contentResolver.query(uri, cols, sel, arg?.let { arrayOf(it) }, null)!!.use { c ->
            val a = JSONArray()
            while (a.length() < 20 && c.moveToNext()) a.put(JSONObject().apply { cols.forEachIndexed { i, k -> put(k, c.getString(i)) } })
            a
        }

    private fun screen(tool: String, r: JSONObject): Any {
        val pc = PhoneControl.inst ?: error("Screen access is turned off")
        val root = pc.rootInActiveWindow
        if (Protected.isProtected(this, root?.packageName)) error("this app is protected")
        return when (tool) {
            "screen" -> JSONArray().also { nodes(root, it) }
            "tap" -> pc.dispatchGesture(GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(
                Path().apply { moveTo(r.getDouble("x").toFloat(), r.getDouble("y").toFloat()) }, 0, 50)).build(), null, null)
            "type" -> (root?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: error("no text field has focus")).performAction(AccessibilityNodeInfo.ACTION_SET_TEXT,
                Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, r.getString("text")) })
            else -> pc.performGlobalAction(if (tool == "back") AccessibilityService.GLOBAL_ACTION_BACK else AccessibilityService.GLOBAL_ACTION_HOME)
        }
    }

    private fun nodes(n: AccessibilityNodeInfo?, out: JSONArray) {
        if (n == null) return
        val t = n.text ?: n.contentDescription
        if (t != null || n.isClickable) out.put(JSONObject().put("text", t).put("clickable", n.isClickable)
            .put("bounds", Rect().also { n.getBoundsInScreen(it) }.flattenToString()))
        for (i in 0 until n.childCount) nodes(n.getChild(i), out)
    }

    companion object {
        fun start(c: Context) = c.startForegroundService(Intent(c, BridgeService::class.java))
        fun log(c: Context, line: String) = File(c.filesDir, "activity.log").appendText(SimpleDateFormat("MM-dd HH:mm  ", Locale.US).format(Date()) + line + "\n")
    }
}
