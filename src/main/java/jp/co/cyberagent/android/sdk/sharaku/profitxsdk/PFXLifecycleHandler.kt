/*
 * Tracks whether the app is in the foreground by counting activity resume and pause callbacks.
 * Only the resume and pause overrides do anything. The counters, flag and listener set live in the
 * companion, so every handler instance shares them. Each resume or pause works out the flag again,
 * and assigning it notifies the registered listeners.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.util.LinkedHashSet

import kotlin.properties.Delegates

class PFXLifecycleHandler : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        // The counters only ever grow. Foreground means resumes outnumber pauses, for example 3
        // resumes and 2 pauses gives foreground.
        resumedCount++
        setIsForeground()
    }

    override fun onActivityPaused(activity: Activity) {
        pausedCount++
        setIsForeground()
    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    companion object {
        /**
         * These are public and writable. Changing them outside the callbacks has no effect on
         * listeners until the next resume or pause.
         */
        @JvmField
        var resumedCount = 0

        @JvmField
        var pausedCount = 0

        /**
         * Listeners are called in the order they were added, and the same lambda added twice is
         * stored once. Removing one needs the same lambda instance that was added.
         */
        private val applicationInForegroundListeners = LinkedHashSet<(Boolean) -> Unit>()

        @JvmStatic
        fun addApplicationInForegroundCallback(callback: (Boolean) -> Unit) {
            applicationInForegroundListeners.add(callback)
        }

        @JvmStatic
        fun removeApplicationInForegroundCallback(callback: (Boolean) -> Unit) {
            applicationInForegroundListeners.remove(callback)
        }

        // Notifies every listener whenever the foreground state is set
        private var mIsApplicationInForeground: Boolean by Delegates.observable(false) { _, _, newValue ->
            applicationInForegroundListeners.forEach { it(newValue) }
        }

        @JvmStatic
        val isApplicationInForeground: Boolean
            get() = mIsApplicationInForeground

        @JvmField
        val instance = PFXLifecycleHandler()
    }

    /**
     * Listeners can get brief flips. When A opens B, pausing A gives 1 vs 1, so false, then
     * resuming B gives 2 vs 1, so true.
     */
    private fun setIsForeground() {
        // 0: background, 1over: foreground
        mIsApplicationInForeground = resumedCount > pausedCount
    }
}
