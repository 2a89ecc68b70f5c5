/*
 * Runs the commands typed for a level against that level's own sandbox directory, using a native
 * Git binary, and reports the resulting repository as a RepoState. prepareLevel wipes and rebuilds
 * the sandbox from the level's setup. execute then sends each line to one of several places: a
 * running interactive session, a new session, the help text, a direct git run, or the helper shell
 * commands. Afterwards it decides how much of the sandbox to re-inspect. Editor reads and writes,
 * completion and man pages resolve paths against the canonical sandbox. Every Git-facing entry
 * first passes requireNativeGit, which throws with a diagnostic message when Git is unavailable.
 */
package solutions.tretter.githugandroid

import android.content.Context
import android.os.Build
import java.io.File

/**
 * The primary constructor is private, so callers use one of two routes. The Context constructor
 * finds the packaged binary. The internal constructor has no Context and uses the binary file it
 * is given.
 */
class GitRepositoryRuntime private constructor(
    private val context: Context?,
    private val nativeGitOverride: File?,
    private val sandboxesRoot: File,
) {
    /**
     * All process execution goes through this one runner, which is bound to sandboxesRoot. The
     * helper commands use it, runGit delegates to it, and the editor workflow borrows its
     * shellExecutable.
     */
    private val processRunner = GitProcessRunner(context, sandboxesRoot)
    private val helperCommands = GitHelperCommands(processRunner)
    /**
     * Collaborators get method references rather than values. Each call therefore re-checks the
     * binary and rebuilds paths through this instance.
     */
    private val levelMaterializer = GitLevelMaterializer(::runGit)
    private val repositoryInspector = GitRepositoryInspector(::requireNativeGit, ::runGit)
    /**
     * The editor workflow gets prepareLevel, sandboxDir and inspectSandbox. Any rebuild or re-read
     * it does then runs through the same code that execute uses.
     */
    private val editorWorkflow = GitEditorWorkflow(
        requireNativeGit = ::requireNativeGit,
        prepareLevel = ::prepareLevel,
        sandboxDir = ::sandboxDir,
        inspectSandbox = ::inspectSandbox,
        runGit = ::runGit,
        shellExecutable = processRunner::shellExecutable,
    )

    /**
     * Only the applicationContext is kept. Sandboxes live in "githug-sandboxes" under the app's
     * files directory, one subdirectory per level id.
     */
    constructor(context: Context) : this(
        context = context.applicationContext,
        nativeGitOverride = null,
        sandboxesRoot = File(context.applicationContext.filesDir, "githug-sandboxes"),
    )

    /**
     * With a null context, packagedNativeGitBinary returns null and the bridge checks are skipped.
     * Only the given binary can then be found.
     */
    internal constructor(sandboxesRoot: File, nativeGitBinary: File) : this(
        context = null,
        nativeGitOverride = nativeGitBinary,
        sandboxesRoot = sandboxesRoot,
    )

    /**
     * True when a binary is found. For a Context-based runtime, NativeGitBridge must also report
     * available.
     */
    val isNativeGitAvailable: Boolean
        get() = nativeGitBinary() != null && (context == null || NativeGitBridge.isAvailable)

    /**
     * Builds the exception text thrown by requireNativeGit. It only reads Build fields and the
     * optional library dir, so it works when no binary exists.
     */
    fun unavailableMessage(): String {
        val primaryAbi = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
        val nativeLibraryDir = context?.applicationInfo?.nativeLibraryDir ?: "unknown"
        return buildString {
            append("GitHug Android cannot start because this build does not include a native Git binary for this device ABI.\n\n")
            append("Current device ABI: $primaryAbi\n")
            // An empty ABI array joins to "", which ifBlank turns into the fallback word.
            append("Supported device ABIs: ${Build.SUPPORTED_ABIS.joinToString(", ").ifBlank { "unknown" }}\n")
            append("Supported 64-bit ABIs: ${Build.SUPPORTED_64_BIT_ABIS.joinToString(", ").ifBlank { "none" }}\n")
            append("Supported 32-bit ABIs: ${Build.SUPPORTED_32_BIT_ABIS.joinToString(", ").ifBlank { "none" }}\n")
            append("Platform: Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n")
            append("Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}; ${Build.HARDWARE})\n")
            append("Expected binary: $nativeLibraryDir/libgit.so\n")
            // Shown only for a Context-based runtime whose bridge is missing; the binary itself
            // may still exist.
            if (context != null && !NativeGitBridge.isAvailable) {
                append("Native bridge: unavailable\n")
            }
            append("\nPlease report this information to the developer so support can be added for this device/platform.\n")
            append("Install a build that bundles the cross-compiled Git binary for this device.")
        }
    }

    /**
     * Calls requireNativeGit only for its check, so an unavailable Git throws instead of returning
     * the banner.
     */
    fun startupBanner(): String {
        requireNativeGit()
        return "Welcome to GitHug Android. Native Git ready."
    }

    fun prepareLevel(level: Level): RepoState {
        val totalStartedAt = System.nanoTime()
        AppLog.d("GitRuntime", "Preparing level id=${level.id} title=${level.title}")
        val nativeGit = requireNativeGit()
        val sandbox = sandboxDir(level)
        val resetStartedAt = System.nanoTime()
        // The sandbox is deleted and recreated on every call. Files, history and sessions left by
        // earlier commands on this level do not survive.
        sandbox.deleteRecursively()
        sandbox.mkdirs()
        val resetMs = elapsedMillisSince(resetStartedAt)

        val desired = level.setup()
        AppLog.d("GitRuntime", "Level setup desired id=${level.id} repo=${desired.diagnosticSnapshot()}")
        val filesStartedAt = System.nanoTime()
        // Files are written before any git init, so the materializer finds them already in the
        // work tree. Nested names get their parent directories created first.
        desired.files.forEach { file ->
            val target = File(sandbox, file.name)
            target.parentFile?.mkdirs()
            target.writeText(file.content)
        }
        // currentDir is created even when no file lives there, so cwd resolution in later calls
        // lands on a real directory.
        File(sandbox, desired.currentDir).mkdirs()
        val filesMs = elapsedMillisSince(filesStartedAt)

        // Git is set up only when the level needs it. A level with only untracked files,
        // initialized false and no commits stays a plain directory.
        val hasGitState = desired.initialized
            || desired.files.any { it.staged || it.tracked }
            || desired.commits.isNotEmpty()

        val materializeStartedAt = System.nanoTime()
        if (hasGitState) {
            // If "init -b" exits non-zero, a plain init runs instead. "checkout -B" then points
            // HEAD at the wanted branch name.
            val initResult = runGit(nativeGit, sandbox, listOf("init", "-b", desired.headBranch))
            if (initResult.exitCode != 0) {
                runGit(nativeGit, sandbox, listOf("init"))
                runGit(nativeGit, sandbox, listOf("checkout", "-B", desired.headBranch))
            }
            levelMaterializer.materialize(nativeGit, sandbox, desired, level)
        }
        val materializeMs = elapsedMillisSince(materializeStartedAt)

        val inspectStartedAt = System.nanoTime()
        // The copy forces currentDir to the setup's value, whatever the inspection reports.
        val prepared = inspectSandbox(level, desired.currentDir).copy(
            currentDir = desired.currentDir,
        )
        val inspectMs = elapsedMillisSince(inspectStartedAt)
        AppLog.d(
            "GitRuntime",
            "Prepared level id=${level.id} durationMs=${elapsedMillisSince(totalStartedAt)} " +
                "resetMs=$resetMs filesMs=$filesMs materializeMs=$materializeMs inspectMs=$inspectMs " +
                "repo=${prepared.diagnosticSnapshot()}",
        )
        return prepared
    }

    fun execute(
        level: Level,
        currentRepo: RepoState,
        command: String,
    ): Pair<RepoState, List<String>> {
        val executeStartedAt = System.nanoTime()
        AppLog.d("GitRuntime", "Executing command for level=${level.id}: $command currentRepo=${currentRepo.diagnosticSnapshot()}")
        val nativeGit = requireNativeGit()
        val sandbox = sandboxDir(level)
        // A sandbox missing on disk is rebuilt from the level setup. The returned state is
        // discarded, and currentRepo is still used below.
        if (!sandbox.exists()) {
            prepareLevel(level)
        }
        // Canonical paths resolve ".." and symlinks before the prefix test. For example,
        // currentDir "../.." resolves above the sandbox, fails the test, and cwd becomes the
        // sandbox root.
        val sandboxCanonical = sandbox.canonicalFile
        val requestedCwd = File(sandboxCanonical, currentRepo.currentDir).canonicalFile
        val cwd = if (requestedCwd.path.startsWith(sandboxCanonical.path)) {
            requestedCwd
        } else {
            sandboxCanonical
        }
        // Leading NAME=value tokens become the environment for git. For example,
        // "GIT_AUTHOR_NAME=x git commit" gives the environment {GIT_AUTHOR_NAME=x} and the tokens
        // [git, commit].
        val environmentPrefixed = parseEnvironmentPrefixedCommand(GitSandboxEngine.tokenizeShellCommand(command))
        val tokens = environmentPrefixed.command.map { it.value }
        // Blank input or input that is only NAME=value assignments does nothing but re-inspect the
        // repo, with no output, unless a running session takes it as its input line.
        if (tokens.isEmpty() && currentRepo.nativeGitSession == null) {
            return inspectSandbox(level, currentRepo.currentDir).copy(
                currentDir = currentRepo.currentDir,
            ) to emptyList()
        }
        // echo keeps its tokens as typed. For any other command, every token after the first goes
        // through pathspec expansion against the current repo.
        val normalizedTokens = if (tokens.firstOrNull() == "echo") {
            tokens
        } else {
            expandShellPathspecs(currentRepo, environmentPrefixed.command)
        }
        AppLog.d(
            "GitRuntime",
            "Command parsed level=${level.id} raw='$command' tokens=$tokens expanded=$normalizedTokens " +
                "cwd=${cwd.absolutePath}",
        )
        // A running session gets the raw line plus a newline before any other routing, so even
        // "help" or a blank line becomes session input. The repo is re-inspected and the session
        // cleared only once the session stops running.
        currentRepo.nativeGitSession?.let { session ->
            val result = processRunner.writeGitSession(session.id, "$command\n")
            val nextRepo = if (result.running) {
                currentRepo
            } else {
                inspectSandbox(level, currentRepo.currentDir).copy(currentDir = currentRepo.currentDir)
            }
            val sessionRepo = nextRepo.copy(
                nativeGitSession = session.takeIf { result.running },
            )
            AppLog.d(
                "GitRuntime",
                "Native Git session input level=${level.id} session=${session.id} " +
                    "running=${result.running} exit=${result.exitCode} repo=${sessionRepo.diagnosticSnapshot()}",
            )
            return sessionRepo to result.outputLines
        }
        // A git subcommand with -i, --interactive, -p or --patch starts a session instead of a
        // one-shot run. The session may already have finished when startGitSession returns.
        if (requiresGitTerminalSession(normalizedTokens)) {
            val result = processRunner.startGitSession(
                binary = nativeGit,
                workingDir = cwd,
                arguments = normalizedTokens.drop(1).normalizeGitArgumentsForAndroid(),
                environment = environmentPrefixed.environment,
            )
            val sessionRepo = currentRepo.copy(
                nativeGitSession = result.takeIf { it.running }?.let {
                    NativeGitSession(id = it.sessionId, command = command)
                },
            )
            // A still-running session keeps the repo as is; it is refreshed once the session ends.
            val nextRepo = if (result.running) {
                sessionRepo
            } else {
                refreshRepoAfterCommand(
                    level = level,
                    previousRepo = currentRepo,
                    commandRepo = sessionRepo,
                    tokens = normalizedTokens,
                )
            }
            AppLog.d(
                "GitRuntime",
                "Native Git session start level=${level.id} session=${result.sessionId} " +
                    "running=${result.running} exit=${result.exitCode} repo=${nextRepo.diagnosticSnapshot()}",
            )
            return nextRepo to result.outputLines
        }
        // "?" and "help" print the reference, and "git" runs the binary. Anything else is tried
        // first as an executable shortcut; when that returns null, it goes to the general helper
        // commands.
        val result = when (normalizedTokens.first()) {
            "?", "help" -> {
                currentRepo to commandReferenceLines()
            }
            "git" -> {
                // The git output is returned with currentRepo unchanged. refreshRepoAfterCommand
                // below decides whether to re-read state.
                val result = runGit(nativeGit, cwd, normalizedTokens.drop(1).normalizeGitArgumentsForAndroid(), environmentPrefixed.environment)
                AppLog.d("GitRuntime", "Git command result level=${level.id} exit=${result.exitCode} output=${result.outputLines}")
                currentRepo to result.outputLines
            }
            else -> helperCommands.executeExecutableShortcut(
                sandboxRoot = sandboxCanonical,
                workingDir = cwd,
                currentRepo = currentRepo,
                tokens = normalizedTokens,
            ) ?: helperCommands.execute(sandboxCanonical, cwd, currentRepo, normalizedTokens)
        }

        val refreshStartedAt = System.nanoTime()
        // A helper may return a null repo. The current repo is then passed on as the command's
        // result.
        val refreshedRepo = refreshRepoAfterCommand(
            level = level,
            previousRepo = currentRepo,
            commandRepo = result.first ?: currentRepo,
            tokens = normalizedTokens,
        )
        val refreshMs = elapsedMillisSince(refreshStartedAt)

        AppLog.d(
            "GitRuntime",
            "Command finished level=${level.id} durationMs=${elapsedMillisSince(executeStartedAt)} " +
                "refreshMs=$refreshMs repo=${refreshedRepo.diagnosticSnapshot()}",
        )
        return refreshedRepo to result.second
    }

    /**
     * Rewrites a "bisect run" script so that sh runs it. For example, [bisect, run, ./t.sh, x]
     * becomes [bisect, run, sh, ./t.sh, x]. Other argument lists pass through unchanged.
     */
    private fun List<String>.normalizeGitArgumentsForAndroid(): List<String> {
        if (size >= 3 && this[0] == "bisect" && this[1] == "run" && this[2].startsWith("./") && this[2].endsWith(".sh")) {
            return take(2) + listOf("sh", this[2]) + drop(3)
        }
        return this
    }

    /**
     * Lists paths under cwd for completion. drop(1) removes the root itself, and directories get a
     * trailing "/". Each path is returned twice, bare and with "./". For example, src containing
     * a.txt yields [src/, src/a.txt, ./src/, ./src/a.txt]. A missing sandbox yields an empty list.
     */
    fun completionCandidates(
        level: Level,
        currentRepo: RepoState,
        directoriesOnly: Boolean,
    ): List<String> {
        requireNativeGit()
        val sandbox = sandboxDir(level)
        if (!sandbox.exists()) return emptyList()

        val sandboxPath = sandbox.canonicalFile
        val requestedCwd = File(sandboxPath, currentRepo.currentDir).canonicalFile
        // Accepts the sandbox itself, or a path beneath it after a separator. Otherwise cwd is
        // null and the walk starts at the sandbox root.
        val cwd = requestedCwd.takeIf {
            it.path == sandboxPath.path || it.path.startsWith(sandboxPath.path + File.separator)
        }

        val root = cwd ?: sandboxPath
        if (!root.exists() || !root.isDirectory) return emptyList()

        val relativePaths = root.walkTopDown()
            .drop(1)
            .filter { file ->
                if (directoriesOnly) file.isDirectory else true
            }
            .map { file ->
                val relative = file.relativeTo(root).path
                if (file.isDirectory) "$relative/" else relative
            }
            .filter { it.isNotBlank() }
            .toList()

        return relativePaths + relativePaths.map { "./$it" }
    }

    /**
     * Native runtime lines follow the engine's reference. The binary path is fixed text, not the
     * resolved library directory.
     */
    fun commandReferenceLines(): List<String> =
        buildList {
            addAll(GitSandboxEngine.commandReferenceLines())
            add("Native Git runtime:")
            add("  binary path: nativeLibraryDir/libgit.so")
            add("  invocation: githug_git_main(argc, argv)")
            add("  selected ABI: ${Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"}")
            add("  helper commands: ls/dir, pwd, cat, sh <script>, ./<script>, touch, mkdir/md, cd.., rm/del, echo")
            add("  visual editors: vi, vim, nano, emacs, ed, ex, edit, notepad")
            add("  git help <command>")
        }

    /**
     * The bundled page wins when it exists. Otherwise "git <topic> -h" runs in the resolved cwd,
     * lines mentioning "no man viewer" are dropped, and blank output falls back to the placeholder
     * page.
     */
    fun gitManPage(level: Level, currentRepo: RepoState, topic: String): String =
        bundledGitManPage(context, topic)
            ?: run {
                val nativeGit = requireNativeGit()
                val sandbox = sandboxDir(level).canonicalFile
                val requestedCwd = File(sandbox, currentRepo.currentDir).canonicalFile
                val cwd = if (requestedCwd.path.startsWith(sandbox.path)) requestedCwd else sandbox
                runGit(nativeGit, cwd, listOf(topic, "-h")).outputLines
                    .filterNot { it.contains("no man viewer", ignoreCase = true) }
                    .joinToString("\n")
                    .ifBlank { placeholderGitManPage(context, topic) }
            }

    /**
     * Returns the content paired with error lines. A target outside the sandbox or a directory
     * gives empty content and one error. A missing file gives empty content with no error, so the
     * editor can start a new file.
     */
    fun readEditorFile(
        level: Level,
        currentRepo: RepoState,
        path: String,
    ): Pair<String, List<String>> {
        requireNativeGit()
        val sandbox = sandboxDir(level).canonicalFile
        val requestedCwd = File(sandbox, currentRepo.currentDir).canonicalFile
        val cwd = if (requestedCwd.path.startsWith(sandbox.path)) requestedCwd else sandbox
        val target = File(cwd, path).canonicalFile
        if (!target.path.startsWith(sandbox.path)) {
            return "" to listOf("editor: $path: Permission denied")
        }
        if (target.exists() && target.isDirectory) {
            return "" to listOf("editor: $path: Is a directory")
        }
        return (if (target.exists()) target.readText() else "") to emptyList()
    }

    /**
     * Uses the same containment and directory checks as readEditorFile; on error currentRepo comes
     * back unchanged. A successful save creates parent directories, then re-inspects the sandbox
     * so the new content shows in the state.
     */
    fun writeEditorFile(
        level: Level,
        currentRepo: RepoState,
        path: String,
        content: String,
    ): Pair<RepoState, List<String>> {
        requireNativeGit()
        val sandbox = sandboxDir(level).canonicalFile
        val requestedCwd = File(sandbox, currentRepo.currentDir).canonicalFile
        val cwd = if (requestedCwd.path.startsWith(sandbox.path)) requestedCwd else sandbox
        val target = File(cwd, path).canonicalFile
        if (!target.path.startsWith(sandbox.path)) {
            return currentRepo to listOf("editor: $path: Permission denied")
        }
        if (target.exists() && target.isDirectory) {
            return currentRepo to listOf("editor: $path: Is a directory")
        }
        target.parentFile?.mkdirs()
        target.writeText(content)
        return inspectSandbox(level, currentRepo.currentDir).copy(currentDir = currentRepo.currentDir) to
            listOf("Saved $path")
    }

    fun gitEditorInitialContent(
        level: Level,
        currentRepo: RepoState,
        invocation: GitEditorInvocation,
    ): String = editorWorkflow.initialContent(level, currentRepo, invocation)

    /**
     * Reduces the workflow result to the same (repo, output) pair that execute returns.
     */
    fun executeGitEditorCommand(
        level: Level,
        currentRepo: RepoState,
        invocation: GitEditorInvocation,
        message: String,
    ): Pair<RepoState, List<String>> =
        executeGitEditorCommandWithResult(level, currentRepo, invocation, message).let { result ->
            result.repo to result.outputLines
        }

    fun executeGitEditorCommandWithResult(
        level: Level,
        currentRepo: RepoState,
        invocation: GitEditorInvocation,
        message: String,
    ): GitEditorExecutionResult =
        editorWorkflow.execute(level, currentRepo, invocation, message)

    private fun inspectSandbox(
        level: Level,
        currentDir: String = ".",
    ): RepoState =
        repositoryInspector.inspect(sandboxDir(level), currentDir)

    /**
     * Empty tokens keep previousRepo. A command that needs no refresh keeps the repo it produced,
     * so a cd result survives. A config command re-reads only config. Anything else gets a full
     * inspection that keeps commandRepo's currentDir.
     */
    private fun refreshRepoAfterCommand(
        level: Level,
        previousRepo: RepoState,
        commandRepo: RepoState,
        tokens: List<String>,
    ): RepoState {
        if (tokens.isEmpty()) return previousRepo
        if (!commandNeedsStateRefresh(tokens)) return commandRepo

        if (isGitConfigCommand(tokens)) {
            return commandRepo.copy(
                config = repositoryInspector.inspectConfig(sandboxDir(level), commandRepo.currentDir),
            )
        }

        return inspectSandbox(level, commandRepo.currentDir)
            .copy(currentDir = commandRepo.currentDir)
    }

    /**
     * echo refreshes only with > or >> redirection, and a first token starting with "./" refreshes
     * as a script. ls, cat, pwd and cd keep the command's repo.
     */
    private fun commandNeedsStateRefresh(tokens: List<String>): Boolean {
        return when (tokens.firstOrNull()) {
            "git" -> gitCommandNeedsStateRefresh(tokens)
            "mkdir", "md", "touch", "rm", "del", "sh" -> true
            "echo" -> tokens.any { it == ">" || it == ">>" }
            else -> tokens.firstOrNull()?.startsWith("./") == true
        }
    }

    /**
     * Skips global options, with the value of those that take one, to find the subcommand, so
     * "git -C dir add" takes "add" as the subcommand.
     */
    private fun gitCommandNeedsStateRefresh(tokens: List<String>): Boolean {
        val subcommand = gitSubcommandIndex(tokens)?.let { tokens[it] } ?: return false

        // Subcommands not listed here, such as log, status or diff, leave the repo state as it
        // was.
        return subcommand in setOf(
            "add", "branch", "checkout", "cherry-pick", "commit", "commit-tree", "config", "fetch",
            "init", "merge", "mv", "pull", "push", "read-tree", "rebase", "remote", "repack",
            "reset", "restore", "revert", "rm", "stage", "stash", "submodule", "switch", "tag",
            "update-ref", "clean", "am", "apply", "bisect",
        )
    }

    /**
     * rebase is excluded even with -i and goes through a direct run. Flags count only after the
     * subcommand, so "git add -p" starts a session but "git -p add" does not.
     */
    private fun requiresGitTerminalSession(tokens: List<String>): Boolean {
        if (tokens.firstOrNull() != "git") return false
        val subcommandIndex = gitSubcommandIndex(tokens) ?: return false
        val subcommand = tokens[subcommandIndex]
        if (subcommand == "rebase") return false
        return tokens
            .drop(subcommandIndex + 1)
            .any { it == "-i" || it == "--interactive" || it == "-p" || it == "--patch" }
    }

    /**
     * For example, [git, -C, dir, add] skips "-C" and its value and returns 3. A "--" before any
     * subcommand, or only options, returns null. "--git-dir=x" is one token, so it is skipped
     * alone.
     */
    private fun gitSubcommandIndex(tokens: List<String>): Int? {
        var index = 1
        while (index < tokens.size) {
            val token = tokens[index]
            if (token == "--") return null
            if (!token.startsWith("-")) return index
            // Global options that take their value as the next token.
            index += if (token in setOf("-C", "-c", "--git-dir", "--work-tree", "--namespace", "--exec-path")) 2 else 1
        }
        return null
    }

    /**
     * Takes the first non-dash token after git without skipping option values. "git -C dir config"
     * sees "dir", returns false, and gets a full inspection instead.
     */
    private fun isGitConfigCommand(tokens: List<String>): Boolean {
        if (tokens.firstOrNull() != "git") return false

        return tokens
            .drop(1)
            .firstOrNull { !it.startsWith("-") } == "config"
    }

    /**
     * A usable override, existing and executable, wins. Otherwise the packaged library-dir binary
     * is tried.
     */
    private fun nativeGitBinary(): File? {
        val override = nativeGitOverride
        if (override != null && override.exists() && override.canExecute()) {
            return override
        }
        return packagedNativeGitBinary()
    }

    /**
     * A missing binary and a missing bridge on a Context runtime both throw IllegalStateException
     * with the same diagnostic text.
     */
    private fun requireNativeGit(): File {
        val binary = nativeGitBinary() ?: throw IllegalStateException(unavailableMessage())
        if (context != null && !NativeGitBridge.isAvailable) {
            throw IllegalStateException(unavailableMessage())
        }
        return binary
    }

    /**
     * Null when there is no context, or when libgit.so is missing or not executable.
     */
    private fun packagedNativeGitBinary(): File? {
        val nativeLibraryDir = context?.applicationInfo?.nativeLibraryDir ?: return null
        val packaged = File(nativeLibraryDir, "libgit.so")
        return packaged.takeIf { it.exists() && it.canExecute() }
    }

    /**
     * The level id is used directly as the directory name, so levels with equal ids share one
     * sandbox.
     */
    private fun sandboxDir(level: Level): File = File(sandboxesRoot, level.id)

    /**
     * The command word is never expanded, and a lone token has nothing to expand.
     */
    private fun expandShellPathspecs(
        repo: RepoState,
        tokens: List<GitSandboxEngine.ShellToken>,
    ): List<String> {
        if (tokens.size <= 1) return tokens.map { it.value }

        return listOf(tokens.first().value) +
            GitSandboxEngine.expandPathspecTokens(repo, tokens.drop(1))
    }

    /**
     * Stops at the first token with no '=' after its first character, or with an invalid name. For
     * example, "A=1 1B=2 git" gives {A=1} and the command [1B=2, git]. A repeated name keeps its
     * last value.
     */
    private fun parseEnvironmentPrefixedCommand(tokens: List<GitSandboxEngine.ShellToken>): EnvironmentPrefixedCommand {
        val environment = mutableMapOf<String, String>()
        var commandStart = 0
        while (commandStart < tokens.size) {
            val token = tokens[commandStart].value
            val separator = token.indexOf('=')
            if (separator <= 0) break
            val name = token.substring(0, separator)
            if (!isShellEnvironmentName(name)) break
            environment[name] = token.substring(separator + 1)
            commandStart += 1
        }
        return EnvironmentPrefixedCommand(
            environment = environment,
            command = tokens.drop(commandStart),
        )
    }

    /**
     * The name must start with '_' or a letter and may go on with letters, digits or '_'. isLetter
     * accepts Unicode letters, not only ASCII.
     */
    private fun isShellEnvironmentName(name: String): Boolean =
        name.isNotEmpty() &&
            (name.first() == '_' || name.first().isLetter()) &&
            name.all { it == '_' || it.isLetterOrDigit() }

    /**
     * Defaults to an empty environment, so callers without NAME=value prefixes can omit it.
     */
    private fun runGit(
        nativeGit: File,
        workingDir: File,
        arguments: List<String>,
        environment: Map<String, String> = emptyMap(),
    ): ProcessExecutionResult = processRunner.runGit(nativeGit, workingDir, arguments, environment)

    /**
     * Holds the split that parseEnvironmentPrefixedCommand returns: the leading assignments and
     * the tokens left after them.
     */
    private data class EnvironmentPrefixedCommand(
        val environment: Map<String, String>,
        val command: List<GitSandboxEngine.ShellToken>,
    )
}
