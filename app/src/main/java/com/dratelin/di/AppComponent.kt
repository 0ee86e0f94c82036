/*
 * Sets up the Dagger graph: the component builds the app's injector, and the module adds injectors
 * for the details activity and comments sheet, plus bindings for the context, custom tabs and the
 * LMS API. Nothing is scoped, so each injection of LmsApi builds a new Retrofit instance, reading
 * the base URL at that time.
 */
package com.dratelin.di

import android.content.Context
import androidx.browser.customtabs.CustomTabsIntent
import com.dratelin.App
import com.dratelin.attachment.AttachmentDetailsActivity
import com.dratelin.attachment.comments.AttachmentCommentsBottomSheetFragment
import com.dratelin.data.network.LmsApi
import com.dratelin.data.prefs.Prefs
import dagger.Component
import dagger.Module
import dagger.Provides
import dagger.android.AndroidInjectionModule
import dagger.android.AndroidInjector
import dagger.android.ContributesAndroidInjector
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Component(modules = [AndroidInjectionModule::class, AppModule::class])
interface AppComponent : AndroidInjector<App> {
    @Component.Factory
    interface Factory : AndroidInjector.Factory<App>
}

@Module
abstract class AppModule {
    @ContributesAndroidInjector
    abstract fun attachmentDetailsActivity(): AttachmentDetailsActivity

    @ContributesAndroidInjector
    abstract fun attachmentCommentsBottomSheetFragment(): AttachmentCommentsBottomSheetFragment

    companion object {
        @Provides
        fun context(app: App): Context = app

        @Provides
        fun customTabsIntent(): CustomTabsIntent = CustomTabsIntent.Builder().build()

        /** The LMS at the base URL of the settings; the signed-in user's token goes with each call. */
        @Provides
        fun lmsApi(prefs: Prefs): LmsApi = Retrofit.Builder()
            .baseUrl(prefs.baseUrl)
            .client(OkHttpClient.Builder().addInterceptor {
                // The token is read on every request, so a newly stored token applies from the
                // next call without rebuilding the client.
                it.proceed(it.request().newBuilder().header("Authtoken", prefs.authenticationToken.orEmpty()).build())
            }.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LmsApi::class.java)
    }
}
