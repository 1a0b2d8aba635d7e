/*
 * Report result hooks: optional onSuccess, required onFailure with a code and a message.
 */
package com.landaren.astrolabe.core.event

class BaseCallback(
    val onSuccess: ((String) -> Unit)?,
    val onFailure: (code: Int, message: String) -> Unit
)
