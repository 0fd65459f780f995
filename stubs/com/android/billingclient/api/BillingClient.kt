// Stand-in for Google Play Billing (com.android.billingclient:billing; the Play Store service it talks to cannot run
// here), with only the members BillingUtils calls. It answers from PlayStore below: nothing is on sale and nothing is
// owned until a test's own call puts a product on sale and pays, so every query answers unpaid. Answers come later on
// the main thread, as the library's do.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingResult(val responseCode: Int)

class Purchase internal constructor(
    val products: List<String>,
    val purchaseState: Int,
    val purchaseToken: String,
    val isAcknowledged: Boolean
) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ProductDetails internal constructor(val productId: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails internal constructor(val formattedPrice: String)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(internal val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) = PlayStore.answer {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) = PlayStore.answer {
        listener.onQueryPurchasesResponse(result(), if (isReady) PlayStore.purchases.toList() else listOf())
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
        PlayStore.answer {
            val details = params.productList.mapNotNull { product ->
                PlayStore.productsOnSale[product.productId]?.let {
                    ProductDetails(product.productId, ProductDetails.OneTimePurchaseOfferDetails(it))
                }
            }
            listener.onProductDetailsResponse(
                if (details.isEmpty() && isReady) BillingResult(BillingResponseCode.ITEM_UNAVAILABLE) else result(),
                details
            )
        }

    /** Opens the flow for the first product; it stays open until PlayStore.pay answers it. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productId = params.productDetailsParamsList.first().productDetails.productId
        if (!isReady) return result()
        if (PlayStore.purchases.any { productId in it.products }) {
            return BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED)
        }
        PlayStore.openFlows.add(this to productId)
        return result()
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
        PlayStore.answer {
            val index = PlayStore.purchases.indexOfFirst { it.purchaseToken == params.purchaseToken }
            if (index >= 0 && isReady) {
                val purchase = PlayStore.purchases[index]
                PlayStore.purchases[index] = Purchase(purchase.products, purchase.purchaseState, purchase.purchaseToken, true)
            }
            listener.onAcknowledgePurchaseResponse(
                if (index < 0 && isReady) BillingResult(BillingResponseCode.ITEM_NOT_OWNED) else result()
            )
        }

    private fun result() =
        BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    companion object {
        @JvmStatic fun newBuilder(context: Context) = Builder()
    }
}

/** The store the stand-in plays, one for the process as the Play Store is one for the device. */
object PlayStore {
    /** Products on sale: product id to formatted price. */
    val productsOnSale = LinkedHashMap<String, String>()

    /** What the user owns. */
    internal val purchases = ArrayList<Purchase>()

    /** Billing flows launched and not yet answered: the client that launched each, and its product. */
    internal val openFlows = ArrayList<Pair<BillingClient, String>>()

    /** The user pays in every open flow: each product becomes an unacknowledged purchase, told to its client. */
    fun pay() {
        openFlows.forEach { (client, productId) ->
            val purchase = Purchase(listOf(productId), Purchase.PurchaseState.PURCHASED, UUID.randomUUID().toString(), false)
            purchases.add(purchase)
            answer {
                client.listener?.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(purchase))
            }
        }
        openFlows.clear()
    }

    /** Nothing on sale, nothing owned, no flow open. */
    fun clear() {
        productsOnSale.clear()
        purchases.clear()
        openFlows.clear()
    }

    internal fun answer(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
