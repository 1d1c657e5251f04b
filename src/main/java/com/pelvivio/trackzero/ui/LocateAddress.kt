package com.pelvivio.trackzero.ui

import android.content.Context
import android.location.Address
import android.location.Geocoder

// Primera dirección que el Geocoder encuentra para la búsqueda; null si falla o no hay resultados.
fun locateAddress(ctx: Context, q: String): Address? =
    runCatching { Geocoder(ctx).getFromLocationName(q, 1) }.getOrNull()?.firstOrNull()
