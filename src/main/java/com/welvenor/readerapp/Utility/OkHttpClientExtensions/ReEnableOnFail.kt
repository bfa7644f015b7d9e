package com.welvenor.readerapp.Utility.OkHttpClientExtensions

import com.welvenor.readerapp.Utility.ActivityLocker

// Activities whose locked UI is re-enabled when a request fails.
interface ReEnableOnFail{
    /**
     * The default failure handler calls reEnable on this.
     */
    val locker: ActivityLocker
}
