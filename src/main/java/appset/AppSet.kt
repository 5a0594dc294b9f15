/*
 * Opens the private preferences file for app set ID data and stamps its last-used time, raising
 * AppSetIdException when that write fails.
 */
package appset

import android.content.Context
import android.content.SharedPreferences

class AppSetIdException(message: String) : Exception(message)

/** Where the app set ID of [context]'s app is kept. */
class AppSetIdStore(@JvmField val context: Context) {
    companion object {
        @JvmStatic
        fun preferences(context: Context): SharedPreferences = context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE)

        /** Records that the stored id is used now. */
        @JvmStatic
        fun touchLastUsed(context: Context) {
            // commit writes at once and reports failure as false, which becomes the exception
            // here; apply would report nothing.
            if (!preferences(context).edit().putLong("app_set_id_last_used_time", System.currentTimeMillis()).commit()) {
                throw AppSetIdException("Failed to store the app set ID last used time.")
            }
        }
    }
}
