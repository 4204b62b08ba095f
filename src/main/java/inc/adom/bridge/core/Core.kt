/*
 * Exposes a native library's functions to Kotlin through a singleton, whose initializer loads the
 * library on first access so that it is in place before any external function runs.
 */
package inc.adom.bridge.core

import android.content.Context

import org.json.JSONException

object Core {

    init {
        System.loadLibrary("abcore")
    }

    /**
     * Passed to nativeStart as its host argument; both methods take a string, return a string and
     * may throw JSONException.
     */
    interface Host {
        @Throws(JSONException::class)
        fun handle(request: String): String

        @Throws(JSONException::class)
        fun event(event: String): String
    }

    @JvmStatic external fun nativeInit(context: Context)
    @JvmStatic external fun nativeStart(host: Host, key: ByteArray, config: String): String
    @JvmStatic external fun nativeStatus(): String
    @JvmStatic external fun nativePeers(refresh: Boolean): String
    @JvmStatic external fun nativeSetTrust(node: String, state: String)
    @JvmStatic external fun nativeNewKey(): ByteArray
    @JvmStatic external fun nativeStop()
}
