/*
 * Runs one tokenized shell or git command against a RepoState and returns the next state together
 * with the console lines to print. execute dispatches on the first token, and for git commands on
 * the second, then hands the remaining tokens to private handlers. Each handler builds its result
 * with copy(), so a rejected command hands back the same repo with an error line. Branch pointers
 * are stored as commit counts in the branches map, and several handlers set the head branch's
 * count to commits.size after changing history. The initialized check sits after the init branch
 * in the when, so only commands matched above it run in an uninitialized repo.
 */
package solutions.tretter.githugandroid

object SandboxCommandEngine {
    fun execute(repo: RepoState, shellParts: List<GitSandboxEngine.ShellToken>): Pair<RepoState, List<String>> {
        val parts = shellParts.map { it.value }
        return when {
            // The reference lines come from GitSandboxEngine, so they are printed whether or not
            // the repo is initialized.
            parts[0] == "help" || parts[0] == "?" -> repo to GitSandboxEngine.commandReferenceLines()
            parts[0] == "touch" && parts.size >= 2 -> {
                val fileName = parts[1]
                // Only a live entry blocks touch; an entry that is marked deleted is reused by the
                // next line instead of failing.
                if (repo.files.any { it.name == fileName && !it.deleted }) repo to listOf("$fileName already exists")
                else {
                    // A tracked file kept as deleted comes back in its own entry.
                    val newFile = repo.files.firstOrNull { it.name == fileName }?.copy(content = "", deleted = false) ?: GitFile(fileName)
                    // Filtering by name and then appending moves the recreated entry to the end of
                    // the list and prevents two entries with one name.
                    repo.copy(files = repo.files.filter { it.name != fileName } + newFile) to emptyList()
                }
            }
            // Accepted but has no effect in the sandbox.
            (parts[0] == "" || parts[0] == "") && parts.size >= 2 -> repo to emptyList()
            (parts[0] == "" || parts[0] == "del") && parts.size >= 2 -> {
                val path = parts[1]
                // Tracked files stay in the list flagged deleted and unstaged so status can report
                // them, while untracked files are dropped outright.
                val newFiles = repo.files.mapNotNull { f ->
                    if (f.name != path) f else if (f.tracked) f.copy(deleted = true, staged = false) else null
                }
                repo.copy(files = newFiles) to emptyList()
            }
            // Receives the raw shell tokens rather than the plain strings because writeEcho
            // rebuilds its own list of values.
            parts[0] == "echo" -> writeEcho(repo, shellParts)
            parts[0] == "" || parts[0] == "dir" -> {
                val header = if (repo.initialized) listOf("") else emptyList()
                // Deleted entries are hidden, and the header line is only added once the repo has
                // been initialized.
                repo to (header + repo.files.filter { !it.deleted }.map { it.name })
            }
            parts[0] == "" -> {
                repo.copy(currentDir = parentDirectory(repo.currentDir)) to emptyList()
            }
            parts[0] != "" -> repo to listOf("Command not supported in sandbox. Try a git command or 'touch'.")
            // The master pointer starts at the current commit count, which is 0 for a fresh
            // sandbox, and the line sits before the initialized check so that init can run first.
            parts.size >= 2 && parts[1] == "init" -> repo.copy(initialized = true, branches = mapOf("master" to repo.commits.size)) to listOf("Initialized empty Git repository")
            // Every git subcommand matched below this line needs an initialized repo.
            !repo.initialized -> repo to listOf("fatal: not a git repository")
            parts.size >= 2 && parts[1] == "help" -> repo to GitSandboxEngine.commandReferenceLines()
            parts.size >= 2 && parts[1] == "status" -> repo to statusLines(repo)
            parts.size >= 2 && parts[1] == "stash" -> {
                // Clears the content of tracked unstaged files to mimic stashing them, and names
                // each stash by the count before adding: the first is stash@{0} and the second
                // stash@{1}.
                val files = repo.files.map { f -> if (f.tracked && !f.staged) f.copy(content = "") else f }
                repo.copy(files = files, stashes = repo.stashes + "stash@{${repo.stashes.size}}") to listOf("Saved working directory and index state")
            }
            parts.size >= 2 && parts[1] == "fetch" -> {
                // The remote is the third token unless it is a flag, so "git fetch --all" falls
                // back to origin.
                val remote = parts.getOrNull(2)?.takeUnless { it.startsWith("-") } ?: "origin"
                repo.copy(
                    fetchedBranches = repo.fetchedBranches + listOf("$remote/master", "$remote/new_branch"),
                    fetchHeadCount = 2,
                    maintenanceActions = repo.maintenanceActions + "fetch"
                ) to emptyList()
            }
            parts.size >= 2 && parts[1] == "pull" -> {
                val remote = parts.getOrNull(2)?.takeUnless { it.startsWith("-") } ?: "origin"
                // The branch is the last token after the subcommand, as long as it is not a flag
                // and not the remote itself: "git pull upstream dev" yields upstream/dev, and "git
                // pull" yields origin/<head branch>.
                val branch = parts.drop(2).lastOrNull()?.takeIf { !it.startsWith("-") && it != remote } ?: repo.headBranch
                repo.copy(
                    branches = repo.branches + (repo.headBranch to maxOf(repo.branches[repo.headBranch] ?: 0, 2)),
                    fetchedBranches = repo.fetchedBranches + "$remote/$branch",
                    fetchHeadCount = 1,
                    maintenanceActions = repo.maintenanceActions + "pull"
                ) to emptyList()
            }
            parts.size >= 2 && parts[1] == "push" -> pushRefs(repo, parts.drop(2))
            parts.size >= 3 && parts[1] == "submodule" && parts[2] == "add" -> {
                val url = parts.getOrNull(3)
                val path = parts.getOrNull(4)
                // Both the repository and the path are positional and required, and the submodules
                // map is keyed by path, so adding the same path again replaces its URL.
                if (url == null || path == null) repo to listOf("usage: git submodule add <repository> <path>")
                else repo.copy(submodules = repo.submodules + (path.trimEnd(*charArrayOf()) to url)) to emptyList()
            }
            parts.size >= 2 && parts[1] == "repack" -> repo.copy(maintenanceActions = repo.maintenanceActions + "repack") to emptyList()
            parts.size >= 3 && parts[1] == "tag" -> {
                val tag = parts[2]
                // Duplicate tag names are refused, and on success the new tag name is echoed back.
                if (repo.tags.contains(tag)) repo to listOf("fatal: tag '$tag' already exists")
                else repo.copy(tags = repo.tags + tag) to listOf(tag)
            }
            parts.size >= 4 && parts[1] == "config" -> {
                val key = parts[2]
                // All tokens after the key make up the value, so "git config core.editor foo bar"
                // stores "foo bar" under core.editor.
                val value = parts.drop(3).joinToString(" ")
                repo.copy(config = repo.config + (key to value)) to emptyList()
            }
            parts.size >= 2 && (parts[1] == "stage" || parts[1] == "add") -> stagePaths(repo, parts)
            parts.size >= 3 && parts[1] == "" -> removeGitPath(repo, parts.drop(2))
            // mv works on pathspec tokens expanded from the raw shell tokens rather than on the
            // plain strings.
            parts.size >= 4 && parts[1] == "" -> moveGitPath(repo, SandboxShell.expandPathspecTokens(repo, shellParts.drop(2)))
            parts.size >= 2 && parts[1] == "commit" -> commit(repo, parts.drop(2))
            // Commits are kept oldest first, so the list is reversed to print the newest first, as
            // two lines per commit.
            parts.size >= 2 && parts[1] == "log" -> repo to if (repo.commits.isEmpty()) listOf("fatal: your current branch '${repo.headBranch}' does not have any commits yet") else repo.commits.reversed().flatMap { listOf("commit ${it.id}", "    ${it.message}") }
            parts.size >= 3 && parts[1] == "remote" && parts[2] == "add" -> {
                val name = parts.getOrNull(3)
                val url = parts.getOrNull(4)
                if (name == null || url == null) repo to listOf("usage: git remote add <name> <url>")
                else repo.copy(remotes = repo.remotes + (name to url)) to emptyList()
            }
            parts.size >= 3 && parts[1] == "branch" -> branch(repo, parts.drop(2))
            parts.size >= 3 && parts[1] == "checkout" -> checkout(repo, parts.drop(2))
            parts.size >= 3 && parts[1] == "reset" -> reset(repo, parts.drop(2))
            parts.size >= 3 && parts[1] == "merge" -> merge(repo, parts.drop(2))
            parts.size >= 2 && parts[1] == "rebase" -> rebase(repo, parts.drop(2))
            parts.size >= 2 && parts[1] == "cherry-pick" -> cherryPick(repo)
            // Appends a commit whose id is the unpadded next count, unlike commit, which pads ids
            // to seven digits; branch pointers are left as they are.
            parts.size >= 2 && parts[1] == "revert" -> repo.copy(commits = repo.commits + CommitNode("${repo.commits.size + 1}", "Revert \"Bad commit\"")) to emptyList()
            else -> repo to listOf("Unsupported git command in MVP sandbox: ${parts.drop(1).joinToString(" ")}")
        }
    }

