/*
 * Handles the result of a permission request: if it is granted, it calls the activity's
 * intentAlert; otherwise it asks for POST_NOTIFICATIONS again through the activity's launcher.
 */
package com.fenbevik.n.calendar.views.activities.addevent

import android.Manifest

internal class PermissionResultCallback(private val activity: AddEventActivity) : (Boolean) -> Unit {
    override fun invoke(isGranted: Boolean) {
        if (isGranted) {
            activity.intentAlert()
        } else {
            activity.requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
