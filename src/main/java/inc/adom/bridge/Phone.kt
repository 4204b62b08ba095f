package inc.adom.bridge

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.view.accessibility.AccessibilityEvent

class PhoneControl : AccessibilityService() {
    public override fun onServiceConnected() { inst = this }
    override fun onUnbind(i: Intent?): Boolean { inst = null; return super.onUnbind(i) }
    override fun onAccessibilityEvent(e: AccessibilityEvent?) {}
    override fun onInterrupt() {}
    companion object { @Volatile var inst: PhoneControl? = null }
}

class Notifs : NotificationListenerService() {
    override fun onListenerConnected() { inst = this }
    override fun onListenerDisconnected() { inst = null }
    companion object { @Volatile var inst: Notifs? = null }
}
