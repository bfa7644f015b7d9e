package com.welvenor.readerapp.models

class AccountInfo(val email: String, val verified: Boolean, val userid: Int, val purchases: List<PurchasedItem>) {
}
