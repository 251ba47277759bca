package app.ui

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import java.io.Serializable

/** Kotlin forms of the helpers in FragmentExtensionsKt, WebViewExtensionsKt and IntentExtensionsKt. */
fun Activity.colorOf(colorRes: Int): Int = FragmentExtensionsKt.colorOf(this, colorRes)

/**
 * Each wrapper only forwards its receiver to the Kt-named helper, and the behaviour lives there.
 */
fun WebView.appendUserAgent() = WebViewExtensionsKt.appendUserAgent(this)

fun Intent.getSerializable(key: String, mClass: Class<*>): Serializable? = IntentExtensionsKt.getSerializable(this, key, mClass)
