/*
 * Wraps the Robolectric application so that any SharedPreferences it returns answer reads with the
 * caller's default and fail every commit.
 */
package runner.tasks

import android.content.ContextWrapper
import android.content.SharedPreferences
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment

/** A context whose preferences read as empty and refuse every commit. */
class UnwritableContext : ContextWrapper(RuntimeEnvironment.getApplication()) {
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences {
        val editor = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SharedPreferences.Editor::class.java)) { proxy, method, _ ->
            if (method.name == "commit") false else proxy
        }
        // Reads return args[1], the default, so getString("k", "d") gives "d"; edit hands out the
        // editor proxy, whose other calls return itself for chaining.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SharedPreferences::class.java)) { _, method, args ->
            when (method.name) {
                "edit" -> editor
                else -> args?.getOrNull(1)
            }
        } as SharedPreferences
    }
}
