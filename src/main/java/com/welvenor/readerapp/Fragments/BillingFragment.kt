/*
 * Connects the app to Google Play Billing and mirrors in-app purchases to the app's backend.
 * Creating the view builds a BillingClient and starts connecting. A successful connection stores
 * the host activity as a BillableActivity and calls onBillingReady, after which the host can query
 * product details. Those details gate makePurchase, which launches Play's purchase flow. Each
 * successful purchase update is posted to the backend and then acknowledged, while queryPurchases
 * re-sends every owned in-app purchase to a restore endpoint.
 */
package com.welvenor.readerapp.Fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.welvenor.readerapp.ComicViewActivity
import com.welvenor.readerapp.Interfaces.BillableActivity
import com.welvenor.readerapp.LoginActivity
import com.welvenor.readerapp.R
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.RequestGen
import com.welvenor.readerapp.models.PurchaseTransaction

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The fragment is its own BillingClient's purchases-updated and connection-state listener, so Play
 * callbacks arrive in the overrides below.
 */
class BillingFragment : Fragment(), PurchasesUpdatedListener, BillingClientStateListener,
    AcknowledgePurchaseResponseListener {
    private lateinit var billingClient: BillingClient
    /**
     * Assigned only in onBillingSetupFinished, so any method here that reaches it before a
     * successful setup throws for an uninitialized lateinit property.
     */
    lateinit var connectedActivity: BillableActivity
    private val client = OkHttpClient()
    /**
     * Replaced by a fresh copy of the owned-purchase list each time a queryPurchases result
     * arrives, and unset before the first one.
     */
    lateinit var mypurchases : ArrayList<Purchase>
    /**
     * Becomes true on an OK setup result and false on an ERROR result or a service disconnect.
     */
    var isConnected = false
    /**
     * Set by the first product-details response and never reset; makePurchase returns at once
     * while it is false.
     */
    var detailsReceived = false
    var mySkuDetails: List<SkuDetails> = ArrayList()
    var myProductDetails : List<ProductDetails> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_billing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Connecting is asynchronous and reports to onBillingSetupFinished, so product queries
        // should wait until the host receives onBillingReady.
        billingClient = BillingClient.newBuilder(view.context)
            .setListener(this).enablePendingPurchases().build()
        billingClient.startConnection(this)
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        billingResult.responseCode
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Only an OK result with a non-null list reaches handlePurchase; cancelled or failed
        // updates are passed over.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else {
            billingResult.responseCode
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        billingResult.responseCode
        if(billingResult.responseCode == BillingClient.BillingResponseCode.ERROR){
            isConnected = false
        }
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
            isConnected = true

            // Whichever check matches, the host is stored as a BillableActivity; if neither
            // matches and nothing was stored earlier, the call to onBillingReady throws.
            if(activity is ComicViewActivity){
                connectedActivity = activity as BillableActivity
            }
            if(activity is BillableActivity){
                connectedActivity = activity as BillableActivity
            }
            connectedActivity.onBillingReady()
        }
    }

    override fun onBillingServiceDisconnected() {
        isConnected = false
    }

    /**
     * Overwrites the stored details instead of merging them and forwards them to the host;
     * billingResult is not inspected, so an empty list from a failed query also sets
     * detailsReceived.
     */
    fun onProductDetailsResponse(
        billingResult: BillingResult,
        productList: MutableList<ProductDetails>
    ) {
        Log.i("BillingFragment", "onProductDetailsResponse()" )
        myProductDetails = productList
        detailsReceived = true
        connectedActivity.onSKUdetailsUpdated(myProductDetails)
        Log.i("BillingFragment", "calling onSKUdetailsUpdated function on connected Activity." )
    }
    fun makePurchase(activity: Activity, productID: String) {
        // The check below reads this flag as soon as checkAuthorized returns, so it only sees
        // false if the failure lambda has already run by then.
        var authorized = true
        LoginManager.checkAuthorized(activity, {
            authorized = true

        },
        {
            authorized = false

        }
        )
        // When not authorized, a dialog is shown on the UI thread whose LOG IN button opens
        // LoginActivity, and no purchase flow starts.
        if (authorized == false){
            activity.runOnUiThread {
                AlertDialog.Builder(context)
                    .setTitle("Login Required")
                    .setMessage("Please log in before attempting to make a purchase.")
                    .setOnDismissListener {
                    }
                    .setNegativeButton("LOG IN"){_, _ ->
                        Log.d("AlertGen", "User clicked LOG IN.")
                        activity.startActivity(Intent(activity, LoginActivity::class.java))
                    }
                    .show()
            }
            return
        }
if(detailsReceived == false){ return }

        // The first product whose id equals productID exactly launches the flow; if none matches,
        // the method returns without any feedback.
        for(productDetails in myProductDetails){
            if(productDetails.productId == productID){
                val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                )

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

                // Launch the billing flow
                val result = billingClient.launchBillingFlow(activity, billingFlowParams)
                Log.i("BILLING", result.toString())
                return
            }
        }
    }

    /**
     * The order id serves as the backend transaction id and only the first SKU is sent; a purchase
     * without an order id is neither sent nor acknowledged here.
     */
    fun handlePurchase(purchase: Purchase){
        val orderID = purchase.orderId
        orderID?.let { sendPurchaseToBackEnd(it, purchase.skus.get(0), purchase, true) }
    }

    /**
     * Posts the whole list to the restore endpoint, with the authorized flag passed on to
     * RequestGen.
     */
    fun updatePurchasesInBackend(purchases: ArrayList<PurchaseTransaction>, authorized: Boolean){

        val request = RequestGen.postJson(purchases, "/account/restorePurchases", authorized)
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }
            override fun onResponse(call: Call, response: Response) {
                val jsonData = response.body?.string()
                // The host is notified on every HTTP response, error status codes included,
                // because response.code is only logged.
                connectedActivity.onPurchasesUpdated()
                Log.i("BillingFragment", "sendPurchaseToBackEnd Response: " + jsonData)
                Log.i("BillingFragment", "Code: " + response.code)
            }
        })
    }

    /**
     * Wraps the ids in a PurchaseTransaction tagged "Android" and posts it to the add-purchase
     * endpoint; acknowledgment is chained after the response so the backend records the purchase
     * first.
     */
    fun sendPurchaseToBackEnd(transactionID: String, productID: String, purchase: Purchase, authorized: Boolean){
        val transaction = PurchaseTransaction(productID, transactionID, "Android")
        val request = RequestGen.postJson(transaction, "/account/addPurchase", authorized)
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }
            override fun onResponse(call: Call, response: Response) {
                val jsonData = response.body?.string()
                Log.i("BillingFragment", "sendPurchaseToBackEnd Response: " + jsonData)
                Log.i("BillingFragment", "Code: " + response.code)
                // Acknowledgment runs on an IO coroutine for every response, whatever its status
                // code, because acknowledgePurchase is a suspend function and OkHttp callbacks do
                // not run inside a coroutine.
                CoroutineScope(Dispatchers.IO).launch {
                    acknowledgePurchase(purchase)
                }
            }
        })
    }

    /**
     * Reports success to the host before checking the purchase state, so the host is told about
     * pending purchases too.
     */
    suspend fun acknowledgePurchase(purchase: Purchase){
        // requireActivity throws IllegalStateException if the fragment is no longer attached when
        // the backend reply arrives.
        connectedActivity.onPurchaseSucessful(requireActivity())

        Log.i("BillingClient", "Acknowledging purchase...")

        // Pending or unspecified purchases are not acknowledged, and purchases already marked
        // acknowledged are not acknowledged again; the listener ignores the outcome.
        if (purchase.purchaseState === Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                val acknowledgePurchaseResponseListener =
                    AcknowledgePurchaseResponseListener { }

                withContext(Dispatchers.IO){
                    billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams.build(),
                        acknowledgePurchaseResponseListener
                    )
                }
            }
        }
    }
    /**
     * Single-id variant: builds a one-item list and otherwise matches the list overload below.
     */
    fun querySkuDetails(productID: String) {
        val productIDs = ArrayList<String>()
        productIDs.add(productID)
        val products = ArrayList< QueryProductDetailsParams.Product>()

        for(id in productIDs){
            val product =
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            products.add(product)
        }

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build()


        // Each returned product is logged with its formatted one-time price, or a placeholder when
        // it has none, and the list is then handed on.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult,
         productDetailsList ->
            Log.i("BillingFragment", "Here's the Results from Google...")
            for(sku in productDetailsList){
                Log.i("BillingFragment", sku.productId + " : " + sku.name+ " : " + (sku.oneTimePurchaseOfferDetails?.formattedPrice?:"No Price...") )
            }


            // process returned productDetailsList
            onProductDetailsResponse(billingResult, productDetailsList)
        }
    }

    /**
     * Queries every id as an INAPP product in one request; because the response replaces
     * myProductDetails, querying ["a","b"] and then querySkuDetails("c") leaves only c's details.
     */
    fun querySkuDetails(productIDs: ArrayList<String>) {

        val products = ArrayList< QueryProductDetailsParams.Product>()

        for(id in productIDs){
            val product =
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            products.add(product)
        }

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build()


        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult,
                                                                            productDetailsList ->
            Log.i("BillingFragment", "Here's the Results from Google...")
            for(sku in productDetailsList){
                Log.i("BillingFragment", sku.productId + " : " + sku.name+ " : " + (sku.oneTimePurchaseOfferDetails?.formattedPrice?:"No Price...") )
            }


            // process returned productDetailsList
            onProductDetailsResponse(billingResult, productDetailsList)
        }
    }

    /**
     * Fetches owned INAPP purchases and sends all of them to the backend, whether or not the user
     * is logged in.
     */
    fun queryPurchases(activity: Activity){
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult, purchaseList ->
            mypurchases = ArrayList(purchaseList)
            var purchases = ArrayList<PurchaseTransaction>()
            for(purchase in purchaseList){
                if(purchase != null){
                    // Unlike handlePurchase, this uses the purchase token as the transaction id,
                    // and it takes only the first product of each purchase.
                    purchases.add(PurchaseTransaction(purchase.products.get(0), purchase.purchaseToken, "Android"))
                }
            }

            // The auth check only decides the authorized flag; both branches send the same list.
            LoginManager.checkAuthorized(activity,
                {
                    updatePurchasesInBackend(purchases, true)
                },

                {
                    updatePurchasesInBackend(purchases, false)
                })
        }
    }
}
