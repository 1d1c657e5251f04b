/*
 * Forwards the manual screen's location request unchanged to fetchLocation, passing the same state
 * holders.
 */
package com.pelvivio.trackzero.ui

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun fetchManualLocation(
    ctx: Context,
    lat: MutableState<Double>,
    lon: MutableState<Double>,
    acc: MutableState<Float>,
    status: MutableState<String>,
) = fetchLocation(ctx, lat, lon, acc, status)
