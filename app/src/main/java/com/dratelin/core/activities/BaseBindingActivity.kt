package com.dratelin.core.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.dratelin.data.prefs.Prefs
import dagger.android.AndroidInjection
import javax.inject.Inject

/** An activity that gets its members from the app's graph and binds its content view. */
abstract class BaseBindingActivity : AppCompatActivity() {

    @Inject
    lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so members exist before restored fragments use
        // them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
    }

    /** Hands [block] the binding [T] of the layout that setContentView set. */
    inline fun <reified T> bind(block: T?.() -> Unit) {
        val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // Call after setContentView. T needs a public constructor taking one View, or
        // getConstructor throws NoSuchMethodException.
        T::class.java.getConstructor(View::class.java).newInstance(root).block()
    }
}
