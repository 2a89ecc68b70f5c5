/*
 * Inspects a sandbox directory that may hold a git repository, combining output from git commands
 * with files read straight from disk. Both public methods first resolve currentDir to a canonical
 * directory inside the sandbox and then look for a repository root by walking up its parents.
 * inspectConfig returns only configuration. inspect also runs status, log, branch, tag, remote,
 * stash and submodule queries and turns them into a RepoState. Every git process goes through the
 * injected runGit via run, and both public methods log their duration and result through AppLog.
 */
package solutions.tretter.githugandroid

import java.io.File

/**
 * nativeGit is called once per public call to obtain the git executable. runGit receives the
 * executable, working directory, arguments and environment and returns the process result.
 */
class GitRepositoryInspector(
    private val nativeGit: () -> File,
    private val runGit: (File, File, List<String>, Map<String, String>) -> ProcessExecutionResult,
) {
    /**
     * Falls back to the sandbox itself when currentDir leaves the sandbox or when no repository
     * root is found.
     */
    fun inspectConfig(sandbox: File, currentDir: String = "."): Map<String, String> {
        // Taken from nanoTime and used only for the durationMs field in the log line.
        val started = System.nanoTime()
        val git = nativeGit()
        // Canonicalizing resolves "..", so "../other" lands outside the sandbox and gives null.
        // The separator suffix stops "/x/sandbox2" from passing as inside "/x/sandbox".
        val workingDir = File(sandbox, currentDir).canonicalFile.takeIf {
            it.path == sandbox.canonicalPath || it.path.startsWith(sandbox.canonicalPath + File.separator)
        }
        val repositoryRoot = repositoryRoot(sandbox, workingDir ?: sandbox) ?: sandbox
        val config = readConfig(git, repositoryRoot)
        AppLog.d(
            "GitInspector",
            "inspectConfig sandbox=${sandbox.name} currentDir=$currentDir durationMs=${elapsedMillisSince(started)} " +
                "config=${config.toSortedMap()}"
        )
        return config
    }

    /**
     * Without a repository root, returns a RepoState flagged false that carries only file
     * contents. Otherwise it issues many git processes, including one more per branch, tag, remote
     * and staged file, so its cost grows with repository size.
     */
    fun inspect(sandbox: File, currentDir: String = "."): RepoState {
        val started = System.nanoTime()
        val git = nativeGit()
        // Same containment check as in inspectConfig, but a currentDir outside the sandbox falls
        // back to the sandbox rather than null.
        val workingDir = File(sandbox, currentDir).canonicalFile.takeIf {
            it.path == sandbox.canonicalPath || it.path.startsWith(sandbox.canonicalPath + File.separator)
        } ?: sandbox
        val repositoryRoot = repositoryRoot(sandbox, workingDir)
        val inspectionRoot = repositoryRoot ?: sandbox
        AppLog.d(
            "GitInspector",
            "inspect start sandbox=${sandbox.name} currentDir=$currentDir workingDir=${workingDir.absolutePath} " +
                "repositoryRoot=${repositoryRoot?.absolutePath ?: "<none>"}"
        )
        val diskFiles = inspectionRoot.walkTopDown()
            .filter { it.isFile && !it.relativeTo(inspectionRoot).path.startsWith("") }
            .toList()
        if (repositoryRoot == null) {
            // Each file is read whole with readText, and every other GitFile field keeps its
            // default.
            return RepoState(false, diskFiles.filter { it.isFile }.map {
                GitFile(it.relativeTo(inspectionRoot).path, it.readText())
            }).also {
                AppLog.d(
                    "GitInspector",
                    "inspect finish sandbox=${sandbox.name} durationMs=${elapsedMillisSince(started)} " +
                        "repo=${it.diagnosticSnapshot()}"
                )
            }
        }

        // Porcelain lines read "XY path": column 0 is the index status, column 1 the worktree
        // status, and the path starts at column 3. Lines shorter than 4 characters cannot hold a
        // path and are skipped.
        val statusLines = run(git, inspectionRoot, listOf("status", "--porcelain")).outputLines
        // path -> (staged in the index, tracked)
        val statusByPath = mutableMapOf<String, Pair<Boolean, Boolean>>()
        val gitDeletedPaths = mutableSetOf<String>()
        statusLines.forEach { line ->
            if (line.length < 4) return@forEach
            val indexStatus = line[0]
            val worktreeStatus = line[1]
            val path = line.substring(3).trim()
            // Only "??" counts as untracked. For example, " M a.txt" gives staged=false and
            // tracked=true, while "M  a.txt" gives staged=true.
            val tracked = !(indexStatus == '?' && worktreeStatus == '?')
            val indexStaged = indexStatus != ' ' && indexStatus != '?'
            statusByPath[path] = indexStaged to tracked
            // Paths collected here and missing on disk are appended below as deleted entries.
            if (indexStatus == 'D' || worktreeStatus == 'D') {
                gitDeletedPaths += path
            }
        }

        // Fields are abbreviated hash, author timestamp, parent hashes and subject, and the commit
        // parsing reads parts 0 to 3 in exactly that order.
        val logResult = run(git, inspectionRoot, listOf("log", "--pretty=format:%h\t%at\t%P\t%s"))
        val branchList = run(git, inspectionRoot, listOf("branch", "--list")).outputLines
        val remoteBranchList = run(git, inspectionRoot, listOf("branch", "", "--list")).outputLines
        val tagList = run(git, inspectionRoot, listOf("tag", "--list")).outputLines
        val remoteLines = run(git, inspectionRoot, listOf("remote", "")).outputLines
        // Returns empty output on a detached HEAD, which sends currentBranch to the tag or
        // DETACHED fallback.
        val currentBranchLine = run(git, inspectionRoot, listOf("branch", "--show-current")).outputLines.firstOrNull()
        // Only its exit code and first line are used. A non-zero exit means HEAD is not exactly on
        // a tag.
        val exactTagResult = run(git, inspectionRoot, listOf("describe", "--tags", "--exact-match"))
        val stashes = run(git, inspectionRoot, listOf("stash", "list", "--format=%gd")).outputLines.filter { it.isNotBlank() }
        val submodules = inspectSubmodules(git, inspectionRoot)

        val maintenanceActions = mutableSetOf<String>()
        val packDir = File(inspectionRoot, ".git/objects/pack")
        // listFiles returns null when the pack directory is missing, leaving the set empty.
        // Otherwise a single .pack file is enough to add "repack".
        packDir.listFiles()?.any { it.extension == "pack" }?.let {
            if (it) maintenanceActions += "repack"
        }

        val fetchHeadFile = File(inspectionRoot, ".git/FETCH_HEAD").takeIf { it.isFile }
        // Counts non-blank FETCH_HEAD lines, and is 0 when the file is absent.
        val fetchHeadCount = fetchHeadFile?.readLines()?.filter { it.isNotBlank() }.orEmpty().size

        val config = readConfig(git, inspectionRoot)

        // A failing log, as in a repository with no commits yet, yields an empty list instead of
        // an error.
        val commits = if (logResult.exitCode == 0) {
            logResult.outputLines.filter { it.isNotBlank() }.mapNotNull {
                val parts = it.split(*charArrayOf(), limit = 4)
                if (parts.isEmpty()) return@mapNotNull null
                val parents = parts.getOrNull(2).orEmpty().split(Regex("")).filter { value -> value.isNotBlank() }
                // A non-numeric timestamp becomes null. The parent count distinguishes merges, so
                // two parent hashes give 2.
                CommitNode(parts[0], parts.getOrElse(3) { "" }, parts.getOrElse(1) { "" }.toLongOrNull(), parents.size)
            }
        } else {
            emptyList()
        }
        // Drops the "*" that marks the current branch and skips entries starting with "(", such as
        // "(HEAD detached at 1a2b3c4)".
        val branchNames = branchList.map { it.removePrefix("*").trim() }.filter { it.isNotBlank() && !it.startsWith("(") }
        // Each branch costs one git process. A missing or non-numeric first line counts as 0.
        val branchesWithCommitCounts = branchNames.associateWith { branch ->
            run(git, inspectionRoot, listOf("", "--count", branch)).outputLines.firstOrNull()?.toIntOrNull() ?: 0
        }
        // An empty string marks a branch whose ref could not be verified. These hashes are
        // compared with ls-remote output to decide pushedBranches.
        val branchTips = branchesWithCommitCounts.keys.associateWith { branch ->
            run(git, inspectionRoot, listOf("rev-parse", "--verify", "refs/heads/$branch")).outputLines.firstOrNull().orEmpty()
        }
        val tags = tagList.filter { it.isNotBlank() }
        val tagTips = tags.associateWith { tag ->
            run(git, inspectionRoot, listOf("", "", "1", tag)).outputLines.firstOrNull().orEmpty()
        }
        val remoteRefs = inspectRemoteRefs(git, inspectionRoot, remoteLines)
        // Falls back in order: the branch name, then "tags/<tag>" when HEAD is exactly a tagged
        // commit, then "DETACHED".
        val currentBranch = currentBranchLine?.takeIf { it.isNotBlank() } ?: run {
            val exactTag = exactTagResult.outputLines.firstOrNull()?.takeIf { exactTagResult.exitCode == 0 && it.isNotBlank() }
            exactTag?.let { "tags/$it" } ?: "DETACHED"
        }

        val files = diskFiles.filter { it.isFile }.map { file ->
            val relative = file.relativeTo(inspectionRoot).path
            // A file absent from the status output defaults to unstaged and tracked, which is how
            // a clean committed file appears.
            val (staged, tracked) = statusByPath[relative] ?: (false to true)
            GitFile(relative, file.readText(), staged, tracked, stagedContent = stagedContent(git, inspectionRoot, relative, staged))
        } + gitDeletedPaths.filter { path -> diskFiles.none { it.relativeTo(inspectionRoot).path == path } }.map { relative ->
            val (staged, tracked) = statusByPath[relative] ?: (false to true)
            // Deleted entries get empty content and deleted=true, but may still carry staged
            // content from the index.
            GitFile(relative, "", staged, tracked, deleted = true, stagedContent = stagedContent(git, inspectionRoot, relative, staged))
        }

        val remotes = remoteLines.mapNotNull { line ->
            val parts = line.trim().split(Regex(""))
            if (parts.size >= 2) parts[0] to parts[1] else null
        }.toMap()
        // Excludes symbolic entries such as "origin/HEAD -> origin/main".
        val fetchedBranches = remoteBranchList.map { it.removePrefix("*").trim() }.filter { it.isNotBlank() && " -> " !in it }.toSet()
        // Matches purely by branch name and hash, with no upstream config involved. For example,
        // local main at hash H and a remote advertising refs/heads/main at H gives "origin/main".
        val remoteTips = remoteRefs.heads.filter { remote ->
            branchTips[remote.branch] == remote.hash
        }.mapTo(mutableSetOf()) { "${it.remote}/${it.branch}" }
        // Peeled "^{}" entries share the tag name, so an annotated tag may appear twice with
        // different hashes, and a match on either counts as pushed.
        val remoteTagTips = remoteRefs.tags
            .filter { tagTips[it.tag] == it.hash }
            .mapTo(mutableSetOf()) { it.tag }

        return RepoState(
            true,
            files,
            commits,
            currentBranch,
            branchesWithCommitCounts,
            tags = tags,
            remotes = remotes,
            config = config,
            stashes = stashes,
            fetchedBranches = fetchedBranches,
            fetchHeadCount = fetchHeadCount,
            pushedBranches = remoteTips,
            pushedTags = remoteTagTips,
            submodules = submodules,
            maintenanceActions = maintenanceActions,
        ).also {
            AppLog.d(
                "GitInspector",
                "inspect finish sandbox=${sandbox.name} durationMs=${elapsedMillisSince(started)} " +
                    "repo=${it.diagnosticSnapshot()}"
            )
        }
    }

    private fun run(git: File, workingDir: File, arguments: List<String>, environment: Map<String, String> = emptyMap()): ProcessExecutionResult =
        runGit(git, workingDir, arguments, environment)

    /**
     * "show :path" prints the index version of the file. The result is null when the file is not
     * staged or the command fails.
     */
    private fun stagedContent(git: File, repositoryRoot: File, path: String, staged: Boolean): String? {
        if (!staged) return null
        return run(git, repositoryRoot, listOf("show", ":$path")).takeIf { it.exitCode == 0 }?.outputLines?.joinToString("\n")
    }

    /**
     * The seed is workingDir itself. Each step moves to the parent and stops at the filesystem
     * root or once the parent leaves the sandbox. The first directory passing the existence check
     * wins, and the result is null if none does.
     */
    private fun repositoryRoot(sandbox: File, workingDir: File): File? {
        val sandboxPath = sandbox.canonicalPath
        return generateSequence(workingDir) { file ->
            val parent = file.parentFile ?: return@generateSequence null
            parent.takeIf { it.path == sandboxPath || it.path.startsWith(sandboxPath + File.separator) }
        }.firstOrNull { File(it, "").exists() }
    }

    /**
     * Only user.name and user.email are asked of git, and blank values or non-zero exits are
     * ignored.
     */
    private fun readConfig(git: File, repositoryRoot: File): Map<String, String> {
        val name = run(git, repositoryRoot, listOf("config", "--get", "user.name"))
        val email = run(git, repositoryRoot, listOf("config", "--get", "user.email"))
        val config = buildMap {
            name.outputLines.firstOrNull()
                ?.takeIf { name.exitCode == 0 && it.isNotBlank() }
                ?.let { put("user.name", it) }
            email.outputLines.firstOrNull()
                ?.takeIf { email.exitCode == 0 && it.isNotBlank() }
                ?.let { put("user.email", it) }
        }
        // Git's answers take precedence. If git reports user.name and .git/config holds both
        // user.name and core.bare, the result keeps git's user.name and adds core.bare from the
        // file.
        return config + readGitConfigFile(repositoryRoot).filterKeys { it !in config.keys }
    }

    /**
     * Reads the file line by line and skips lines starting with "#" or ";". Keys before the first
     * section are ignored, and a repeated key overwrites the earlier value. Keys keep their
     * written case, and values keep any quotes or trailing comments.
     */
    private fun readGitConfigFile(repositoryRoot: File): Map<String, String> {
        val configFile = File(repositoryRoot, ".git/config")
        if (!configFile.isFile) return emptyMap()
        val values = mutableMapOf<String, String>()
        var currentSection = ""
        configFile.forEachLine { line ->
            val trimmed = line.trim()
            if (trimmed.isBlank() || trimmed.startsWith("#") || trimmed.startsWith(";")) return@forEachLine
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                // [remote "origin"] gives the section "remote.origin", as git names its keys.
                currentSection = trimmed.removePrefix("[").removeSuffix("]").trim().replace(" \"", ".").removeSuffix("\"")
                return@forEachLine
            }
            // A line without "=", such as a bare boolean key, is dropped.
            if ("=" in trimmed && currentSection.isNotBlank()) {
                values["$currentSection.${trimmed.substringBefore('=').trim()}"] = trimmed.substringAfter('=').trim()
            }
        }
        return values
    }

    /**
     * Each remote URL is queried with ls-remote, and a remote whose query fails contributes
     * nothing. The linked sets drop duplicate entries while keeping output order.
     */
    private fun inspectRemoteRefs(git: File, repositoryRoot: File, remoteLines: List<String>): RemoteRefs {
        val remotes = remoteLines.mapNotNull { line ->
            val parts = line.trim().split(Regex(""))
            if (parts.size >= 2) parts[0] to parts[1] else null
        }.toMap()
        val heads = linkedSetOf<RemoteHead>()
        val tags = linkedSetOf<RemoteTag>()
        remotes.forEach { (remoteName, remoteUrl) ->
            run(git, repositoryRoot, listOf("ls-remote", remoteUrl)).takeIf { it.exitCode == 0 }?.outputLines.orEmpty()
                .forEach { line ->
                    val parts = line.trim().split(Regex(""))
                    if (parts.size < 2) return@forEach
                    val hash = parts[0]
                    // Removing "^{}" folds a peeled tag entry onto its tag name.
                    val ref = parts[1].removeSuffix("^{}")
                    // Refs outside refs/heads/ and refs/tags/ are ignored.
                    when {
                        ref.startsWith("refs/heads/") -> heads += RemoteHead(remoteName, ref.removePrefix("refs/heads/"), hash)
                        ref.startsWith("refs/tags/") -> tags += RemoteTag(ref.removePrefix("refs/tags/"), hash)
                    }
                }
        }
        return RemoteRefs(heads, tags)
    }

    /**
     * Lets git parse .gitmodules and asks only for path and url keys, each printed as
     * "submodule.<name>.<setting> value". The result maps path to url.
     */
    private fun inspectSubmodules(git: File, repositoryRoot: File): Map<String, String> {
        val gitmodulesFile = File(repositoryRoot, ".gitmodules")
        if (!gitmodulesFile.isFile) return emptyMap()
        val configOutput = run(
            git,
            repositoryRoot,
            listOf("config", "--file", gitmodulesFile.absolutePath, "--get-regexp", "submodule\\..*\\.(path|url)"),
        )
        if (configOutput.exitCode != 0) return emptyMap()

        val entries = mutableMapOf<String, MutableMap<String, String>>()
        configOutput.outputLines.forEach { line ->
            val key = line.substringBefore(' ')
            // Everything after the first space is the value, and it is empty when the line has no
            // space.
            val value = line.substringAfter(' ', "").trim()
            val parts = key.split(*charArrayOf())
            if (parts.size != 3 || parts[0] != "submodule") return@forEach
            val submodule = parts[1]
            val setting = parts[2]
            entries.getOrPut(submodule) { mutableMapOf() }[setting] = value
        }

        // A submodule lacking either path or url is dropped. If two submodules share a path, the
        // later one wins in toMap.
        return entries.values.mapNotNull { values ->
            val path = values["path"]?.trimEnd(*charArrayOf()) ?: return@mapNotNull null
            val url = values["url"] ?: return@mapNotNull null
            path to url
        }.toMap()
    }

    /**
     * Data class equality over all fields is what lets the sets in inspectRemoteRefs remove
     * duplicate ls-remote lines.
     */
    private data class RemoteHead(val remote: String, val branch: String, val hash: String)
    private data class RemoteTag(val tag: String, val hash: String)
    private data class RemoteRefs(
        val heads: Set<RemoteHead> = emptySet(),
        val tags: Set<RemoteTag> = emptySet(),
    )
}
