package inc.adom.bridge

import android.app.Activity
import android.content.Context
import android.view.KeyCharacterMap
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

object Ui {
    private const val BG = 0xFF0D1117.toInt()
    private const val CARD = 0xFF161B22.toInt()
    const val LIGHT = 0xFFE6EDF3.toInt()
    const val TEAL = 0xFF00B8B1.toInt()
    // MotionEvent.FLAG_IS_ACCESSIBILITY_EVENT, hidden in the SDK: set on touches an accessibility service injects.
    private const val FROM_ACCESSIBILITY = 0x800

    fun page(a: Activity, scroll: Int = 0): LinearLayout {
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 56, 40, 40) }
        val sv = ScrollView(a).apply { setBackgroundColor(BG); addView(col) }
        a.setContentView(sv)
        sv.post { sv.scrollTo(0, scroll) }
        return col
    }

    fun scrollOf(a: Activity) = (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as? ScrollView)?.scrollY ?: 0
    fun title(p: LinearLayout, s: String) = text(p, s, 24f, LIGHT, 24)
    fun section(p: LinearLayout, s: String) = text(p, s, 14f, TEAL)

    fun text(p: LinearLayout, s: String, size: Float, color: Int, bottom: Int = 12) = TextView(p.context).apply {
        text = s; textSize = size; setTextColor(color); setPadding(0, 0, 0, bottom); p.addView(this)
    }

    fun card(p: LinearLayout, fill: (LinearLayout) -> Unit) = LinearLayout(p.context).apply {
        orientation = LinearLayout.VERTICAL; setPadding(32, 24, 32, 24); setBackgroundColor(CARD)
        p.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = 16 }); fill(this)
    }

    fun row(p: LinearLayout, label: String, value: String, color: Int, click: () -> Unit) = LinearLayout(p.context).apply {
        setPadding(0, 20, 0, 20); setOnClickListener { click() }; p.addView(this)
        text(this, label, 16f, LIGHT, 0).layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        text(this, value, 16f, color, 0)
    }

    fun toggle(p: LinearLayout, label: String, on: Boolean, changed: (Boolean) -> Unit) = Switch(p.context).apply {
        text = label; textSize = 16f; setTextColor(LIGHT); isChecked = on; setPadding(0, 20, 0, 20)
        setOnCheckedChangeListener { _, b -> changed(b) }; p.addView(this)
    }

    fun button(p: LinearLayout, label: String, primary: Boolean, click: () -> Unit) = Button(p.context).apply {
        text = label; isAllCaps = false; setTextColor(if (primary) BG else LIGHT); setBackgroundColor(if (primary) TEAL else CARD)
        setOnClickListener { click() }; p.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 16 })
    }

    fun toast(c: Context, s: String) = Toast.makeText(c, s, Toast.LENGTH_SHORT).show()

    fun realTouch(ev: MotionEvent) = ev.deviceId != KeyCharacterMap.VIRTUAL_KEYBOARD &&
        ev.flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED or FROM_ACCESSIBILITY) == 0
}
