/*
 * Builds a level's starting repository in a sandbox by running git through the injected runner.
 * Unless the level's native setup reports success, materialize replays the desired RepoState in
 * order: config, setup commits, branches, checkout, tags, remotes, staged paths, then working-tree
 * deletions. Exit codes are ignored except for the bare clone behind synthetic remotes.
 */
package solutions.tretter.githugandroid

import java.io.File

/**
 * A remote with this URL is backed by a bare copy of the sandbox rather than added with the URL as
 * given.
 */
const val SyntheticRemoteUrl = "remote"

class GitLevelMaterializer(
    private val runGitCommand: (File, File, List<String>, Map<String, String>) -> ProcessExecutionResult,
) {
    fun materialize(nativeGit: File, sandbox: File, desired: RepoState, level: Level) {
        // A level's own native setup replaces the generic materialization when it reports success.
        val handledByNativeSetup = level.nativeSetup?.invoke(
            NativeLevelSetup(
                sandbox = sandbox,
                runGit = { workingDirectory, arguments, environment ->
                    runGit(nativeGit, workingDirectory, arguments, environment).exitCode
                },
            ),
        ) == true
        // A missing setup or a false result falls through to generic materialization.
        if (handledByNativeSetup) return

        desired.config.forEach { (key, value) ->
            runGit(nativeGit, sandbox, listOf("config", key, value))
        }
        val trackedFiles = desired.files.filter { it.tracked }
        // Example: no commit messages, branches {master: 2, feature: 1} and one tag give max(0, 2,
        // 1) = 2 commits.
        val commitCount = maxOf(desired.commits.size, desired.branches.values.maxOrNull() ?: 0, if (desired.tags.isNotEmpty()) 1 else 0)
        if (commitCount > 0) {
            for (index in 0 until commitCount) {
                val filesForCommit = filesForSetupCommit(trackedFiles, index, commitCount)
                filesForCommit.forEach { file ->
                    runGit(nativeGit, sandbox, listOf("add", file.name))
                }
                val commitMessage = desired.commits.getOrNull(index)?.message ?: "Setup commit ${index + 1}"
                // Commits beyond the described ones get numbered messages, and --allow-empty lets
                // commits without files succeed.
                runGit(nativeGit, sandbox, listOf("commit", "--allow-empty", "-m", commitMessage))
            }
            // The head branch is skipped here because it is already checked out with all the
            // commits; every other branch starts as many commits back as it has fewer.
            desired.branches.filterKeys { it != desired.headBranch }.forEach { (branch, commits) ->
                runGit(nativeGit, sandbox, listOf("branch", branch, "HEAD~${commitCount - commits}"))
            }
            if (desired.branches.containsKey(desired.headBranch)) {
                runGit(nativeGit, sandbox, listOf("checkout", desired.headBranch))
            }
        }
        // Tags mark wherever HEAD ends up after the checkout.
        desired.tags.forEach { tag ->
            runGit(nativeGit, sandbox, listOf("tag", tag))
        }
        desired.remotes.forEach { (name, url) ->
            val remoteUrl = if (url == SyntheticRemoteUrl) materializeSyntheticRemote(nativeGit, sandbox, name) else url
            runGit(nativeGit, sandbox, listOf("remote", "add", name, remoteUrl))
            // The bare clone was made after the commits and tags, so the fetch brings them in, and
            // the head branch then tracks the remote's master.
            if (url == SyntheticRemoteUrl) {
                runGit(nativeGit, sandbox, listOf("fetch", name))
                runGit(nativeGit, sandbox, listOf("branch", "--set-upstream-to=$name/master", desired.headBranch))
            }
        }
        // Staging after the setup commits leaves these changes uncommitted in the index.
        val stagedPaths = desired.files.filter { it.staged }.map { it.name }
        if (stagedPaths.isNotEmpty()) {
            runGit(nativeGit, sandbox, listOf("add") + stagedPaths)
        }
        // Files are removed from the working tree only.
        desired.files.filter { it.deleted }.forEach { file ->
            File(sandbox, file.name).delete()
        }
    }

    // Spreads the tracked files over the setup commits: the first file goes into the first commit,
    // each middle commit gets the file at its index and the last commit gets all remaining files.
    private fun filesForSetupCommit(files: List<GitFile>, index: Int, commitCount: Int): List<GitFile> =
        when {
            files.isEmpty() -> emptyList()
            commitCount <= 1 -> files
            index == 0 -> files.take(1)
            // Example with [a, b, c, d] and 3 commits: [a], [b], [c, d]; with only [a], commits 2
            // and 3 get nothing.
            index == commitCount - 1 -> files.drop(index)
            else -> files.getOrNull(index)?.let(::listOf) ?: emptyList()
        }

    private fun materializeSyntheticRemote(nativeGit: File, sandbox: File, remoteName: String): String {
        // Wiped first so that a bare copy from an earlier run is not reused.
        val bareRemote = File(sandbox.parentFile, "${sandbox.name}-$remoteName.git")
        bareRemote.deleteRecursively()
        val clone = runGit(nativeGit, sandbox.parentFile ?: sandbox, listOf("clone", "--bare", sandbox.absolutePath, bareRemote.absolutePath))
        // A failed clone falls back to an empty bare repository so the remote URL still points at
        // a repository.
        if (clone.exitCode != 0) {
            bareRemote.mkdirs()
            runGit(nativeGit, bareRemote, listOf("init", "--bare"))
        }
        return bareRemote.absolutePath
    }

    private fun runGit(
        binary: File,
        workingDir: File,
        arguments: List<String>,
        environment: Map<String, String> = emptyMap(),
    ): ProcessExecutionResult = runGitCommand(binary, workingDir, arguments, environment)
}
