package com.sollaren.customappbuilder.analytics

import com.microsoft.appcenter.analytics.Analytics

open class AppCenterAnalyticsWrapper {
    // Events without a name are dropped; attributes are only sent when present
    fun logCustom(name: String?, attributes: Map<String, String>?) {
        // A null or empty name sends nothing.
        if (!name.isNullOrEmpty()) {
            // An empty map is routed like null, to O.
            if (!attributes.isNullOrEmpty())
                Analytics.trackEvent(name,attributes)
            else
                Analytics.trackEvent(name)
        }
    }
}