    /**
     * Without redirection it prints its arguments; with > or >> it writes them to the named file
     * entry, and any tokens after the file name are ignored.
     */
    private fun writeEcho(repo: RepoState, shellParts: List<GitSandboxEngine.ShellToken>): Pair<RepoState, List<String>> {
        val parts = shellParts.map { it.value }
        // Only the first redirection token counts: for "echo hi > a.txt" the index is 2, the
        // content is "hi" and the path is "a.txt".
        val redirectionIndex = parts.indexOfFirst { it == ">" || it == ">>" }
        // A trailing > with no file name falls back to printing, so "echo hi >" prints "hi >".
        if (redirectionIndex == -1 || redirectionIndex == parts.lastIndex) return repo to listOf(parts.drop(1).joinToString(" "))
        val append = parts[redirectionIndex] == ">>"
        val content = parts.subList(1, redirectionIndex).joinToString(" ")
        val path = parts[redirectionIndex + 1]
        val files = repo.files.toMutableList()
        val index = files.indexOfFirst { it.name == path }
        if (index == -1) {
            // An unknown path gets a new entry built from the name and content only.
            files.add(GitFile(name = path, content = content))
        } else {
            val file = files[index]
            // Appending joins with a newline only when the file already has content, so ">>" on an
            // empty file behaves like ">", and writing always clears the deleted flag.
            files[index] = file.copy(content = if (append && file.content.isNotEmpty()) {
                "${file.content}\n$content"
            } else {
                content
            }, deleted = false)
        }
        return repo.copy(files = files) to emptyList()
    }

