/*
 * Chained key/value setters over one JSONObject; each named setter just fixes the key.
 */
package com.landaren.astrolabe.utils.native_

import org.json.JSONObject

/**
 * Settings for the native core, sent to it as JSON.
 */
class AstrolabeConfig {
    internal val values = JSONObject()

    /**
     * Setting a key again replaces its value, so the last set wins.
     */
    fun set(key: String, value: Any): AstrolabeConfig {
        values.put(key, value)
        return this
    }

    fun setUserDeviceId(userDeviceId: String) = set("UserDeviceId", userDeviceId)

    fun setUserId(userId: String) = set("UserId", userId)

    fun setRegion(region: String) = set("Region", region)

    fun setChannel(channel: String) = set("Channel", channel)

    fun setAId(aid: String) = set("Aid", aid)

    fun setArea(area: String) = set("Area", area)
}
