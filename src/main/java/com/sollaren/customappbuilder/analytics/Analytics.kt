package com.sollaren.customappbuilder.analytics

/**
 * The app's analytics: every event goes through App Center (not to be confused with App Center's
 * own com.microsoft.appcenter.analytics.Analytics).
 */
object Analytics : AnalyticsAdapter by AppCenterAnalyticsAdapter()
