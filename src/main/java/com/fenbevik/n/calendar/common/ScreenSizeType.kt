/*
 * Three screen size classes, ordered from COMPACT through MEDIUM to EXPANDED.
 */
package com.fenbevik.n.calendar.common

enum class ScreenSizeType {
    COMPACT, MEDIUM, EXPANDED
}
