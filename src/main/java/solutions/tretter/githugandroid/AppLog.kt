/*
 * Sends debug and error messages to Android's logcat under one shared tag, each prefixed with an
 * area in brackets. It also gives helpers for timing and for turning a RepoState into one line of
 * text, so a log entry can show the whole repo.
 */
package solutions.tretter.githugandroid

import android.util.Log

object AppLog {
    private const val TAG = "GitHugAndroid"

    fun d(area: String, message: String) {
        Log.d(TAG, "[$area] $message")
    }

    /**
     * The error is handed straight to Log.e, which appends its stack trace when it is non-null.
     */
    fun e(area: String, message: String, error: Throwable? = null) {
        Log.e(TAG, "[$area] $message", error)
    }
}

/**
 * Turns a System.nanoTime() start mark into whole milliseconds. Integer division truncates, so
 * 1,999,999 ns gives 1.
 */
internal fun elapsedMillisSince(startNanos: Long): Long =
    ((System.nanoTime() - startNanos) / 1_000_000)

/**
 * Keys, lists and maps are sorted before they are appended, so two equal states print the same
 * text whatever their iteration order. Stashes and the commit list are appended in their stored
 * order.
 */
internal fun RepoState.diagnosticSnapshot(): String =
    buildString {
        append("initialized=").append(initialized)
        append(", headBranch=").append(headBranch)
        append(", currentDir=").append(currentDir)
        append(", branches=").append(branches.keys.sorted())
        append(", tags=").append(tags.sorted())
        append(", remotes=").append(remotes.toSortedMap())
        append(", fetchedBranches=").append(fetchedBranches.sorted())
        append(", fetchHeadCount=").append(fetchHeadCount)
        append(", pushedBranches=").append(pushedBranches.sorted())
        append(", pushedTags=").append(pushedTags.sorted())
        append(", stashes=").append(stashes)
        append(", submodules=").append(submodules.toSortedMap())
        append(", maintenanceActions=").append(maintenanceActions.sorted())
        append(", nativeGitSession=").append(nativeGitSession)
        append(", config=").append(config.toSortedMap())
        append(", files=")
        append(files.map { "${it.name}(staged=${it.staged},tracked=${it.tracked},deleted=${it.deleted})" }.sorted())
        append(", commits=")
        append(commits.map { "(${it.id}, parents=${it.parentCount}, message=${it.message})" })
    }
