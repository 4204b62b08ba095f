package inc.adom.bridge

import android.content.Context
import android.util.Base64
import inc.adom.bridge.core.Core
import org.json.JSONObject

/** The app's state, in the preferences file that res/xml/no_backup.xml keeps out of backups. */
class Store private constructor(c: Context) {
    private val p = c.getSharedPreferences("store", 0)
    var session: String? get() = p.getString("session", null); set(v) = p.edit().putString("session", v).apply()
    var email: String get() = p.getString("email", "")!!; set(v) = p.edit().putString("email", v).apply()
    var name: String get() = p.getString("name", "phone")!!; set(v) = p.edit().putString("name", v).apply()
    var paused get() = p.getBoolean("paused", false); set(v) = p.edit().putBoolean("paused", v).apply()
    val key: ByteArray get() = p.getString("key", null)?.let { Base64.decode(it, 0) }
        ?: Core.nativeNewKey().also { p.edit().putString("key", Base64.encodeToString(it, 0)).apply() }
    val trust get() = JSONObject(p.getString("trust", "{}")!!)

    fun setTrust(id: String, state: String) { p.edit().putString("trust", trust.put(id, state).toString()).apply(); Core.nativeSetTrust(id, state) }

    companion object { fun get(c: Context) = Store(c) }
}

object Protected {
    private fun prefs(c: Context) = c.getSharedPreferences("protected", 0)
    fun set(c: Context, pkg: String, on: Boolean) = prefs(c).edit().putBoolean(pkg, on).apply()
    fun isProtected(c: Context, pkg: CharSequence?) = prefs(c).getBoolean("$pkg", false)
}
