/*
 * Bundles what a config fetch works with and restores the fetcher's saved state.
 * IdentifierProvider's latch lets a thread wait for provide, and FetcherState.prepare reads
 * FetchPreferences, so ContextHolder.appContext must be set first.
 */
package runtime

import common.ConfigSerializer
import common.FetchPreferences
import config.ConfigValue
import java.util.concurrent.CountDownLatch
import network.NetworkClient

/** What a config fetch works with: its state, its settings and the device's identifiers. */
class ConfigRuntime(
    @JvmField val configFetcher: FetcherState,
    @JvmField val settings: ConfigSettings,
    @JvmField val identifierProvider: IdentifierProvider,
)

class ConfigSettings(@JvmField val clientId: String, @JvmField val clientFeatures: Map<String, String>)

/** Receives the user and device ids; [latch] opens once they are there. */
class IdentifierProvider {
    @JvmField
    val latch = CountDownLatch(1)

    @JvmField
    var userId: String? = null

    @JvmField
    var deviceId: String? = null

    fun provide(userId: String, deviceId: String) {
        this.userId = userId
        this.deviceId = deviceId
        // countDown follows both writes, so a thread returning from latch.await sees both ids; a
        // later provide overwrites them with the latch already open.
        latch.countDown()
    }
}

/** The state of the config fetcher, persisted in [FetchPreferences] after each fetch. */
class FetcherState(@JvmField val networkClient: NetworkClient, @JvmField val throttleIntervalMs: Long) {
    @JvmField
    var lastFetchedTimeMs = 0L

    @JvmField
    var experiments: String? = null

    @JvmField
    var identifier: String? = null

    @JvmField
    var shouldNotifyAdapter = false

    @JvmField
    val fetchedConfig = HashMap<String, ConfigValue>()

    /** Reads back the state that the last fetch stored. */
    fun prepare() {
        val preferences = FetchPreferences.get()
        // Missing keys fall back to the defaults given, so a first run gets 0, empty strings,
        // false and an empty map.
        lastFetchedTimeMs = preferences.getLong("last_fetched_time_ms_key", 0L)
        experiments = preferences.getString("experiments", "")
        identifier = preferences.getString("identifier", "")
        shouldNotifyAdapter = preferences.getBoolean("should_notify_adapter", false)
        // Clearing first drops entries from an earlier load; malformed stored JSON then makes
        // deserialize throw JSONException, leaving the map empty while the fields above are
        // already updated.
        fetchedConfig.clear()
        fetchedConfig.putAll(ConfigSerializer.deserialize(preferences.getString("fetched_config_key", "{}")!!))
    }
}
