/*
 * Enumerates the three tracker modes: CHOOSER, MANUAL and RECORD.
 */
package com.pelvivio.trackzero.ui

enum class TrackerMode { CHOOSER, MANUAL, RECORD }