    /**
     * Walks one level up by cutting at the last slash: "a/b" becomes "a", and "a" becomes "."
     * through the missing-delimiter default.
     */
    private fun parentDirectory(currentDir: String): String = when {
        currentDir == "." -> "."
        else -> currentDir.substringBeforeLast('/', ".").ifBlank { "." }
    }

    private fun pushRefs(repo: RepoState, arguments: List<String>): Pair<RepoState, List<String>> {
        // The remote is the first non-flag argument, and origin is used when there is none.
        val remote = arguments.firstOrNull { !it.startsWith("-") } ?: "origin"
        // Dropping leading flags puts the remote at position 0, so only the tokens after it are
        // branch refspecs.
        val positional = arguments.dropWhile { it.startsWith("-") }
        val branches = positional.drop(1).filter { !it.startsWith("-") }
        val pushedBranches = when {
            arguments.contains("--all") -> repo.branches.keys.map { "$remote/$it" }
            // For a refspec src:dst only the destination is recorded: "git push -u origin
            // main:release" records origin/release.
            branches.isNotEmpty() -> branches.map { "$remote/${it.substringAfterLast(':')}" }
            else -> listOf("$remote/${repo.headBranch}")
        }
        // Tags are pushed only when a tags flag is present, and then all local tags go out
        // together.
        val pushedTags = if (arguments.any { it == "--tags" || it == "--follow-tags" }) repo.tags.toSet() else emptySet()
        return repo.copy(pushedBranches = repo.pushedBranches + pushedBranches, pushedTags = repo.pushedTags + pushedTags) to emptyList()
    }

