// Stand-in for Play In-App Review (com.google.android.play:review; it needs the Play Store app, which cannot run
// here), with only the members MainActivity calls. A requested flow is granted; a launched flow shows no review
// sheet, completes at once and is counted.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Tasks.forResult(ReviewInfo())

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo?): Task<Void?> {
        ReviewManagerFactory.flowsLaunched++
        return Tasks.forResult(null)
    }
}

object ReviewManagerFactory {
    /** How many review flows were launched in this process. */
    var flowsLaunched = 0
        internal set

    @JvmStatic
    fun create(context: Context) = ReviewManager()
}
