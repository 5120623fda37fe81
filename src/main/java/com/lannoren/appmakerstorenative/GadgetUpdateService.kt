/*
 * Background service that syncs app status and changed gadgets from the server into Realm. start()
 * queues an intent that may carry a ResultReceiver. onHandleIntent runs startUpdating on the
 * worker thread: it fetches and stores the app status, then asks RealmContentManager for the set
 * of changed gadgets. updateGadgets then refreshes those gadgets, with one full-content request
 * when there are more than ten, or one request per gadget while showing a progress notification. A
 * "promo" gadget also triggers a separate promo-content fetch. The static mIsStopped flag, set by
 * stop(), lets the loops end early.
 */
package com.lannoren.appmakerstorenative

import android.app.Activity
import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.os.ResultReceiver

import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent
import com.lannoren.appmakerstorenative.data.realm.WidgetUpdates
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.managers.RealmContentManager
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter
import com.lannoren.appmakerstorenative.utils.LauncherUtils
import com.lannoren.appmakerstorenative.utils.ListUtils

import io.realm.Realm

import retrofit.RetrofitError

class GadgetUpdateService : IntentService(GadgetUpdateService::class.java.name) {

    /**
     * Holds the most recent intent, so sendUpdateResult replies to that intent's receiver.
     */
    private var mIntent: Intent? = null
    private var mIsRunning: Boolean = false
    private var mApi: LannorenApi? = null
    private lateinit var mApiVersion: String
    private lateinit var mAppUid: String

    override fun onCreate() {
        super.onCreate()
        // Clearing the flag here means a stop() aimed at an earlier instance does not halt this
        // new one.
        mIsStopped = false
        mApiVersion = applicationContext.getString(R.string.api_version)
        mAppUid = applicationContext.getString(R.string.api_key)
        // The later calls use mApi!!, so this must be non-null by the time an update runs.
        mApi = AMSApplication.get(this).apiComponent?.api
    }

    override fun onHandleIntent(intent: Intent?) {
        mIntent = intent
        // Only the first intent handled by this instance starts an update. mIsRunning is never
        // cleared in this class. A later intent arrives after that update is done and gets its
        // result at once.
        if (!mIsRunning) {
            mIsRunning = true
            startUpdating()
        } else {
            sendUpdateResult()
        }
    }

    private fun startUpdating() {
        val realm = Realm.getDefaultInstance()
        try {
            val appStatusRequest = mApi!!.getAppStatusRequest(mApiVersion, mAppUid)
            val realmContentManager = RealmContentManager.getInstance()
            realmContentManager.updateAppStatus(realm, appStatusRequest)
            val widgetUpdates = realmContentManager.getWidgetUpdates(realm, appStatusRequest)
            // Gadget work runs only when the set has at least one entry.
            if (widgetUpdates.size > 0) {
                updateGadgets(realm, widgetUpdates)
            }
        } catch (e: RetrofitError) {
            e.printStackTrace()
        } finally {
            // The Realm is closed on every path, including when updatePromoGadget throws a
            // RetrofitError.
            realm.close()
        }

        sendUpdateResult()
    }

