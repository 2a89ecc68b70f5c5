/*
 * Drives interactive git commands in a level's sandbox by running the native git binary with
 * GIT_EDITOR or GIT_SEQUENCE_EDITOR set to short shell scripts written into the sandbox's .git
 * directory. initialContent runs a command once with a capturing editor to learn the buffer git
 * would show. execute then reruns the command with the user's text, passed in through -F, a copy
 * command or a sequence-editor script. When a rebase, or the continue that follows an amend, opens
 * a commit message editor, capture files record that buffer and its path, and the result carries a
 * continuation for the next editor. Every public call resolves the sandbox root and working
 * directory first, and the temporary files are deleted after each git run.
 */
package solutions.tretter.githugandroid

import java.io.File

/**
 * All sandbox and process access goes through these functions: the caller decides how git is
 * found, how a level is prepared, inspected and given a directory, how git runs, and which shell
 * runs the scripts.
 */
class GitEditorWorkflow(
    private val requireNativeGit: () -> File,
    private val prepareLevel: (Level) -> RepoState,
    private val sandboxDir: (Level) -> File,
    private val inspectSandbox: (level: Level, currentDir: String) -> RepoState,
    private val runGit: (
        nativeGit: File,
        workingDir: File,
        arguments: List<String>,
        environment: Map<String, String>,
    ) -> ProcessExecutionResult,
    private val shellExecutable: () -> String,
) {
    /**
     * Returns the text git would put in the editor for this command, or invocation.initialContent
     * when no capture file appears because git never reached the editor.
     */
    fun initialContent(
        level: Level,
        currentRepo: RepoState,
        invocation: GitEditorInvocation,
    ): String {
        val nativeGit = requireNativeGit()
        val (sandboxRoot, workingDir) = repositoryPaths(level, currentRepo)
        val gitDir = File(sandboxRoot, ".git").also { it.mkdirs() }
        val capture = File(gitDir, "GITHUG_ANDROID_CAPTURED_EDITOR")
        val helper = File(gitDir, "githug-android-capture-editor.sh")
        // A capture left over from an earlier run is removed first, so it cannot be returned as
        // this command's buffer.
        capture.delete()
        // The editor copies the buffer git hands it and then fails, so the command is aborted.
        helper.writeText("""
            #!/bin/sh
            cat "$1" > ${capture.absolutePath.toShellSingleQuoted()}
            exit 1
            """.trimIndent())
        val editorVariable = when (invocation.kind) {
            GitEditorCommandKind.REBASE_TODO -> "GIT_SEQUENCE_EDITOR"
            GitEditorCommandKind.COMMIT_MESSAGE,
            GitEditorCommandKind.TAG_MESSAGE,
            -> "GIT_EDITOR"
        }
        // Dropping the first token leaves only git's arguments; the result is not used, because
        // only the capture file matters here.
        runGit(
            nativeGit,
            workingDir,
            GitSandboxEngine.tokenizeCommand(invocation.command).drop(1),
            mapOf(editorVariable to helper.editorCommand()),
        )
        // The failing sequence editor can leave a rebase in progress, so it is aborted before the
        // real run.
        if (invocation.kind == GitEditorCommandKind.REBASE_TODO && gitDir.rebaseStateExists()) {
            runGit(nativeGit, workingDir, listOf("rebase", "--abort"), emptyMap())
        }
        val initialContent = capture.takeIf { it.isFile }?.readText() ?: invocation.initialContent
        capture.delete()
        helper.delete()
        return initialContent
    }

    fun execute(
        level: Level,
        currentRepo: RepoState,
        invocation: GitEditorInvocation,
        message: String,
    ): GitEditorExecutionResult {
        val nativeGit = requireNativeGit()
        val (sandboxRoot, workingDir) = repositoryPaths(level, currentRepo)
        return when (invocation.kind) {
            GitEditorCommandKind.REBASE_TODO -> executeInteractiveRebase(
                level, currentRepo, nativeGit, sandboxRoot, workingDir, invocation, message
            )
            GitEditorCommandKind.COMMIT_MESSAGE,
            GitEditorCommandKind.TAG_MESSAGE,
            -> executeMessageCommand(
                level, currentRepo, nativeGit, sandboxRoot, workingDir, invocation, message
            )
        }
    }

    private fun executeMessageCommand(
        level: Level,
        currentRepo: RepoState,
        nativeGit: File,
        sandboxRoot: File,
        workingDir: File,
        invocation: GitEditorInvocation,
        message: String,
    ): GitEditorExecutionResult {
        // The message file lives inside .git, outside the working tree, and is deleted right after
        // git runs.
        val messageFile = File(sandboxRoot, ".git/GITHUG_ANDROID_EDITMSG").apply {
            parentFile?.mkdirs()
            writeText(message)
        }
        val arguments = GitSandboxEngine.tokenizeCommand(invocation.command)
        // git refuses -F beside -c (--reedit-message), so there its editor step copies the message in.
        val reedit = arguments.any { it == "-c" || it.startsWith("--reedit-message") }
        // The first token is the program name, so drop(1) keeps only the arguments passed to git.
        val processArguments = arguments.drop(1).toMutableList().apply {
            // Supplying the message with -F replaces the editor step, so git never opens an editor
            // here; --cleanup=strip drops the buffer's '#' lines as git does after its editor.
            addAll(listOf("--cleanup=strip") + if (reedit) emptyList() else listOf("-F", messageFile.absolutePath))
        }
        // For a reedit, git appends its buffer path to this command, so cp overwrites that buffer
        // with the user's message, e.g. cp '/sb/.git/GITHUG_ANDROID_EDITMSG'
        // /sb/.git/COMMIT_EDITMSG.
        val editorEnvironment = if (reedit) mapOf("GIT_EDITOR" to "cp ${messageFile.absolutePath.toShellSingleQuoted()}") else emptyMap()
        val result = runGit(nativeGit, workingDir, processArguments, editorEnvironment)
        messageFile.delete()
        // A successful commit --amend made while a rebase is stopped is followed at once by rebase
        // --continue, and the amend's output comes first.
        if (
            result.exitCode == 0 &&
            invocation.kind == GitEditorCommandKind.COMMIT_MESSAGE &&
            arguments.drop(1).isCommitAmendCommand() &&
            File(sandboxRoot, ".git").rebaseStateExists()
        ) {
            return runRebaseContinueCapturingEditor(
                level,
                currentRepo,
                nativeGit,
                sandboxRoot,
                workingDir,
                result.outputLines,
            )
        }
        // currentDir comes from the caller's state rather than from the inspected sandbox.
        return GitEditorExecutionResult(
            repo = inspectSandbox(level, currentRepo.currentDir).copy(
                currentDir = currentRepo.currentDir
            ),
            outputLines = result.outputLines,
        )
    }

    private fun executeInteractiveRebase(
        level: Level,
        currentRepo: RepoState,
        nativeGit: File,
        sandboxRoot: File,
        workingDir: File,
        invocation: GitEditorInvocation,
        todo: String,
    ): GitEditorExecutionResult {
        val gitDir = File(sandboxRoot, ".git").also { it.mkdirs() }
        val todoFile = File(gitDir, "GITHUG_ANDROID_REBASE_TODO").apply { writeText(todo) }
        val helper = File(gitDir, "githug-android-sequence-editor.sh").apply {
            writeText("""
                #!/bin/sh
                cat ${todoFile.absolutePath.toShellSingleQuoted()} > "$1"
                """.trimIndent())
        }
        // Stale capture files are removed first, so only an editor opened during this run produces
        // a continuation.
        val capture = editorCaptureFiles(gitDir).also {
            it.content.delete()
            it.path.delete()
        }
        val editorHelper = createCaptureEditorScript(gitDir, capture)

        val result = runGit(
            nativeGit,
            workingDir,
            GitSandboxEngine.tokenizeCommand(invocation.command).drop(1),
            mapOf(
                "GIT_SEQUENCE_EDITOR" to helper.editorCommand(),
                "GIT_EDITOR" to editorHelper.editorCommand(),
            ),
        )
        todoFile.delete()
        helper.delete()
        editorHelper.delete()
        // The capture is read before its files are deleted; no content file means no message
        // editor opened, and nextEditor is null.
        val continuation = capturedCommitMessageEditor(sandboxRoot, capture).also {
            capture.content.delete()
            capture.path.delete()
        }

        return GitEditorExecutionResult(
            repo = inspectSandbox(level, currentRepo.currentDir).copy(
                currentDir = currentRepo.currentDir
            ),
            outputLines = result.outputLines,
            nextEditor = continuation,
        )
    }

    /**
     * Continues a paused rebase after an amend, using the same capturing editor so that a further
     * message stop becomes the next editor.
     */
    private fun runRebaseContinueCapturingEditor(
        level: Level,
        currentRepo: RepoState,
        nativeGit: File,
        sandboxRoot: File,
        workingDir: File,
        leadingOutput: List<String>,
    ): GitEditorExecutionResult {
        val gitDir = File(sandboxRoot, ".git").also { it.mkdirs() }
        val capture = editorCaptureFiles(gitDir).also {
            it.content.delete()
            it.path.delete()
        }
        val helper = createCaptureEditorScript(gitDir, capture)
        val result = runGit(
            nativeGit,
            workingDir,
            listOf("rebase", "--continue"),
            mapOf("GIT_EDITOR" to helper.editorCommand()),
        )
        helper.delete()
        val continuation = capturedCommitMessageEditor(sandboxRoot, capture).also {
            capture.content.delete()
            capture.path.delete()
        }
        return GitEditorExecutionResult(
            repo = inspectSandbox(level, currentRepo.currentDir).copy(
                currentDir = currentRepo.currentDir
            ),
            outputLines = leadingOutput + result.outputLines,
            nextEditor = continuation,
        )
    }

    /**
     * Holds the paths where the capture script writes the editor buffer and the path of the file
     * git opened.
     */
    private data class EditorCaptureFiles(val content: File, val path: File)

    private fun editorCaptureFiles(gitDir: File): EditorCaptureFiles = EditorCaptureFiles(
        content = File(gitDir, "GITHUG_ANDROID_CAPTURED_EDITOR"),
        path = File(gitDir, "GITHUG_ANDROID_CAPTURED_EDITOR_PATH"),
    )

    // Records both the buffer and the file path git opened, then fails so git stops there.
    private fun createCaptureEditorScript(gitDir: File, capture: EditorCaptureFiles): File =
        File(gitDir, "githug-android-capture-message-editor.sh").apply {
            writeText("""
                #!/bin/sh
                cat "$1" > ${capture.content.absolutePath.toShellSingleQuoted()}
                printf '%s\n' "$1" > ${capture.path.absolutePath.toShellSingleQuoted()}
                exit 1
                """.trimIndent())
        }

    /**
     * Turns a captured editor into a follow-up commit --amend invocation, showing the path
     * relative to the sandbox: /data/sb/.git/COMMIT_EDITMSG under /data/sb becomes
     * .git/COMMIT_EDITMSG, and a missing or blank path falls back to that same name.
     */
    private fun capturedCommitMessageEditor(
        sandboxRoot: File,
        capture: EditorCaptureFiles,
    ): GitEditorContinuation? {
        val content = capture.content.takeIf { it.isFile }?.readText() ?: return null
        val targetPath = capture.path.takeIf { it.isFile }
            ?.readText()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        val messagePath = targetPath
            ?.let { File(it).relativeToOrSelf(sandboxRoot).path }
            ?: ".git/COMMIT_EDITMSG"
        return GitEditorContinuation(
            invocation = GitEditorInvocation(
                command = "git commit --amend",
                kind = GitEditorCommandKind.COMMIT_MESSAGE,
                title = "Edit Commit Message",
                displayPath = messagePath,
                initialContent = content,
            ),
            content = content,
        )
    }

    /**
     * Canonical paths resolve '..' and symlinks before the containment check, and the level is
     * prepared first when its sandbox does not exist yet.
     */
    private fun repositoryPaths(level: Level, currentRepo: RepoState): Pair<File, File> {
        val sandboxRoot = sandboxDir(level).canonicalFile
        if (!sandboxRoot.exists()) prepareLevel(level)
        // Falls back to the sandbox root when the current directory points outside of it.
        val workingDirectory = File(sandboxRoot, currentRepo.currentDir)
            .canonicalFile
            .takeIf {
                // The separator suffix stops a sibling such as /sb2 from passing as inside /sb; a
                // currentDir of ../other resolves outside, so the root is used.
                it.path == sandboxRoot.path ||
                    it.path.startsWith(sandboxRoot.path + File.separator)
            }
            ?: sandboxRoot
        return sandboxRoot to workingDirectory
    }

    /**
     * Git appends the buffer path when it runs this command, and the script receives it as $1;
     * both parts are quoted so that spaces in paths survive.
     */
    private fun File.editorCommand(): String =
        "${shellExecutable().toShellSingleQuoted()} ${absolutePath.toShellSingleQuoted()}"

    /**
     * rebase-merge and rebase-apply are the directories git keeps in .git while a rebase is in
     * progress.
     */
    private fun File.rebaseStateExists(): Boolean =
        File(this, "rebase-merge").exists() || File(this, "rebase-apply").exists()

    /**
     * Matches argument lists whose first token is commit and that contain --amend, e.g. [commit,
     * --amend, --no-edit].
     */
    private fun List<String>.isCommitAmendCommand(): Boolean =
        firstOrNull() == "commit" && any { argument -> argument == "--amend" }

    /**
     * Each embedded quote becomes '"'"' (close the quotes, add a double-quoted quote, reopen), so
     * it's becomes 'it'"'"'s'.
     */
    private fun String.toShellSingleQuoted(): String =
        "'" + replace("'", "'\"'\"'") + "'"
}
