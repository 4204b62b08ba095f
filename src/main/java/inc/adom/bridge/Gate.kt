package inc.adom.bridge

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.PowerManager

enum class Perm(val label: String, vararg val tools: String) {
    SCREEN("Screen", "screen", "tap", "type", "back", "home"),
    NOTIFICATIONS("Notifications", "notifications"),
    TEXTS("Texts", "sms_read", "sms_send"),
    PHONE("Phone", "call", "calls"),
    CONTACTS("Contacts", "contacts"),
}

object Gate {
    internal fun prefs(c: Context) = c.getSharedPreferences("gate", 0)
    private fun nm(c: Context) = c.getSystemService(NotificationManager::class.java)

    fun channels(c: Context) = nm(c).createNotificationChannels(listOf(NotificationChannel("bridge", "Bridge", NotificationManager.IMPORTANCE_LOW),
        NotificationChannel("ask", "Requests", NotificationManager.IMPORTANCE_HIGH)))
    fun mode(c: Context, p: Perm) = prefs(c).getString(p.name, "ask")!!
    fun setMode(c: Context, p: Perm, m: String) = prefs(c).edit().putString(p.name, m).apply()
    fun until(c: Context, p: Perm) = prefs(c).getLong("${p.name}.until", 0)
    fun grant(c: Context, p: Perm) { prefs(c).edit().putLong("${p.name}.until", System.currentTimeMillis() + 10 * 60_000).apply(); nm(c).cancel(100 + p.ordinal) }

    /** Ask runs inside a grant, else asks the user and waits a minute for the Allow action. */
    fun allows(c: Context, p: Perm, from: String, tool: String): Boolean {
        val m = mode(c, p)
        if (m != "ask" || until(c, p) > System.currentTimeMillis()) return m != "off"
        val allow = PendingIntent.getService(c, p.ordinal, Intent(c, BridgeService::class.java).setAction("allow").putExtra("perm", p.name), PendingIntent.FLAG_IMMUTABLE)
        nm(c).notify(100 + p.ordinal, Notification.Builder(c, "ask").setSmallIcon(R.drawable.ic_stat).setContentTitle("$from wants ${p.label}")
            .setContentText(tool).addAction(Notification.Action.Builder(null, "Allow", allow).build()).build())
        repeat(200) { Thread.sleep(300); if (until(c, p) > System.currentTimeMillis()) return true }
        return false
    }
}

object StayUnlocked {
    val CHOICES = listOf(0, 5, 15, 30, 60)
    private var lock: PowerManager.WakeLock? = null
    fun minutes(c: Context) = Gate.prefs(c).getInt("stay", 0)
    fun setMinutes(c: Context, m: Int) = Gate.prefs(c).edit().putInt("stay", m).apply()

    @Suppress("DEPRECATION") // a screen wake lock, so the power button still locks
    fun hold(c: Context) {
        val m = minutes(c)
        if (m == 0 || !c.getSystemService(BatteryManager::class.java).isCharging || c.getSystemService(KeyguardManager::class.java).isKeyguardLocked) return
        (lock ?: c.getSystemService(PowerManager::class.java).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "adom:stay")
            .apply { setReferenceCounted(false); lock = this }).acquire(m * 60_000L)
    }
}
