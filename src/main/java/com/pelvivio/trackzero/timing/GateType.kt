/*
 * Classifies each Gate as either the finish line or a sector split.
 */
package com.pelvivio.trackzero.timing

enum class GateType {
    META,
    SECTOR,
}