    private fun stagePaths(repo: RepoState, parts: List<String>): Pair<RepoState, List<String>> {
        // Interactive and patch staging are refused before any path handling, which leaves the
        // repo unchanged.
        if (parts.drop(2).any { it == "" || it == "--interactive" }) {
            return repo to listOf("Interactive Git commands require the native Git runtime.")
        }
        if (parts.drop(2).any { it == "" || it == "--patch" }) {
            return repo to listOf("Interactive Git commands require the native Git runtime.")
        }
        val targets = parts.drop(2).filter { !it.startsWith("-") }
        if (targets.isEmpty()) return repo to listOf("usage: git add <path>")
        // Checks every target before staging anything, so one unmatched path fails the whole
        // command and none of the files are staged.
        targets.firstOrNull { it != "." && repo.files.none { f -> f.name == it && !f.deleted } }?.let {
            return repo to listOf("fatal: pathspec '$it' did not match any files")
        }
        // "." stages every live file, while named targets stage only exact name matches; deleted
        // entries are never staged here.
        val files = repo.files.map { f ->
            if (("." in targets || f.name in targets) && !f.deleted) f.copy(staged = true) else f
        }
        return repo.copy(files = files) to listOf("staged ${if ("." in targets) "all files" else targets.joinToString(" ")}")
    }

    private fun removeGitPath(repo: RepoState, arguments: List<String>): Pair<RepoState, List<String>> {
        val cached = arguments.contains("--cached")
        // Only the last non-flag argument is used, so one path is removed per command.
        val target = arguments.lastOrNull { !it.startsWith("-") } ?: return repo to listOf("usage: git rm [--cached] <path>")
        // With --cached the entry stays in the working tree but becomes untracked and unstaged;
        // without it the entry is removed from the list entirely.
        val files = repo.files.mapNotNull { f ->
            if (f.name != target) f else if (cached) f.copy(staged = false, tracked = false) else null
        }
        return repo.copy(files = files) to emptyList()
    }

    private fun moveGitPath(repo: RepoState, arguments: List<String>): Pair<RepoState, List<String>> {
        // The last argument is the destination and all the others are sources; a single argument
        // is rejected by the next check.
        val destination = arguments.lastOrNull() ?: return repo to listOf("usage: git mv <source> <destination>")
        val sources = arguments.dropLast(1)
        if (sources.isEmpty()) return repo to listOf("usage: git mv <source> <destination>")
        // Several sources or a trailing slash mean the destination is a directory: "git mv a.txt
        // c/d.txt dir" renames the files to "dir/a.txt" and "dir/d.txt".
        val destinationParentExists = sources.size > 1 || destination.endsWith("/")
        // Sources that match no entry are skipped silently, and renamed entries are marked staged.
        val files = repo.files.map { f ->
            if (!sources.contains(f.name)) f
            else f.copy(
                name = if (destinationParentExists) {
                    destination.trimEnd(*charArrayOf()) + "/" + f.name.substringAfterLast('/')
                } else {
                    destination
                },
                staged = true
            )
        }
        return repo.copy(files = files) to emptyList()
    }

    private fun branch(repo: RepoState, arguments: List<String>): Pair<RepoState, List<String>> {
        if (arguments.firstOrNull() == "" || arguments.firstOrNull() == "" || arguments.firstOrNull() == "--delete") {
            // The branch to delete is the second argument; deleting a name that does not exist
            // still reports success.
            val name = arguments.getOrNull(1) ?: return repo to listOf("usage: git branch -d <branch>")
            return repo.copy(branches = repo.branches - name) to listOf("Deleted branch $name")
        }
        // The new branch name is the first argument and the optional second argument is its start
        // point.
        val name = arguments.first()
        val startPoint = arguments.getOrNull(1)
        // A parent start point puts the branch one commit behind the head pointer, so with the
        // head at 3 it starts at 2; coerceAtLeast keeps an empty history at 0.
        val startCommitCount = when (startPoint) {
            "", "HEAD^" -> (repo.branches[repo.headBranch] ?: repo.commits.size) - 1
            else -> repo.commits.size
        }.coerceAtLeast(0)
        // The duplicate check comes after the start point is computed and leaves the branches map
        // unchanged.
        if (repo.branches.containsKey(name)) return repo to listOf("fatal: a branch named '$name' already exists")
        return repo.copy(branches = repo.branches + (name to startCommitCount)) to listOf("Created branch $name")
    }

