package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.att.workforcemanager.sec.R

/**
 * Shown instead of the module menu when the user has no modules (location tracking only). It
 * keeps the main options menu, without the module search.
 */
class NoModuleLandingFragment : BaseMenuFragment() {

    override val searchEnabled = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_no_module_landing, container, false)
}
