package com.sollaren.customappbuilder.stripe

/**
 * Reader discovery needs Bluetooth, and the device has none or it is off.
 */
class BlueoothDisabledException(message: String) : Exception(message)