    private fun checkout(repo: RepoState, arguments: List<String>): Pair<RepoState, List<String>> {
        if (arguments.firstOrNull() == "") {
            val name = arguments.getOrNull(1) ?: return repo to listOf("usage: git checkout -b <branch>")
            // Creates or overwrites the branch at the current commit count and moves HEAD to it.
            return repo.copy(headBranch = name, branches = repo.branches + (name to repo.commits.size)) to listOf("Switched to a new branch '$name'")
        }
        if (arguments.firstOrNull() == "") {
            val name = arguments.getOrNull(1) ?: return repo to listOf("usage: git checkout -B <branch>")
            return repo.copy(headBranch = name, branches = repo.branches + (name to repo.commits.size)) to listOf("Switched to branch '$name'")
        }
        if (arguments.contains("--")) {
            // Supports both "git checkout -- file" and "git checkout <branch> -- file".
            val path = arguments.last()
            val files = repo.files.map { f ->
                if (f.name == path) f.copy(content = f.content.substringBefore("\nThese are changes you don't want to keep!"))
                else f
            }
            // Restoring file3 recreates it as a tracked entry when it has no entry at all.
            return repo.copy(files = if (path == "file3" && files.none { it.name == "file3" }) files + GitFile("file3", tracked = true) else files) to emptyList()
        }
        if (arguments.any { it == "file3" }) {
            // Appends a fresh tracked file3 entry without checking for an existing one.
            return repo.copy(files = repo.files + GitFile("file3", tracked = true)) to emptyList()
        }
        val target = arguments.first()
        // The prefixes are removed in order, so both "tags/v1" and "refs/tags/v1" become "v1"; the
        // branch lookup uses the raw target.
        val normalizedTarget = target.removePrefix("tags/").removePrefix("refs/tags/")
        return when {
            repo.branches.containsKey(target) -> repo.copy(headBranch = target) to listOf("Switched to branch '$target'")
            // A tag checkout is stored as a head branch named "tags/<tag>", which has no pointer
            // in the branches map.
            repo.tags.contains(normalizedTarget) -> repo.copy(headBranch = "tags/$normalizedTarget") to listOf("HEAD is now at $normalizedTarget")
            else -> repo to listOf("error: pathspec '$target' did not match any branch")
        }
    }

    private fun reset(repo: RepoState, arguments: List<String>): Pair<RepoState, List<String>> {
        // A soft reset drops the last commit and stages every tracked file; branch pointers keep
        // their counts.
        if (arguments.contains("--soft")) {
            val commits = repo.commits.dropLast(1)
            val files = repo.files.map { if (it.tracked) it.copy(staged = true) else it }
            return repo.copy(files = files, commits = commits) to emptyList()
        }
        // Any other reset only unstages the entry named by the last argument, as in "git reset
        // HEAD file".
        val target = arguments.last()
        val files = repo.files.map { if (it.name == target) it.copy(staged = false) else it }
        return repo.copy(files = files) to emptyList()
    }

    private fun merge(repo: RepoState, arguments: List<String>): Pair<RepoState, List<String>> {
        // The merge source is the last argument, and only particular source names change the
        // files.
        val source = arguments.lastOrNull().orEmpty()
        val squash = arguments.contains("--squash")
        val files = when {
            source == "feature" && repo.files.none { it.name == "file2" } -> repo.files + GitFile("file2", tracked = true)
            source == "long-feature-branch" && repo.files.none { it.name == "file3" } -> repo.files + GitFile("file3", staged = true)
            source == "mybranch" -> repo.files.map { if (it.name == "poem.txt") it.copy(content = "Humpty Dumpty sat on a wall\nHumpty Dumpty had a great fall", staged = true) else it }
            else -> repo.files
        }
        // Commits and pointers are left unchanged; the merge is only recorded as a maintenance
        // action, marked squash when --squash is given.
        return repo.copy(files = files, maintenanceActions = repo.maintenanceActions + if (squash) "merge-squash" else "merge") to emptyList()
    }

    private fun rebase(repo: RepoState, arguments: List<String>): Pair<RepoState, List<String>> {
        val interactive = arguments.contains("") || arguments.contains("--interactive")
        val onto = arguments.contains("--onto")
        // The upstream is the last non-flag argument.
        val upstream = arguments.lastOrNull { !it.startsWith("-") && it != "" && it != "--interactive" }
        if (interactive && upstream == null) return repo to listOf("fatal: No rebase upstream specified")

        // Only the branch pointers move; commits and conflicts are not modelled.
        val rebasedBranches = when {
            // With --onto the head branch is placed one commit past master, or at 1 when master is
            // missing.
            onto -> repo.branches + (repo.headBranch to ((repo.branches["master"] ?: 0) + 1))
            // Moves the head pointer to the larger of itself and the last argument's pointer: with
            // the head at 2 and main at 4, "git rebase main" gives 4, and it never moves
            // backwards.
            arguments.isNotEmpty() -> repo.branches + (repo.headBranch to maxOf(repo.branches[repo.headBranch] ?: 0, repo.branches[arguments.last()] ?: 0))
            else -> repo.branches
        }
        val maintenance = if (onto) repo.maintenanceActions + "rebase-onto" else repo.maintenanceActions
        val consoleLines = if (interactive) interactiveRebaseConsoleLines(repo.commits, arguments, repo.headBranch) else emptyList()
        return repo.copy(branches = rebasedBranches, maintenanceActions = maintenance) to consoleLines
    }

