/*
 * Gives the library the app context and what derives from it: package info, the config fetch's
 * preferences file, and the JSON form of fetched config. ContextHolder.appContext is lateinit, so
 * every reader here throws until the host sets it.
 */
package common

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import config.ConfigValue
import org.json.JSONArray
import org.json.JSONObject

/** The application context, set by the host at start. */
@SuppressLint("StaticFieldLeak")
object ContextHolder {
    lateinit var appContext: Context
}

object PackageInfoProvider {
    /** The app's own package info, as its manifest gives it. */
    @JvmStatic
    fun get(): PackageInfo = ContextHolder.appContext.let { it.packageManager.getPackageInfo(it.packageName, 0) }
}

object FetchPreferences {
    /** Where the config fetch keeps its state. */
    @JvmStatic
    fun get(): SharedPreferences = ContextHolder.appContext.let { it.getSharedPreferences(it.packageName + "_config_fetch", Context.MODE_PRIVATE) }
}

/** The outcome of one config request. */
abstract class FetchResult

/** Stores fetched config as JSON: each key maps to [testId, source, value]. */
object ConfigSerializer {
    @JvmStatic
    fun serialize(config: Map<String, ConfigValue>): String {
        val json = JSONObject()
        // theme with testId t7, source 2 and value dark becomes "theme":["t7",2,"dark"]; a null
        // value goes in as JSON null, which deserialize reads back as null.
        config.forEach { (key, it) -> json.put(key, JSONArray().put(it.testId).put(it.source).put(it.value ?: JSONObject.NULL)) }
        return json.toString()
    }

    @JvmStatic
    fun deserialize(text: String): Map<String, ConfigValue> {
        val json = JSONObject(text)
        return json.keys().asSequence().associateWith {
            val value = json.getJSONArray(it)
            // An entry that is not an array, or has fewer than three elements, makes these getters
            // throw JSONException.
            ConfigValue(value.getString(0), value.getInt(1), if (value.isNull(2)) null else value.getString(2))
        }
    }
}
