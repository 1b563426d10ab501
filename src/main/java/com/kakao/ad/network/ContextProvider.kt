/*
 * Keeps one process-wide Context, storing the application context or, when that is null, the given
 * context itself. init must run before getContext or hasPermission, because reading the unset
 * lateinit field throws.
 */
package com.kakao.ad.network

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Holds the host's application context, handed in through init.
 */
object ContextProvider {
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun getContext(): Context = appContext

    fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
}
