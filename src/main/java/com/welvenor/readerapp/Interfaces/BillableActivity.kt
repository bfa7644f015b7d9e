/*
 * Callbacks an activity implements to receive billing readiness, product details, purchase updates
 * and a successful purchase.
 */
package com.welvenor.readerapp.Interfaces

import android.app.Activity
import com.android.billingclient.api.ProductDetails

interface BillableActivity {
    fun onBillingReady()
    fun onSKUdetailsUpdated(skuDetails : List<ProductDetails>)
    fun onPurchasesUpdated()
    fun onPurchaseSucessful(curActivity: Activity)
}
