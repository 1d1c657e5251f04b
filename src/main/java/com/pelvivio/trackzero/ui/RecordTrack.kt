/*
 * Forwards track recording to collectTrack with identical arguments. It suspends until
 * collectTrack returns, and the points list and position, accuracy, speed and recording states are
 * passed through unchanged.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelvivio.trackzero.location.GnssRepository

suspend fun recordTrack(
    gnss: GnssRepository,
    pts: SnapshotStateList<DoubleArray>,
    curLat: MutableState<Double?>,
    curLon: MutableState<Double?>,
    acc: MutableState<Float?>,
    speed: MutableState<Double?>,
    recording: MutableState<Boolean>,
) = collectTrack(gnss, pts, curLat, curLon, acc, speed, recording)