    private fun interactiveRebaseConsoleLines(
        originalCommits: List<CommitNode>,
        arguments: List<String>,
        branch: String
    ): List<String> {
        // Unlike rebase, this upstream can be a flag such as --onto, because only the interactive
        // flags are excluded.
        val upstream = arguments.lastOrNull { it != "" && it != "--interactive" }.orEmpty()
        return buildList {
            // Lists every commit oldest first as pick lines and then prints a fixed help block
            // followed by a success line.
            originalCommits.forEach { add("pick ${it.id} ${it.message}") }
            add("")
            add("# Rebase ${upstream.ifBlank { "HEAD" }} in progress; onto HEAD")
            add("# Commands:")
            add("# p, pick <commit> = use commit")
            add("# r, reword <commit> = use commit, but edit the commit message")
            add("# s, squash <commit> = use commit, but meld into previous commit")
            add("# d, drop <commit> = remove commit")
            add("Successfully rebased and updated refs/heads/$branch.")
        }
    }

    private fun cherryPick(repo: RepoState): Pair<RepoState, List<String>> {
        // Makes sure README.md exists and is tracked, whatever the arguments.
        val files = if (repo.files.any { it.name == "README.md" }) {
            repo.files.map { if (it.name == "README.md") it.copy(tracked = true) else it }
        } else {
            repo.files + GitFile("README.md", content = "Proper input instructions\n", tracked = true)
        }
        val commits = repo.commits + CommitNode("${repo.commits.size + 1}", "Filled in README.md with proper input")
        // The head pointer follows the new commit count.
        return repo.copy(files = files, commits = commits, branches = repo.branches + (repo.headBranch to commits.size)) to emptyList()
    }

    private fun commit(repo: RepoState, arguments: List<String>): Pair<RepoState, List<String>> {
        val parsed = parseCommitArguments(arguments)
        // A parse error returns before staging, so the repo is unchanged.
        parsed.error?.let { return repo to listOf(it) }

        // Staging all tracked files happens on a copy that is only kept if the commit goes
        // through.
        val stagedRepo = if (parsed.stageAllTracked) {
            repo.copy(files = repo.files.map { if (it.tracked) it.copy(staged = true) else it })
        } else {
            repo
        }

        // Without a message, which parsing allows only for amend, the last commit's message is
        // reused.
        val message = parsed.message ?: repo.commits.lastOrNull()?.message.orEmpty()
        // Returns the original repo rather than stagedRepo, so staging done for -a is dropped when
        // nothing was staged.
        if (stagedRepo.files.none { it.staged }) return repo to listOf("nothing to commit")

        // Committed files leave the index and become tracked.
        val committedFiles = stagedRepo.files.map { if (it.staged) it.copy(staged = false, tracked = true) else it }
        // Amending replaces the last commit's message and keeps its id; amending on an empty
        // history creates a new commit instead.
        val updatedCommits = if (parsed.amend && repo.commits.isNotEmpty()) {
            repo.commits.dropLast(1) + repo.commits.last().copy(message = message)
        } else {
            // Ids are padded to seven digits: with two commits the next id is "0000003".
            repo.commits + CommitNode("${repo.commits.size + 1}".padStart(7, '0'), message)
        }
        val updated = stagedRepo.copy(files = committedFiles, commits = updatedCommits, branches = repo.branches + (repo.headBranch to updatedCommits.size))
        // Prints the id of the last commit with the message, for example "[0000003] fix".
        return updated to listOf("[${updatedCommits.lastOrNull()?.id.orEmpty()}] $message")
    }

