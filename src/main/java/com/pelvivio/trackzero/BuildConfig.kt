package com.pelvivio.trackzero

/** Lo que Gradle generaría para esta compilación de depuración. */
object BuildConfig {
    const val DEBUG = true
    const val APPLICATION_ID = "com.pelvivio.trackzero"
}
