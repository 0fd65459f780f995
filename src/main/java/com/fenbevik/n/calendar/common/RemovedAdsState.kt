/*
 * Pairs two purchase-check outcomes with fixed Int codes, 0 and 1.
 */
package com.fenbevik.n.calendar.common

enum class RemovedAdsState(val value:Int) {
    CHECKED_PURCHASED(0),
    CHECKED_NOT_PURCHASED(1)
}
