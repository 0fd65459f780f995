/*
 * Turns many kinds of values into log text and sends each line through LoggerBase.execute at
 * Logger.LEVEL_TRACE with the tag "vardump". Only the two string overloads call execute. Every
 * other overload builds a message, or a format with arguments, and hands it to them, often as one
 * line per element or entry. Most nullable overloads log a fixed "... is null." line instead of
 * throwing.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio

import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.location.Location
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

open class LoggerDumpSupport : LoggerBase() {

    companion object {
        fun vardump(message: String) {
            LoggerBase.execute(Logger.LEVEL_TRACE, "vardump", message)
        }

        fun vardump(format: String, vararg params: Any) {
            LoggerBase.execute(Logger.LEVEL_TRACE, "vardump", format, *params)
        }

        /**
         * Overloads are chosen at compile time, so a Rect held as Any lands here and logs its
         * toString() instead of its coordinates.
         */
        fun vardump(obj: Any?) {
            if (obj == null) {
                vardump("Object is null.")
            } else {
                vardump(obj.toString())
            }
        }

        fun vardump(value: Int) {
            // Int and Long go through "%d" rather than through vardump(Any?).
            vardump("%d", value)
        }

        fun vardump(value: Long) {
            vardump("%d", value)
        }

        fun vardump(rect: Rect?) {
            if (rect == null) {
                vardump("Rect is null.")
            } else {
                vardump("( %d, %d, %d, %d )", rect.left, rect.top, rect.right, rect.bottom)
            }
        }

        fun vardump(rect: RectF?) {
            if (rect == null) {
                vardump("Rect is null.")
            } else {
                // %f prints six decimals, so 1.5 logs as 1.500000; the PointF overload below uses
                // two.
                vardump("( %f, %f, %f, %f )", rect.left, rect.top, rect.right, rect.bottom)
            }
        }

        fun vardump(point: Point?) {
            if (point == null) {
                vardump("Point is null.")
            } else {
                vardump("( %d, %d )", point.x, point.y)
            }
        }

        fun vardump(point: PointF?) {
            if (point == null) {
                vardump("Point is null.")
            } else {
                // Two decimals, so 1.234 logs as 1.23.
                vardump("( %.2f, %.2f )", point.x, point.y)
            }
        }

        fun vardump(map: HashMap<*, *>?) {
            if (map == null) {
                vardump("HashMap is null.")
            } else {
                val entrySet = map.entries.iterator()
                while (entrySet.hasNext()) {
                    val entry = entrySet.next()
                    // Logs one line per entry, such as 'k'=>'v'; the !! throws
                    // NullPointerException when a key or value is null.
                    vardump("'%s'=>'%s'", entry.key!!, entry.value!!)
                }
            }
        }

        fun vardump(map: Array<HashMap<*, *>?>?) {
            if (map == null) {
                // A null array logs nothing, whereas a null element logs "HashMap is null.".
                return
            }
            for (data in map) {
                vardump(data)
            }
        }

        fun vardump(events: Array<StackTraceElement>?) {
            if (events == null) {
                vardump("StackTraceElement[] is null.")
            } else {
                for (event in events) {
                    // Only the class name of each frame is logged, not its method or line.
                    vardump("%s", event.className)
                }
            }
        }

        fun vardump(list: List<*>?) {
            if (list == null) {
                vardump("List is null.")
            } else {
                val size = list.size
                for (i in 0 until size) {
                    // Each element is dispatched by its runtime type; anything other than String,
                    // Camera.Size or Point goes to vardump(Any?), so null elements log "Object is
                    // null.".
                    if (list[i] is String) {
                        vardump(list[i] as String)
                    } else if (list[i] is Camera.Size) {
                        vardump("width is '%d', height is '%d'.", (list[i] as Camera.Size).width, (list[i] as Camera.Size).height)
                    } else if (list[i] is Point) {
                        vardump("( %d, %d )", (list[i] as Point).x, (list[i] as Point).y)
                    } else {
                        vardump(list[i])
                    }
                }
            }
        }

        fun vardump(vars: Array<String>) {
            for (i in vars.indices) {
                // For ["a", "b"] this logs '0' => 'a' and then '1' => 'b'.
                vardump(String.format("'%d' => '%s'", i, vars[i]))
            }
        }

        fun vardump(inputStream: InputStream) {
            val buf = ByteArray(65535)
            try {
                // A single read logs at most 65535 bytes and consumes them from the stream. At end
                // of stream read returns -1, the String constructor throws, and the failure line
                // is logged.
                val resultSize = inputStream.read(buf)
                val result = String(buf, 0, resultSize, Charsets.UTF_8)
                vardump(result)
            } catch (e2: Exception) {
                vardump("failed to read from InputStream.")
            }

        }

        fun vardump(e: MotionEvent) {
            val action = e.action
            var actionStr = ""
            // Any other action, such as ACTION_CANCEL or a pointer action, logs an empty name.
            if (action == MotionEvent.ACTION_DOWN) {
                actionStr = "ACTION_DOWN"
            } else if (action == MotionEvent.ACTION_UP) {
                actionStr = "ACTION_UP"
            } else if (action == MotionEvent.ACTION_MOVE) {
                actionStr = "ACTION_MOVE"
            }
            vardump("getAction = '%s'", actionStr)
            vardump("( getX(), getY() ) = ( %.2f, %.2f )", e.x, e.y)
        }

        fun vardump(json: JSONArray) {
            try {
                // toString(2) indents by two spaces and may throw JSONException, which is caught
                // here.
                vardump(json.toString(2))
            } catch (e: Exception) {
                vardump("json toString failed.")
            }

        }

        fun vardump(json: JSONObject) {
            try {
                vardump(json.toString(2))
            } catch (e: Exception) {
                vardump("json toString failed.")
            }

        }

        fun vardump(matrix: Matrix?) {
            if (matrix == null) {
                vardump("Matrix is null.")
            } else {
                vardump(matrix.toShortString())
            }
        }

        fun vardump(location: Location?) {
            if (location == null) {
                vardump("Location is null.")
            } else {
                // The time is logged as the raw millisecond value from Location.time, not as a
                // formatted date.
                vardump(String.format("latitude is '%s', longitude is '%s', time is '%s'.",
                        location.latitude.toString(),
                        location.longitude.toString(),
                        location.time.toString()))
            }
        }

        fun vardump(uri: Uri?) {
            if (uri == null) {
                vardump("Uri is null.")
            } else {
                val path = uri.path
                // Opaque URIs have no path, so only the toString() line is logged for them.
                if (path != null) {
                    vardump("getPath() is '%s'.", path)
                }
                vardump("toString() is '%s'.", uri.toString())
            }
        }

        fun vardump(view: View?) {
            if (view == null) {
                vardump("View is null.")
            } else {
                vardump("view is '%s', tag is '%s'.", view.toString(), view.tag)
            }
        }
    }

}
