/*
 * Routes Runnables to one of three places through one process-wide instance: the main thread, a
 * shared background HandlerThread, or a separate HandlerThread for advertising-ID work. The
 * threads and handlers live in the companion object. Each background thread is started on first
 * use, and its Handler is created once and then reused for every later post. All methods lock on
 * the instance, so the start-and-create sequence runs at most once per thread.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

class PFXThreadUtil private constructor() {

    companion object {
        val instance: PFXThreadUtil
            get() = InstanceHolder.instance
        private val mainHandler: Handler
        private var subThreadHandler: Handler? = null
        private val subThread: HandlerThread
        private val advertisingIdClientThread: HandlerThread
        private var advertisingIdClientHandler: Handler? = null

        init {
            mainHandler = Handler(Looper.getMainLooper())
            subThread = HandlerThread("PFXSubThread")
            advertisingIdClientThread = HandlerThread("PFXAdvertisingIdClientThread")
        }
    }

    fun runOnMainThreadIfNeeded(runnable: Runnable) {
        synchronized(this) {
            // On the main thread the runnable runs at once and finishes before this method
            // returns; from any other thread it is queued.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run()
                return
            }
            mainHandler.post(runnable)
        }
    }

    fun runOnMainThread(runnable: Runnable) {
        synchronized(this) { mainHandler.post(runnable) }
    }

    fun runOnSubThread(runnable: Runnable) {
        synchronized(this) {
            if (subThread.isAlive.not()) {
                // Only a thread that isn't running is started; the looper read below waits until
                // the started thread has its Looper ready.
                subThread.start()
            }
            if (subThreadHandler == null) {
                subThreadHandler = Handler(subThread.looper)
            }
            subThreadHandler?.post(runnable)
        }
    }

    fun runAdvertisingIdClientThread(runnable: Runnable) {
        synchronized(this) {
            if (advertisingIdClientThread.isAlive.not()) {
                advertisingIdClientThread.start()
            }
            if (advertisingIdClientHandler == null) {
                advertisingIdClientHandler = Handler(advertisingIdClientThread.looper)
            }
            advertisingIdClientHandler?.post(runnable)
        }
    }

    private object InstanceHolder {
        val instance = PFXThreadUtil()
    }
}
