package solutions.tretter.githugandroid

import android.util.Log

/**
 * Logging wrapper that puts every message under one tag and prefixes it with a bracketed area
 * name.
 */
object AppLog {
    private const val TAG = "GitHugAndroid"

    fun d(area: String, message: String) {
        Log.d(TAG, "[$area] $message")
    }

    fun e(area: String, message: String, error: Throwable? = null) {
        Log.e(TAG, "[$area] $message", error)
    }
}
