// Stand-in del mapa (Google Maps es un renderer que no corre aquí): solo el punto lat/lon.
package com.google.android.gms.maps.model

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
