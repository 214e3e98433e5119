/*
 * Classifies the current build by comparing the generated BuildConfig.FLAVOR string against fixed
 * flavor names, with one predicate per group of flavors. The groups overlap: attFedrampgovt makes
 * both isGov() and isAttBased() true. A flavor that matches none of the lists makes every
 * predicate false except isSecure().
 */
package com.sollaren.customappbuilder.utilities

import com.att.workforcemanager.sec.BuildConfig

class BuildConfigUtils {
    companion object {
        @JvmStatic
        fun isEncoreBased(): Boolean {
            return BuildConfig.FLAVOR == "encoreBase" ||
                    BuildConfig.FLAVOR == "encoreSeccomm" ||
                    BuildConfig.FLAVOR == "encoreTw" ||
                    BuildConfig.FLAVOR == "encoreTwsecure"
        }

        @JvmStatic
        fun isGov(): Boolean {
            return BuildConfig.FLAVOR == "attFedrampgovt" ||
                    BuildConfig.FLAVOR == "attFederal"
        }

        @JvmStatic
        fun isAttBased(): Boolean {
            return BuildConfig.FLAVOR == "attBase" ||
                    BuildConfig.FLAVOR == "attFedrampgovt"
                    || BuildConfig.FLAVOR == "attFedrampcomm"
        }

        @JvmStatic
        fun isCabInternal(): Boolean {
            return BuildConfig.FLAVOR == "internalBase"
        }

        @JvmStatic
        fun isRepublic(): Boolean {
            return BuildConfig.FLAVOR == "attRepublic"
        }

        @JvmStatic
        fun isSecure(): Boolean {
            // Returns true for every flavor without consulting BuildConfig.
            return true
        }
    }
}
