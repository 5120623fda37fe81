package com.lannoren.appmakerstorenative.utils

import com.lannoren.appmakerstorenative.BuildConfig

/**
 * Tells custom builds of the app apart by their flavor.
 */
class CustomAppVerifier {
    companion object {
        /** The WeGou build keeps its gadgets on logout. */
        fun isWeGou(): Boolean = BuildConfig.FLAVOR.equals("wegou", ignoreCase = true)
    }
}
