/*
 * Outcomes reported for backup and restore: pending, restore results, save results.
 */
package com.fenbevik.n.calendar.common

enum class ObserveResultBackup {
    Waiting,
    RestoreSuccess,
    RestoreFail,
    HasSavedPath,
    SaveFail
}