    /**
     * Walks the arguments left to right, collecting the message, the stage-all and amend flags,
     * and returns at the first error.
     */
    private fun parseCommitArguments(arguments: List<String>): ParsedCommitArguments {
        var message: String? = null
        var stageAllTracked = false
        var amend = false
        var index = 0

        // Reads the argument at the current index, so callers advance index before calling it to
        // fetch an option's value.
        fun nextValue(): String? = arguments.getOrNull(index)

        while (index < arguments.size) {
            when (val argument = arguments[index]) {
                "",
                "--all" -> stageAllTracked = true
                "--amend" -> amend = true
                "--no-edit" -> Unit
                "--date" -> {
                    index += 1
                    // The date value is consumed and ignored; a missing value is an error.
                    if (nextValue() == null) return ParsedCommitArguments(error = "error: option '--date' requires a value")
                }
                "",
                "--message" -> {
                    index += 1
                    // A message option without a following value is an error.
                    message = nextValue() ?: return ParsedCommitArguments(error = "error: commit message required. Use git commit -m \"message\"")
                }
                else -> when {
                    // The inline form keeps everything after the first '=', so "--message=a=b"
                    // gives "a=b".
                    argument.startsWith("--message=") -> message = argument.substringAfter('=')
                    argument.startsWith("--date=") -> Unit
                    // Clustered short options such as "-am" are read one letter at a time.
                    argument.startsWith("-") && !argument.startsWith("--") && argument.length > 2 -> {
                        var optionIndex = 1
                        while (optionIndex < argument.length) {
                            when (val option = argument[optionIndex]) {
                                'a' -> {
                                    stageAllTracked = true
                                    optionIndex += 1
                                }
                                'm' -> {
                                    optionIndex += 1
                                    // The rest of the token is the message, so "-mfix" gives
                                    // "fix"; when nothing follows the m, the next argument is
                                    // taken, so "-am fix" gives "fix".
                                    message = argument.substring(optionIndex)
                                    if (message.isEmpty()) {
                                        index += 1
                                        message = nextValue() ?: return ParsedCommitArguments(error = "error: commit message required. Use git commit -m \"message\"")
                                    }
                                    // m consumes the rest of the token, so the scan of letters
                                    // ends here.
                                    break
                                }
                                else -> return ParsedCommitArguments(error = "error: unsupported commit option '-$option'")
                            }
                        }
                    }
                    else -> return ParsedCommitArguments(error = "error: unsupported commit argument '$argument'")
                }
            }
            // Moves past the current argument after any values it consumed.
            index += 1
        }

        // Only an amend may omit the message, and a blank message counts as missing.
        if (!amend && message.isNullOrBlank()) {
            return ParsedCommitArguments(error = "error: commit message required. Use git commit -m \"message\"")
        }
        return ParsedCommitArguments(message = message, stageAllTracked = stageAllTracked, amend = amend)
    }

    private fun statusLines(repo: RepoState): List<String> {
        // Staged entries are labelled deleted, modified for tracked files, or new file otherwise.
        val staged = repo.files.filter { it.staged }.map {
            when {
                it.deleted -> "deleted:    ${it.name}"
                it.tracked -> "modified:   ${it.name}"
                else -> "new file:   ${it.name}"
            }
        }
        // Files removed with del are unstaged, so they appear here and not under the staged
        // changes.
        val deletedUnstaged = repo.files.filter { it.deleted && it.tracked && !it.staged }.map { "deleted:    ${it.name}" }
        val untracked = repo.files.filter { !it.staged && !it.tracked && !it.deleted }.map { "untracked:  ${it.name}" }
        val output = mutableListOf("On branch ${repo.headBranch}")
        // The clean line appears only when all three groups are empty; otherwise each non-empty
        // group is printed under its own heading.
        if (staged.isEmpty() && deletedUnstaged.isEmpty() && untracked.isEmpty()) output += "nothing to commit, working tree clean"
        else {
            if (staged.isNotEmpty()) { output += "Changes to be committed:"; output += staged }
            if (deletedUnstaged.isNotEmpty()) { output += "Changes not staged for commit:"; output += deletedUnstaged }
            if (untracked.isNotEmpty()) { output += "Untracked files:"; output += untracked }
        }
        return output
    }

    /**
     * Either error is set, or the parsed values are; commit checks error first.
     */
    private data class ParsedCommitArguments(
        val message: String? = null,
        val stageAllTracked: Boolean = false,
        val amend: Boolean = false,
        val error: String? = null
    )
}
