/*
 * Run modes of the SDK; RELEASE is the only one.
 */
package com.landaren.astrolabe.core

/**
 * The SDK's run mode, chosen with Astrolabe.Builder.mode.
 */
enum class Mode {
    RELEASE
}
