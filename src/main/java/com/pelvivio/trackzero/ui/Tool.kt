/*
 * Lists the track-editor tools, each with a button label, an emoji icon and a usage hint shown to
 * the user.
 */
package com.pelvivio.trackzero.ui

internal enum class Tool(val label: String, val icon: String, val hint: String) {
    PUNTO("Agregar", "➕", "Toca el mapa para agregar puntos (continúa desde el último; para cerrar el hueco usa ⭕ Cerrar)."),
    MOVER("Jalar", "✋", "ARRASTRA los puntos (pins rojos) para moverlos; con Curvas ✓ la línea se curva sola."),
    BORRAR("Borrar", "🗑️", "Toca cerca de un punto del trazado para quitarlo."),
    /**
     * By their hints, META and PITS each place a single point, while SECTOR places one point per
     * sector.
     */
    META("Meta", "🏁", "Toca UN punto sobre la pista: se pinta la línea de META cruzándola. Vuelve a tocar para moverla."),
    SECTOR("Sectores", "📍", "Toca UN punto sobre la pista por cada sector (S1, S2…): se pinta la línea cruzando la pista."),
    PITS("Pits", "🅿️", "Toca UN punto donde están los PITS: se marca la zona de pits ahí."),
}
