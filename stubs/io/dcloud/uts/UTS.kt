// Stand-in for the UTS runtime of the uni-app host (io.dcloud.uts is not served): the members that
// uts/sdk/modules/utsLogUtils/Index.kt calls. Numbers follow JS, except that whole numbers stay whole.
package io.dcloud.uts

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

class UTSTaskDispatcher {
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    fun async(action: () -> Unit) {
        executor.execute(action)
    }
}

object UTSAndroid {
    var appContext: Context? = null
    private val io = UTSTaskDispatcher()

    // "io" is the only dispatcher that the modules ask for
    fun getDispatcher(name: String?): UTSTaskDispatcher = io
}

private var lastTimerId = 0
private val timers = ConcurrentHashMap<Number, Handler>()

/** Runs the callback on the main thread after the timeout; the id that it returns cancels it. */
fun setTimeout(callback: () -> Unit, timeout: Number): Number {
    val id: Number = ++lastTimerId
    val handler = Handler(Looper.getMainLooper())
    timers[id] = handler
    handler.postDelayed({
        timers.remove(id)
        callback()
    }, timeout.toLong())
    return id
}

fun clearTimeout(id: Number) {
    timers.remove(id)?.removeCallbacksAndMessages(null)
}

/** Leading whole number of the text, as JS parses it; NaN when there is none. */
fun parseInt(text: String?): Number {
    val match = Regex("^\\s*[+-]?\\d+").find(text ?: "") ?: return Double.NaN
    return match.value.trim().toLong()
}

/** Local time, months counted from 0. */
class Date {
    private val calendar = Calendar.getInstance()

    constructor()

    constructor(year: Number, month: Number, day: Number) {
        calendar.clear()
        calendar.set(year.toInt(), month.toInt(), day.toInt())
    }

    fun getTime(): Number = calendar.timeInMillis
    fun getFullYear(): Number = calendar.get(Calendar.YEAR)
    fun getMonth(): Number = calendar.get(Calendar.MONTH)
    fun getDate(): Number = calendar.get(Calendar.DAY_OF_MONTH)
    fun getHours(): Number = calendar.get(Calendar.HOUR_OF_DAY)
    fun getMinutes(): Number = calendar.get(Calendar.MINUTE)
}

private fun Number.isWhole() = this is Int || this is Long

operator fun Number.plus(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() + other.toLong() else toDouble() + other.toDouble()

operator fun Number.plus(other: String): String = toString(10) + other

operator fun Number.minus(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() - other.toLong() else toDouble() - other.toDouble()

operator fun Number.div(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() / other.toLong() else toDouble() / other.toDouble()

operator fun Number.compareTo(other: Number): Int =
    if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

fun Number.toString(radix: Int): String =
    if (isWhole()) java.lang.Long.toString(toLong(), radix) else toDouble().toString()

fun String.includes(searchString: String): Boolean = contains(searchString)

fun String.slice(start: Number, end: Number): String {
    val from = start.toInt().coerceIn(0, length)
    return substring(from, end.toInt().coerceIn(from, length))
}
