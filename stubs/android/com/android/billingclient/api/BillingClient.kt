// Stand-in for Google Play Billing (a billing service, not rebuilt here): only the members the app
// calls. It connects and answers unpaid: no product details and no purchases until a test's own call
// registers them (registerProduct, registerPurchase), and a launched billing flow completes only when
// a test calls completeLaunchedFlow(). Listeners are called on the main thread, as Play Billing does.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

class SkuDetails

class ProductDetails(val productId: String, val name: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)
}

class Purchase(val orderId: String?, val products: List<String>, val purchaseToken: String, var isAcknowledged: Boolean = false) {
    val skus: ArrayList<String> get() = ArrayList(products)
    /**
     * Fixed here, so no purchase is ever pending, unlike Play Billing, where a purchase may be
     * PENDING.
     */
    val purchaseState: Int = PurchaseState.PURCHASED

    object PurchaseState {
        const val PURCHASED = 1
    }
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) }
fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(billingResult: BillingResult) }
fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>) }
fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) }
interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(productDetails!!)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder {
        private var list: List<ProductDetailsParams> = listOf()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            fun build() = Product(id, type)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder {
        private var list: List<Product> = listOf()
        fun setProductList(list: List<Product>) = apply { this.list = list }
        fun build() = QueryProductDetailsParams(list)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val ERROR = 6
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Ignored here, so build() succeeds without it; Play Billing's build() throws unless
         * pending purchases are enabled.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    /**
     * Always reports OK and never disconnects; Play Billing may report a failed setup or a later
     * disconnection.
     */
    fun startConnection(listener: BillingClientStateListener) = onMain { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }

    /**
     * Ignores the product type and finds only products given to registerProduct, unlike Play
     * Billing, which asks the store for products of that type.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = params.productList.mapNotNull { p -> products[p.productId] }.toMutableList()
        onMain { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found) }
    }

    /**
     * Ignores the product type and returns every registered purchase, unlike Play Billing, which
     * returns only purchases of the requested type.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val owned = synchronized(purchases) { purchases.toMutableList() }
        onMain { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned) }
    }

    /**
     * Shows nothing and ignores the activity: only the first product is remembered, and the
     * listener hears of a purchase only through completeLaunchedFlow, while Play Billing opens its
     * purchase screen.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val product = params.productDetailsParamsList.firstOrNull()?.productDetails
            ?: return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE)
        launchedFlow = this to product.productId
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        synchronized(purchases) { purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true } }
        onMain { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private val products = mutableMapOf<String, ProductDetails>()
        private val purchases = mutableListOf<Purchase>()
        private var launchedFlow: Pair<BillingClient, String>? = null
        private var orderCount = 0

        @JvmStatic fun newBuilder(context: Context) = Builder()

        /** Test control: the store offers [productId] at [formattedPrice]. */
        fun registerProduct(productId: String, formattedPrice: String) {
            products[productId] = ProductDetails(productId, productId, ProductDetails.OneTimePurchaseOfferDetails(formattedPrice))
        }

        /** Test control: the user already owns [productId]. */
        fun registerPurchase(productId: String): Purchase = newPurchase(productId)

        /** Test control: the user completes the last launched billing flow; the client's listener is told. */
        fun completeLaunchedFlow(): Purchase? {
            val (client, productId) = launchedFlow ?: return null
            launchedFlow = null
            val purchase = newPurchase(productId)
            client.onMain { client.listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase)) }
            return purchase
        }

        /** Test control: back to an empty store. */
        fun reset() {
            products.clear()
            synchronized(purchases) { purchases.clear() }
            launchedFlow = null
        }

        private fun newPurchase(productId: String): Purchase {
            orderCount++
            val purchase = Purchase("GPA.stand-in-$orderCount", listOf(productId), "token-$productId-$orderCount")
            synchronized(purchases) { purchases.add(purchase) }
            return purchase
        }
    }
}
