package com.landaren.astrolabe.core.info

/**
 * A plugin's ACC config; the plugins use the defaults.
 */
open class ACCBaseConfig
