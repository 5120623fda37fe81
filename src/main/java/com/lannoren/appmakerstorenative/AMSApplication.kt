/*
 * Sets up app-wide services once per process in onCreate: the Dagger API component first, then
 * Realm, the user token, the app content settings and the notification channels, in that order.
 * Other classes reach the single instance through get() and read apiComponent from it.
 */
package com.lannoren.appmakerstorenative

import android.content.Context
import android.support.multidex.MultiDexApplication

import com.lannoren.appmakerstorenative.dagger.ApiComponent
import com.lannoren.appmakerstorenative.dagger.ApiModule
import com.lannoren.appmakerstorenative.dagger.DaggerApiComponent
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.managers.RealmUtils
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.LauncherUtils

class AMSApplication : MultiDexApplication() {

    /**
     * Stays null until onCreate runs initDaggerComponents, and only this class can set it.
     */
    var apiComponent: ApiComponent? = null
        private set

    override fun onCreate() {
        super.onCreate()
        initDaggerComponents()
        RealmUtils.initRealm(this)
        UserToken.init()
        initAppContent()
        LauncherUtils.createNotificationChannels(this)
    }

    private fun initDaggerComponents() {
        apiComponent = DaggerApiComponent.builder()
                .apiModule(ApiModule(this))
                .build()
    }

    private fun initAppContent() {
        val appContentSettings = AppContentSettings.getInstance()
        appContentSettings.init()
    }

    companion object {

        /**
         * The cast throws ClassCastException if the application context is not an AMSApplication.
         */
        operator fun get(context: Context): AMSApplication {
            return context.applicationContext as AMSApplication
        }
    }
}
