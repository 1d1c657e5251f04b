// Stand-in del servicio de geocodificación (un servidor que aquí no hay; bajo Robolectric el Geocoder
// de la plataforma no tiene servicio detrás): Geocoder.getFromLocationName responde con los lugares
// que tiene el dispositivo (el lanzador los registra con `lugar TEXTO = LAT LON`). Un lugar coincide
// si contiene cada palabra de la búsqueda; si ninguno coincide, no hay resultados.
// Se registra en robolectric.properties.
package stub.geocoder

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

@Implements(Geocoder::class)
class ShadowGeocoder {
    @Implementation protected fun getFromLocationName(name: String, max: Int): List<Address> {
        val words = name.split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        return places.filter { (text, _) -> words.isNotEmpty() && words.all { text.contains(it, ignoreCase = true) } }
            .entries.take(max).map { (text, p) ->
                Address(Locale.getDefault()).apply { setAddressLine(0, text); latitude = p.first; longitude = p.second }
            }
    }

    companion object {
        /** Lugares del dispositivo: texto → (lat, lon). */
        @JvmField val places = linkedMapOf<String, Pair<Double, Double>>()
    }
}
