/*
 * Wraps a purchase as a suspend function object that, when run, calls the fragment's
 * acknowledgePurchase for it. The scope argument is unused.
 */
package com.welvenor.readerapp.Fragments

import com.android.billingclient.api.Purchase

import kotlinx.coroutines.CoroutineScope

internal class AcknowledgePurchaseTask(val fragment: BillingFragment, val purchase: Purchase) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.acknowledgePurchase(purchase)
    }
}
