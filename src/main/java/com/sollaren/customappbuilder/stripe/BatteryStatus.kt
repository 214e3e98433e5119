package com.sollaren.customappbuilder.stripe

/**
 * Encapsulates [Reader] battery information
 */
class BatteryStatus(private val batteryLevel: Float?) {
    companion object {

    }

    /**
     * The percentage battery level the [Reader] is sensing
     */
    fun getBatteryLevelPercent(): Int {
        // A null level gives 0. Truncates, so 0.4 gives 40 and 0.199 gives 19.
        return if (batteryLevel != null) {
            // Convert fraction like 0.4 to 40%
            (batteryLevel * 100).toInt()
        } else 0
    }

    /**
     * True if the battery level is 20 percent or less
     */
    fun isBatteryLow(): Boolean {
        // The null check keeps an unknown level from counting as low, even though its percent is
        // 0.
        return batteryLevel != null && getBatteryLevelPercent() <= 20
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BatteryStatus

        if (batteryLevel != other.batteryLevel) return false

        return true
    }

    override fun hashCode(): Int {
        // Consistent with equals on batteryLevel; null hashes to 0.
        return batteryLevel?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "batteryLevel=${batteryLevel}, batteryLevelPercent=${getBatteryLevelPercent()}, batteryLow=${isBatteryLow()}"
    }
}
