package com.dratelin.core.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.android.support.AndroidSupportInjection

/** A bottom sheet that shows [layoutId] and, when it asks for it, gets its members from the app's graph. */
abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    abstract val layoutId: Int

    /**
     * Subclasses that take nothing from the graph return false.
     */
    open fun enableDependencyInjection(): Boolean = true

    override fun onAttach(context: Context) {
        // Injection has to come before super.onAttach.
        if (enableDependencyInjection()) AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId, container, false)
}
