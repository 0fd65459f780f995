/*
 * Wraps a Play Billing client for one one-time product, whose id comes from a string resource, and
 * reports results through the two constructor callbacks. Callers start with connect, which can
 * take an action code; once the client is ready, connect queries owned purchases and then runs the
 * action. Owned and newly bought purchases go through handlePurchase, which acknowledges them if
 * needed before reporting them as purchased. Two preference keys persist between runs: a restore
 * flag, set when an owned purchase is found, and a cached formatted price.
 */
package com.fenbevik.n.calendar.common

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.views.activities.BaseActivity
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The opt-in allows the GlobalScope launches, which post callbacks to the main dispatcher outside
 * any activity lifecycle.
 */
@OptIn(DelicateCoroutinesApi::class)
class BillingUtils(
    val context: BaseActivity
    , val onPurchaseState: (RemovedAdsState) -> Unit = {}
    , val onRestoreSuccess: (isSuccess: Boolean) -> Unit = {}
): PurchasesUpdatedListener {

    // These are the action codes connect accepts; checkAction's when ignores any other value.
    companion object {
        const val ACTION_PURCHASE = 1
        const val ACTION_RESTORE = 2
        const val ACTION_GET_PRICE = 3
    }

    // This instance is registered as the listener, so results of launchBillingFlow arrive in
    // onPurchasesUpdated.
    private val mBillingClient: BillingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases().setListener(this).build()

    // Runs after acknowledgement; only an OK response reports the purchase and logs the success
    // event, and other codes report nothing.
    var ackPurchase = AcknowledgePurchaseResponseListener { billingResult ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            onPurchaseState.invoke(RemovedAdsState.CHECKED_PURCHASED)
            LogEventAnalytics(context).logEvent("purchase_remove_adss_success")
        }
    }

    // A null action only refreshes purchase state. If the client is already connected,
    // checkPurchase runs for every action, including ACTION_GET_PRICE; on a new connection it is
    // skipped for ACTION_GET_PRICE. A failed setup invokes no callback.
    fun connect(action: Int? = null) {
        if (mBillingClient.isReady) {
            checkPurchase()
            action?.let {
                checkAction(it)
            }
        } else {
            mBillingClient.startConnection(object : BillingClientStateListener{
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        //set check purchase
                        if (action == null || action != ACTION_GET_PRICE) {
                            checkPurchase()
                        }

                        //get price and make request purchase
                        action?.let { checkAction(it) }
                    }
                }

                // Nothing happens on disconnect; a later connect call is what handles it.
                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

    // Runs the requested action: purchase, restore or get price.
    // The stored purchase state decides purchase and restore results.
    private fun checkAction(action: Int) {
        // The flag is read at once, so it reflects earlier checkPurchase results, not the query
        // connect has just started, which writes the flag later in its callback.
        val rs = PrefUtils(context).getValue("KEY_RESTORE_ADS_STATE", false)
        when(action) {
            ACTION_PURCHASE -> {
                if (rs) {
                    GlobalScope.launch(Dispatchers.Main) {
                        onPurchaseState.invoke(RemovedAdsState.CHECKED_PURCHASED)
                    }
                } else {
                    requestPurchase()
                }
            }
            ACTION_RESTORE -> {
                // For example, if the flag is true, the caller gets CHECKED_PURCHASED and then
                // onRestoreSuccess(true); if it is false, the caller gets CHECKED_NOT_PURCHASED
                // and then false.
                GlobalScope.launch(Dispatchers.Main) {
                    if (rs) {
                        onPurchaseState.invoke(RemovedAdsState.CHECKED_PURCHASED)
                        onRestoreSuccess.invoke(true)
                    } else {
                        onPurchaseState.invoke(RemovedAdsState.CHECKED_NOT_PURCHASED)
                        onRestoreSuccess.invoke(false)
                    }
                }
            }
            ACTION_GET_PRICE -> {
                //request purchase
                requestPurchase()
            }
        }
    }

    // Check In-App Purchase
    private fun checkPurchase() {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        // A non-OK response invokes no callback, so the caller's state stays as it was.
        mBillingClient.queryPurchasesAsync(queryPurchasesParams) { result, purchases ->
            val responseCode = result.responseCode
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                var isFound = false
                for (purchase in purchases) {
                    // Only the first product id of each purchase is compared, and purchases that
                    // are not yet PURCHASED are skipped.
                    if (purchase.products.firstOrNull() == context.getString(R.string.product_id_removed_ads)
                        && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                    ) {
                        // The flag is written after handlePurchase starts acknowledgement, so it
                        // is stored whatever the acknowledgement result is.
                        GlobalScope.launch(Dispatchers.Main) {
                            handlePurchase(purchase)
                            val prefUtils = PrefUtils(context)
                            prefUtils.putValue("KEY_RESTORE_ADS_STATE", true)
                        }
                        isFound = true
                    }
                }
                // CHECKED_NOT_PURCHASED is sent only when no purchase matched; a match never sends
                // a negative result from here.
                if (!isFound) {
                    GlobalScope.launch(Dispatchers.Main) {
                        onPurchaseState.invoke(RemovedAdsState.CHECKED_NOT_PURCHASED)
                    }
                }
            }
        }
    }

    // Queries details for the single product, then either caches its price or opens the purchase
    // flow, depending on whether a price is already cached.
    private fun requestPurchase() {
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(context.getString(R.string.product_id_removed_ads))
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build())
            )
            .build()

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams) { result, productDetailsList ->
            // You will receive ProductDetails here.
            if (result.responseCode == BillingClient.BillingResponseCode.OK
                && productDetailsList.first().productId == context.getString(R.string.product_id_removed_ads)) {
                // While no price is cached, a call only saves the formatted price and returns. For
                // example, GET_PRICE on a fresh install stores the price, and a later PURCHASE
                // launches the flow. If there is no one-time offer, an empty string is saved, so
                // the next call stores again.
                if (PrefUtils(context).getValue("KEY_PRICE_ADS", "").isEmpty()) {
                    PrefUtils(context).putValue("KEY_PRICE_ADS", productDetailsList.first().oneTimePurchaseOfferDetails?.formattedPrice ?: "")
                    return@queryProductDetailsAsync
                }

                val productDetailsParams = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetailsList.first()).build()
                )

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParams)
                    .build()
                // The result of this flow arrives through onPurchasesUpdated, not here.
                mBillingClient.launchBillingFlow(context, billingFlowParams)
            }
        }
    }

    // Cancelled or failed flows report nothing. Callbacks here run without switching to the main
    // dispatcher. With handlePurchase, one purchase can produce CHECKED_PURCHASED more than once,
    // so callers must tolerate repeats.
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
            for (purchase in purchases) {
                if (purchase.products.firstOrNull() == context.getString(R.string.product_id_removed_ads)
                    && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                ) {
                    handlePurchase(purchase)
                    onPurchaseState.invoke(RemovedAdsState.CHECKED_PURCHASED)
                }
            }
        }
    }

    // An unacknowledged purchase is reported through ackPurchase once acknowledgement succeeds; an
    // acknowledged one is reported and logged at once. Any other state does nothing.
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), ackPurchase)
            } else {
                onPurchaseState.invoke(RemovedAdsState.CHECKED_PURCHASED)
                LogEventAnalytics(context).logEvent("purchase_remove_adss_success")
            }
        }
    }

    // Releases the billing client's connection.
    fun endConnection() {
        mBillingClient.endConnection()
    }
}
