/*
 * Drives MainActivity and SettingActivity to check the banner in layout_ads. There is no banner in
 * the first day after install and an AdView after it. Once the remove-ads purchase is paid, the
 * strip is emptied and set to zero height, and the calendar grows by exactly that height. Each
 * test seeds KEY_FIRST_INSTALL and PlayStore.productsOnSale before opening activities, then idles
 * the main looper after each step so posted work runs before the asserts. tearDown calls
 * PlayStore.clear and resetDatabase after every test.
 */
package com.fenbevik.n.calendar.views.activities

import android.view.View
import android.widget.LinearLayout
import com.android.billingclient.api.PlayStore
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.RemovedAdsState
import com.fenbevik.n.calendar.extensions.getHeightAds
import com.fenbevik.n.calendar.resetDatabase
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BannerAdsTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        PlayStore.clear()
        resetDatabase()
    }

    @Test
    fun noBannerWithinTheFirstDay() {
        // Nothing writes KEY_FIRST_INSTALL here, unlike the other two tests, so the first-day rule
        // must leave the strip hidden, empty and zero tall.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val ads = main.findViewById<LinearLayout>(R.id.layout_ads)
        assertEquals(View.GONE, ads.visibility)
        assertEquals(0, ads.childCount)
        assertEquals(0, ads.layoutParams.height)
    }

    @Test
    fun bannerAfterADayIsRemovedOnceTheUserPays() {
        // 25 × 3,600,000 ms is 25 hours, one hour past the first day, so MainActivity loads a
        // banner.
        PrefUtils(app).putValue("KEY_FIRST_INSTALL", System.currentTimeMillis() - 25 * 3_600_000L)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        val main = controller.get()
        val ads = main.findViewById<LinearLayout>(R.id.layout_ads)
        assertTrue(ads.getChildAt(0) is AdView)
        assertEquals(main.getHeightAds(), ads.layoutParams.height)
        // The calendar height with the banner shown; after the purchase it must grow by exactly
        // getHeightAds.
        val calendarHeight = main.getHeightFragment()

        // Remove-ads in the settings hub: the hub fetches the price as it opens, so one tap opens the billing flow.
        PlayStore.productsOnSale[app.getString(R.string.product_id_removed_ads)] = "$1.99"
        main.findViewById<View>(R.id.settingImg).performClick()
        // MainActivity is paused and stopped as it would be beneath the settings screen, so
        // restart().resume() later replays its return to the front.
        controller.pause().stop()
        val settings = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        settings.findViewById<View>(R.id.cl_remove_ads).findViewById<View>(R.id.llContainer).performClick()
        ShadowLooper.idleMainLooper()
        // Completes the open billing flow as paid; the idle after it lets the purchase result be
        // stored as CHECKED_PURCHASED.
        PlayStore.pay()
        ShadowLooper.idleMainLooper()
        assertEquals(RemovedAdsState.CHECKED_PURCHASED.value, PrefUtils(app).getValue("KEY_PURCHASED_ADS_STATE", -1))

        // The same MainActivity instance and the same ads view are checked, so the banner must go
        // away on return without recreating the activity.
        controller.restart().resume()
        ShadowLooper.idleMainLooper()
        assertEquals(0, ads.childCount)
        assertEquals(0, ads.layoutParams.height)
        assertEquals(calendarHeight + main.getHeightAds(), main.getHeightFragment())
    }

    @Test
    fun bannerStaysWhenTheUserLeavesTheBillingFlowUnpaid() {
        PrefUtils(app).putValue("KEY_FIRST_INSTALL", System.currentTimeMillis() - 25 * 3_600_000L)
        PlayStore.productsOnSale[app.getString(R.string.product_id_removed_ads)] = "$1.99"
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        settings.findViewById<View>(R.id.cl_remove_ads).findViewById<View>(R.id.llContainer).performClick()
        ShadowLooper.idleMainLooper()
        // The billing flow was opened but PlayStore.pay is never called, so no purchase is stored
        // and a new MainActivity still shows an AdView.
        settings.finish()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertTrue(main.findViewById<LinearLayout>(R.id.layout_ads).getChildAt(0) is AdView)
    }
}
