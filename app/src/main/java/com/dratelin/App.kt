/*
 * Starts the app's Dagger graph, built by the generated component's factory, with this
 * application.
 */
package com.dratelin

import com.dratelin.di.DaggerAppComponent
import dagger.android.AndroidInjector
import dagger.android.DaggerApplication

class App : DaggerApplication() {
    override fun applicationInjector(): AndroidInjector<App> = DaggerAppComponent.factory().create(this)
}
