/*
 * Stand-in for Anko's intent helper (org.jetbrains.anko.startActivity), written for this app:
 * starts activity T with the given pairs as extras.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import java.io.Serializable

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(intentWithExtras(this, T::class.java, params))
}

@PublishedApi internal fun intentWithExtras(context: Context, clazz: Class<*>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(context, clazz)
    for ((key, value) in params) {
        when (value) {
            null -> intent.putExtra(key, null as Serializable?)
            is String -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Extra $key has an unsupported type: ${value.javaClass}")
        }
    }
    return intent
}
