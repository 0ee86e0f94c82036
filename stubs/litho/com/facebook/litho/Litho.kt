/*
 * Stand-in for Facebook's Litho, which lays out through Yoga's native library (Android only): with just the
 * members this app calls, each component renders itself as plain Android views.
 */
package com.facebook.litho

import android.content.Context
import android.view.View
import android.widget.FrameLayout

open class ComponentContext(val androidContext: Context) {
    fun getString(id: Int): String = androidContext.getString(id)
}

abstract class Component {
    abstract fun render(c: ComponentContext): View
}

class LithoView(context: Context) : FrameLayout(context) {
    companion object {
        fun create(c: ComponentContext, component: Component) = LithoView(c.androidContext).apply { addView(component.render(c)) }
    }
}