    private fun updateGadgets(realm: Realm, widgetUpdatesSet: Set<WidgetUpdates>) {
        val realmContentManager = RealmContentManager.getInstance()

        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(applicationContext, LauncherUtils.GADGETS_UPDATE_CHANNEL)
        builder.setSmallIcon(R.mipmap.ic_launcher)

        // Set to the id of a gadget whose key is "promo". If several match, the last one seen
        // wins.
        var promoGadgetId: Long? = null

        // Many updates: load the whole app content in one request instead of one request per gadget
        if (widgetUpdatesSet.size > 10) {
            builder.setContentTitle(getString(R.string.notification_updating_gadgets))
            notificationManager.notify(NOTIFICATION_ID, builder.build())
            // A device id is sent only for users who are not authorized. Authorized users send
            // null.
            val androidId = if (UserToken.isAuthorized()) null else AndroidIdDeviceParameter.generateAndroidId(this)
            try {
                val appContent = mApi!!.getAppContent(mApiVersion, mAppUid, androidId, null)
                realmContentManager.updateAppContent(realm, appContent)
                if (!mIsStopped && !ListUtils.isEmpty(appContent!!.gadgets)) {
                    for (widgetUpdates in widgetUpdatesSet) {
                        // Each update is matched by id, and updates with no matching gadget in the
                        // response are skipped.
                        val gadget = appContent.gadgets.firstOrNull{it.id == widgetUpdates.id}
                        gadget?.let {
                            gadget.updatedAt = widgetUpdates.updatedAt
                            realmContentManager.addGadgetToRealm(realm, gadget)
                            if (gadget.key == "promo") {
                                promoGadgetId = gadget.id
                            }
                        }
                    }
                }
            } catch (e: RetrofitError) {
                e.printStackTrace()
            }

        } else {
            var i = 0
            for (widgetUpdates in widgetUpdatesSet) {
                if (mIsStopped) break
                // With 3 updates, the titles read (0/3), (1/3) and (2/3). The counter moves before
                // the request, so a failed fetch still advances it.
                builder.setContentTitle(getString(R.string.notification_updating_gadgets) + " ($i/" + widgetUpdatesSet.size + ")").setProgress(widgetUpdatesSet.size, i, false)
                notificationManager.notify(NOTIFICATION_ID, builder.build())
                i++
                try {
                    val gadget = mApi!!.getGadget(mApiVersion, mAppUid, widgetUpdates.id)
                    gadget.updatedAt = widgetUpdates.updatedAt
                    // If stop() arrives during the request, the fetched gadget is not stored.
                    if (!mIsStopped) {
                        realmContentManager.addGadgetToRealm(realm, gadget)
                    }
                    if (gadget.key == "promo") {
                        promoGadgetId = gadget.id
                    }
                } catch (e: RetrofitError) {
                    // A failed gadget is logged, and the loop goes on to the next one.
                    e.printStackTrace()
                }

            }
        }
        // Promo content is fetched in its own request once all gadgets are done. A RetrofitError
        // there propagates to startUpdating's catch, after the notification is cancelled.
        try {
            if (promoGadgetId != null) {
                updatePromoGadget(promoGadgetId as Long)
            }
        } finally {
            notificationManager.cancel(NOTIFICATION_ID)
        }
    }

    /**
     * Fetches the promo content before it opens Realm. In one transaction it deletes the first
     * stored RealmPromoContent through deleteCascade and inserts the new content. A null response
     * leaves no promo content stored.
     */
    private fun updatePromoGadget(gadgetId: Long) {
        val promoContent = mApi!!.getPromoContent(mApiVersion, mAppUid, gadgetId)
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            val realmPromoContent = realm.where(RealmPromoContent::class.java).findFirst()
            realmPromoContent?.deleteCascade()
            if (promoContent != null) {
                realm.insertOrUpdate(promoContent)
            }
        }
        realm.close()
    }

    /**
     * Replies only when the handled intent carried a receiver. The code is always RESULT_OK with
     * an empty bundle.
     */
    private fun sendUpdateResult() {
        if (mIntent != null && mIntent!!.hasExtra(UPDATE_RECEIVER)) {
            val resultReceiver = mIntent!!.getParcelableExtra<ResultReceiver>(UPDATE_RECEIVER)
            resultReceiver?.send(Activity.RESULT_OK, Bundle.EMPTY)
        }
    }

    companion object {

        /**
         * Used both for the progress notification and for its cancel in updateGadgets.
         */
        val NOTIFICATION_ID = 3
        val UPDATE_RECEIVER = "id.gensapp.apps.appKDBTimeTravel.update_receiver"

        @Volatile
        private var mIsStopped = false

        /**
         * Each call queues one intent, and IntentService handles queued intents one at a time.
         */
        fun start(context: Context, resultReceiver: ResultReceiver?) {
            val intent = Intent(context, GadgetUpdateService::class.java)
            if (resultReceiver != null) {
                intent.putExtra(UPDATE_RECEIVER, resultReceiver)
            }
            context.startService(intent)
        }

        /**
         * The running onHandleIntent is not interrupted. It sees the flag only at the mIsStopped
         * checks in updateGadgets.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, GadgetUpdateService::class.java))
            mIsStopped = true
        }

    }
}
