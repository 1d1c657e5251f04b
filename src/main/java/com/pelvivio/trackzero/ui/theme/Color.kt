/*
 * Defines the app's dark palette as top-level Compose colors. The home screen takes TzBg for its
 * background, TzPanel for cards, TzText and TzTextDim for text, and TzRed for the live card title.
 */
package com.pelvivio.trackzero.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta oscura de TrackZero.
val TzBg = Color(0xFF0B0F19)
val TzBg2 = Color(0xFF111726)
val TzPanel = Color(0xFF161D2E)
val TzPanel2 = Color(0xFF1C2438)
val TzCard = Color(0xFF141B2B)
val TzLine = Color(0xFF2A3347)
val TzText = Color(0xFFF2F4F8)
val TzTextDim = Color(0xFF9AA3B5)
val TzSoft = Color(0xFFC4CAD6)
val TzRed = Color(0xFFE53935)
val TzAccent = Color(0xFF2F7DF6)
val TzAccent2 = Color(0xFF5AA9FF)
val TzBlue = Color(0xFF42A5F5)
val TzYellow = Color(0xFFFFC93C)
val TzGreen = Color(0xFF2ECC71)
val TzOk = Color(0xFF26A69A)
val TzPurple = Color(0xFFB388FF)
