package config

/** A flag's value, the test it comes from and where it was set (2: fetched). */
class ConfigValue(@JvmField val testId: String, @JvmField val source: Int, @JvmField val value: String?)
