/*
 * Converts a RepoState to and from a flat list of strings, booleans, ints and nested lists, so
 * Compose can keep it in saved instance state. Save packs each collection into one slot: files as
 * six strings each, commits as four, and maps as alternating key and value entries. Restore reads
 * the slots back by position. Slots 8 to 15 fall back to empty or zero when they are missing, and
 * the number of fields per file or commit is inferred from the data, so shorter saved lists still
 * restore.
 */
package solutions.tretter.githugandroid

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

/**
 * Restore reads every slot by index, so reordering or inserting entries here must be matched
 * there; currentDir sits at slot 5, between branches and tags.
 */
val RepoStateSaver: Saver<RepoState, Any> =
    listSaver(
        save = { state ->
            listOf(
                state.initialized,
                state.headBranch,
                state.files.flatMap {
                    // Booleans are stored as "true"/"false" and a null stagedContent as "".
                    // Restore turns "" back into null, so an empty staged content comes back as
                    // null.
                    listOf(
                        it.name,
                        it.content,
                        it.staged.toString(),
                        it.tracked.toString(),
                        it.deleted.toString(),
                        it.stagedContent ?: "",
                    )
                },
                state.commits.flatMap {
                    // A null timestamp is written as "", which restoreCommitNodes accepts as a
                    // valid empty timestamp and parses back to null.
                    listOf(it.id, it.message, it.authorTimestampSeconds?.toString() ?: "", it.parentCount.toString())
                },
                state.branches.flatMap { listOf(it.key, it.value.toString()) },
                state.currentDir,
                state.tags,
                state.remotes.flatMap { listOf(it.key, it.value) },
                state.config.flatMap { listOf(it.key, it.value) },
                state.stashes,
                state.fetchedBranches.toList(),
                state.pushedBranches.toList(),
                state.pushedTags.toList(),
                state.submodules.flatMap { listOf(it.key, it.value) },
                state.maintenanceActions.toList(),
                state.fetchHeadCount,
                emptyList<String>(),
                emptyList<String>(),
            )
        },
        restore = { saved ->
            val initialized = saved[0] as Boolean
            val headBranch = saved[1] as String
            val filesSaved = saved[2] as List<*>
            val commitsSaved = saved[3] as List<*>
            val branchesSaved = saved[4] as List<*>
            val tagsSaved = saved[6] as List<*>
            val remotesSaved = saved[7] as List<*>
            val configSaved = saved.getOrNull(8) as? List<*> ?: emptyList<Any?>()
            val stashesSaved = saved.getOrNull(9) as? List<*> ?: emptyList<Any?>()
            val fetchedSaved = saved.getOrNull(10) as? List<*> ?: emptyList<Any?>()
            val pushedRemoteBranchesSaved = saved.getOrNull(11) as? List<*> ?: emptyList<Any?>()
            val pushedRemoteTagsSaved = saved.getOrNull(12) as? List<*> ?: emptyList<Any?>()
            val submodulesSaved = saved.getOrNull(13) as? List<*> ?: emptyList<Any?>()
            val maintenanceActionsSaved = saved.getOrNull(14) as? List<*> ?: emptyList<Any?>()
            val fetchHeadCount = saved.getOrNull(15) as? Int ?: 0
            val fileChunkSize =
                when {
                    // The record width is guessed from the total length. Current saves always
                    // produce a multiple of 6, so 12 entries give two six-field files. Fifteen
                    // entries give three five-field files and eight give two four-field files. A
                    // length divisible by both, such as 30, is read as 6.
                    filesSaved.size % 6 == 0 -> 6
                    filesSaved.size % 5 == 0 -> 5
                    else -> 4
                }
            val files =
                filesSaved.chunked(fileChunkSize).map {
                    // For four- or five-field chunks, getOrNull leaves deleted false and
                    // stagedContent null.
                    GitFile(
                        name = it[0] as String,
                        content = it[1] as String,
                        staged = (it[2] as String).toBoolean(),
                        tracked = (it[3] as String).toBoolean(),
                        deleted = (it.getOrNull(4) as? String)?.toBoolean() ?: false,
                        stagedContent = (it.getOrNull(5) as? String)?.takeIf(String::isNotEmpty),
                    )
                }
            val commits =
                restoreCommitNodes(commitsSaved)
            val branches = branchesSaved.chunked(2).associate { it[0] as String to (it[1] as String).toInt() }
            val currentDir = saved[5] as String
            val tags = tagsSaved.filterIsInstance<String>()
            val remotes = remotesSaved.chunked(2).associate { it[0] as String to (it[1] as String) }
            val config = configSaved.chunked(2).associate { it[0] as String to (it[1] as String) }
            val stashes = stashesSaved.filterIsInstance<String>()
            val fetchedBranches = fetchedSaved.filterIsInstance<String>().toSet()
            val pushedBranches = pushedRemoteBranchesSaved.filterIsInstance<String>().toSet()
            val pushedTags = pushedRemoteTagsSaved.filterIsInstance<String>().toSet()
            val submodules = submodulesSaved.chunked(2).associate { it[0] as String to (it[1] as String) }
            val maintenanceActions = maintenanceActionsSaved.filterIsInstance<String>().toSet()
            RepoState(
                initialized = initialized,
                files = files,
                commits = commits,
                headBranch = headBranch,
                branches = branches,
                currentDir = currentDir,
                tags = tags,
                remotes = remotes,
                config = config,
                stashes = stashes,
                fetchedBranches = fetchedBranches,
                fetchHeadCount = fetchHeadCount,
                pushedBranches = pushedBranches,
                pushedTags = pushedTags,
                submodules = submodules,
                maintenanceActions = maintenanceActions,
            )
        },
    )

