/*
 * Holds three compile-time integer constants, each an app version number named after a feature.
 */
package com.sollaren.customappbuilder.utilities

class FeatureInfo
{
    companion object
    {
        const val CUSTOM_LISTS_APP_VERSION = 690

        const val ENCORE_QA_URL_APP_VERSION = 808

        const val MODULE_UPDATE_PUSH_APP_VERSION = 552
    }
}
