@file:JvmName("StoreAdapterKt")

package com.welvenor.readerapp

import android.view.View
import android.view.animation.AnimationUtils

    fun setAnimation(view: View) {
        val animation = AnimationUtils.loadAnimation(view.context,
                R.anim.fade_in
        )
        view.startAnimation(animation)
    }
