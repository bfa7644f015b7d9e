/*
 * An account's email, user id and purchased items.
 */
package com.welvenor.readerapp.models

class AccountInfo(val email: String, val userid: Int, val purchases: List<PurchasedItem>) {
}