// Detects the saved commit layout: id, message, timestamp and parent count (4 fields),
// id, message and timestamp (3 fields), or only id and message (2 fields).
private fun restoreCommitNodes(items: List<*>): List<CommitNode> {
    // The four-field layout is chosen only if the length is a multiple of 4 and every chunk has an
    // integer parent count and a timestamp that is empty or at least 100,000,000. For example,
    // ["a","m","1700000000","1"] passes. Two two-field commits ["a","m","b","n"] fail because "b"
    // is not a number.
    val hasTimestampMetadata =
        items.size % 4 == 0 &&
            items
                .chunked(4)
                .all { commit ->
                    val timestamp = commit.getOrNull(2) as? String
                    val parentCount = commit.getOrNull(3) as? String

                    (timestamp.isNullOrEmpty() || timestamp.toLongOrNull()?.let { it >= 100_000_000L } == true) &&
                        parentCount?.toIntOrNull() != null
                }
    // This check runs only after the four-field check fails and uses the same timestamp rule on
    // chunks of three.
    val hasTimestampsWithoutParentCount =
        !hasTimestampMetadata &&
            items.size % 3 == 0 &&
            items
                .chunked(3)
                .all { commit ->
                    val timestamp = commit.getOrNull(2) as? String
                    timestamp.isNullOrEmpty() || timestamp.toLongOrNull()?.let { it >= 100_000_000L } == true
                }
    val chunkSize =
        when {
            // When neither layout fits, commits are read as id and message pairs.
            hasTimestampMetadata -> 4
            hasTimestampsWithoutParentCount -> 3
            else -> 2
        }

    // Chunks whose first entry is not a String are dropped; a missing message becomes "".
    return items.chunked(chunkSize).mapNotNull { commit ->
        val id = commit.getOrNull(0) as? String ?: return@mapNotNull null
        val message = commit.getOrNull(1) as? String ?: ""
        // An unparsable timestamp, including "", becomes null.
        val timestamp = if (hasTimestampMetadata || hasTimestampsWithoutParentCount) {
            (commit.getOrNull(2) as? String)?.toLongOrNull()
        } else {
            null
        }
        // A parent count is read only from four-field records and otherwise defaults to 0.
        val parentCount = if (hasTimestampMetadata) {
            (commit.getOrNull(3) as? String)?.toIntOrNull() ?: 0
        } else {
            0
        }
        CommitNode(
            id = id,
            message = message,
            authorTimestampSeconds = timestamp,
            parentCount = parentCount,
        )
    }
}
