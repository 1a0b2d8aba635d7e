package com.landaren.astrolabe.core.common

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The SDK's one background thread; its tasks run in the order submitted.
 */
val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "AstrolabeExecutor").apply { isDaemon = true }
}
