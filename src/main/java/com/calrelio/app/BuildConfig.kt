package com.calrelio.app

/**
 * Build settings. The Android Gradle plugin would generate this class; the Maven build keeps it here.
 * The API's base address and key are settings, read from system properties when used
 * (-Dcalrelio.api.base, -Dcalrelio.api.key).
 */
object BuildConfig {
    const val DEBUG = false
    /**
     * Read on every access, not once, so tests can repoint the base and key between cases.
     */
    val API_BASE: String get() = System.getProperty("calrelio.api.base", "https://app.example")
    val API_KEY: String get() = System.getProperty("calrelio.api.key", "")
}
