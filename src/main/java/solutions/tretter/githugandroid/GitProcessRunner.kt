/*
 * Runs Git either in-process through NativeGitBridge when an Android Context is given, or as a
 * child process on a host without one. Before each run it prepares an exec directory of alias
 * links (or copies) that all point at the one Git binary. That directory is wiped and rebuilt
 * whenever the binary's path, size or modification time changes. It also builds an environment
 * that puts the directory first on PATH. Host sessions are kept in a map under increasing ids: a
 * start or write call polls output for up to one second, and the session is removed once its
 * process has exited.
 */
package solutions.tretter.githugandroid

import android.content.Context
import android.system.Os
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Owns how GitHug starts native Git tooling.
 *
 * Git is exposed through a multi-call binary plus symlinked command aliases.
 */
internal class GitProcessRunner(private val context: Context?, private val sandboxesRoot: File) {
    /**
     * Starts at 1 so a live host session id never equals the 0 returned when a session fails to
     * start.
     */
    private val nextHostSessionId = AtomicInteger(1)
    private val hostSessions = ConcurrentHashMap<Int, HostGitSession>()

    /**
     * With a Context the Android system shell path is returned; otherwise /bin/sh if it exists,
     * else bare "sh", left to PATH lookup.
     */
    fun shellExecutable(): String {
        if (context != null) {
            return "/system/bin/sh"
        }
        val unixShell = "/bin/sh"
        return if (File(unixShell).exists()) unixShell else "sh"
    }

    fun runGit(
        binary: File,
        workingDir: File,
        arguments: List<String>,
        environment: Map<String, String> = emptyMap(),
    ): ProcessExecutionResult {
        // startedAt times the whole run, while execPathStartedAt times only the alias setup, which
        // is logged as execDirectoryMs.
        val startedAt = System.nanoTime()
        val execPathStartedAt = System.nanoTime()
        val execDirectory = gitExecDirectory(binary)
        val execPathElapsedMs = elapsedMillisSince(execPathStartedAt)
        // The prepared directory is passed in explicitly so the gitExecPath default does not run
        // gitExecDirectory a second time.
        val gitEnvironment = gitEnvironment(
            binary = binary,
            workingDir = workingDir,
            extraEnvironment = environment,
            gitExecPath = execDirectory,
        )
        AppLog.d(
            "GitProcess",
            "runGit start cwd=${workingDir.absolutePath} argv=${formatGitArgv(arguments)} " +
                "extraEnvKeys=${environment.keys.sorted()} execDirectoryMs=$execPathElapsedMs",
        )
        val result = if (context != null) {
            NativeGitBridge.runGitMain(
                library = binary,
                workingDir = workingDir,
                arguments = arguments,
                environment = gitEnvironment,
            )
        } else {
            runProcess(binary, workingDir, arguments, gitEnvironment)
        }
        AppLog.d(
            "GitProcess",
            "runGit finish exit=${result.exitCode} durationMs=${elapsedMillisSince(startedAt)} " +
                "output=${formatOutputPreview(result.outputLines)}",
        )
        return result
    }

    fun startGitSession(
        binary: File,
        workingDir: File,
        arguments: List<String>,
        environment: Map<String, String> = emptyMap(),
    ): GitSessionResult {
        // No gitExecPath is passed here, so the default parameter builds and refreshes the exec
        // directory.
        val gitEnvironment = gitEnvironment(binary, workingDir, environment)
        return if (context != null) {
            NativeGitBridge.startGitSession(binary, workingDir, arguments, gitEnvironment)
        } else {
            startHostGitSession(binary, workingDir, arguments, gitEnvironment)
        }
    }

    fun writeGitSession(sessionId: Int, input: String): GitSessionResult {
        return if (context != null) {
            NativeGitBridge.writeGitSession(sessionId, input)
        } else {
            writeHostGitSession(sessionId, input)
        }
    }

    /**
     * Does not use gitEnvironment: it overrides only HOME and LC_ALL on the inherited environment.
     * Output is read to the end before waitFor, so the child never stalls on a full pipe. Any
     * exception, including a failed start, becomes exit code -1 with one message line.
     */
    fun runShellProcess(binary: File, workingDir: File, arguments: List<String>): ProcessExecutionResult {
        return try {
            val processBuilder = ProcessBuilder(listOf(binary.absolutePath) + arguments)
                .directory(workingDir)
                .redirectErrorStream(true)
            processBuilder.environment()["HOME"] = workingDir.absolutePath
            processBuilder.environment()["LC_ALL"] = "C"
            val process = processBuilder.start()
            val outputLines = process.inputStream.bufferedReader().readLines()
            val exitCode = process.waitFor()
            ProcessExecutionResult(exitCode, outputLines)
        } catch (exception: Exception) {
            ProcessExecutionResult(
                exitCode = -1,
                outputLines = listOf("Shell execution failed: ${exception.message ?: exception.javaClass.simpleName}"),
            )
        }
    }

    private fun runProcess(
        binary: File,
        workingDir: File,
        arguments: List<String>,
        environment: Map<String, String>,
    ): ProcessExecutionResult {
        return try {
            val processBuilder = ProcessBuilder(listOf(binary.absolutePath) + arguments)
                .directory(workingDir)
                .redirectErrorStream(true)
            // The Git environment is merged over the inherited one, so its keys replace any
            // inherited values.
            processBuilder.environment().putAll(environment)
            val process = processBuilder.start()
            val outputLines = process.inputStream.bufferedReader().readLines()
            val exitCode = process.waitFor()
            ProcessExecutionResult(exitCode, outputLines)
        } catch (exception: Exception) {
            ProcessExecutionResult(
                exitCode = -1,
                outputLines = listOf("Native Git execution failed: ${exception.message ?: exception.javaClass.simpleName}"),
            )
        }
    }

    private fun startHostGitSession(
        binary: File,
        workingDir: File,
        arguments: List<String>,
        environment: Map<String, String>,
    ): GitSessionResult {
        return try {
            val processBuilder = ProcessBuilder(listOf(binary.absolutePath) + arguments)
                .directory(workingDir)
                .redirectErrorStream(true)
            processBuilder.environment().putAll(environment)
            val process = processBuilder.start()
            // The id is taken only after start succeeds, so failed starts consume no id.
            val sessionId = nextHostSessionId.getAndIncrement()
            hostSessions[sessionId] = HostGitSession(process)
            // Returns the first output snapshot; the session stays registered while its process is
            // alive.
            readHostGitSessionResult(sessionId, process)
        } catch (exception: Exception) {
            GitSessionResult(
                sessionId = 0,
                running = false,
                exitCode = -1,
                outputLines = listOf("Native Git session failed: ${exception.message ?: exception.javaClass.simpleName}"),
            )
        }
    }

    private fun writeHostGitSession(sessionId: Int, input: String): GitSessionResult {
        // An unknown id, or one already removed after its process exited, yields a not-running
        // result with exit -1.
        val session = hostSessions[sessionId]
            ?: return GitSessionResult(
                sessionId = sessionId,
                running = false,
                exitCode = -1,
                outputLines = listOf("Native Git session is not running."),
            )
        return try {
            // Input is written exactly as given, with no newline appended, so callers must include
            // one when Git expects a line.
            session.process.outputStream.write(input.toByteArray())
            session.process.outputStream.flush()
            readHostGitSessionResult(sessionId, session.process)
        } catch (exception: Exception) {
            // After a write failure the id is forgotten, so later writes report the session as not
            // running.
            hostSessions.remove(sessionId)
            GitSessionResult(
                sessionId = sessionId,
                running = false,
                exitCode = -1,
                outputLines = listOf("Native Git session failed: ${exception.message ?: exception.javaClass.simpleName}"),
            )
        }
    }

    /**
     * Polls every 25 ms until some output arrives, the process exits, or one second passes. For
     * example, a prompt printed after 100 ms returns after about four polls, while a silent
     * process waiting for input returns a running result with no lines after about one second.
     */
    private fun readHostGitSessionResult(sessionId: Int, process: Process): GitSessionResult {
        val output = StringBuilder()
        val deadlineNs = System.nanoTime() + 1_000_000_000L
        do {
            output.append(process.inputStream.readAvailableText())
            if (!process.isAlive || output.isNotEmpty()) {
                break
            }
            Thread.sleep(25)
        } while (System.nanoTime() < deadlineNs)
        // A final read catches output written between the last poll and the exit check.
        output.append(process.inputStream.readAvailableText())
        return if (process.isAlive) {
            GitSessionResult(
                sessionId = sessionId,
                running = true,
                exitCode = null,
                outputLines = output.toString().toOutputLines(),
            )
        } else {
            // Exited processes are removed here, which is what makes later writes to this id fail.
            hostSessions.remove(sessionId)
            GitSessionResult(
                sessionId = sessionId,
                running = false,
                exitCode = process.exitValue(),
                outputLines = output.toString().toOutputLines(),
            )
        }
    }

    private fun gitExecDirectory(binary: File): File {
        // With a Context the directory lives under the app's filesDir; otherwise it sits beside
        // the binary, falling back to sandboxesRoot when no parent can be found.
        val gitExecDirectory = if (context != null) {
            File(context.filesDir, "git-exec")
        } else {
            File(binary.parentFile ?: binary.absoluteFile.parentFile ?: sandboxesRoot, "git-exec")
        }
        // Must run before the existence checks below: after a wipe, every alias is recreated
        // against the current binary.
        refreshGitExecDirectoryIfNeeded(gitExecDirectory, binary)
        gitExecDirectory.mkdirs()
        val gitLink = File(gitExecDirectory, "git")
        if (!gitLink.exists()) {
            createGitAlias(binary, gitLink)
        }
        // Each command gets both a prefixed and a bare name, e.g. "git-status" and "status", so
        // the 26 commands yield 52 aliases plus "git".
        RequiredGitCommandAliases.forEach { command ->
            listOf("git-$command", command).forEach { aliasName ->
                val alias = File(gitExecDirectory, aliasName)
                if (!alias.exists()) {
                    createGitAlias(binary, alias)
                }
            }
        }
        return gitExecDirectory
    }

    private fun gitEnvironment(
        binary: File,
        workingDir: File,
        extraEnvironment: Map<String, String>,
        gitExecPath: File = gitExecDirectory(binary),
    ): Map<String, String> {
        // Later puts win, and extraEnvironment is applied last, so callers can override any
        // default, including HOME or PATH.
        return buildMap {
            put("HOME", workingDir.absolutePath)
            put("GIT_EXEC_PATH", gitExecPath.absolutePath)
            // The exec directory comes first so its aliases shadow other git binaries on PATH; the
            // inherited PATH is appended only when it is non-blank.
            put(
                "PATH",
                listOfNotNull(
                    gitExecPath.absolutePath,
                    System.getenv("PATH")?.takeIf { it.isNotBlank() },
                ).joinToString(File.pathSeparator),
            )
            // Git skips system-wide config, and since HOME is the working directory, per-user
            // config is looked up there instead.
            put("GIT_CONFIG_NOSYSTEM", "1")
            put("GIT_AUTHOR_NAME", "GitHug")
            put("GIT_AUTHOR_EMAIL", "githug@example.com")
            put("GIT_COMMITTER_NAME", "GitHug")
            put("GIT_COMMITTER_EMAIL", "githug@example.com")
            put("LC_ALL", "C")
            put("TERM", "xterm-256color")
            putAll(extraEnvironment)
        }
    }

    private fun refreshGitExecDirectoryIfNeeded(directory: File, binary: File) {
        // Any change in path, size or modification time gives a different string and triggers a
        // full rebuild; an identical string keeps existing aliases.
        val binaryFingerprint = "${binary.absolutePath}\n${binary.length()}\n${binary.lastModified()}"
        val fingerprintFile = File(directory, ".binary-fingerprint")
        val previousFingerprint = fingerprintFile.takeIf { it.isFile }?.readText()
        if (previousFingerprint != binaryFingerprint) {
            directory.deleteRecursively()
        }
        // mkdirs is needed again because the delete above may have removed the directory before
        // the fingerprint is written.
        directory.mkdirs()
        fingerprintFile.writeText(binaryFingerprint)
    }

    private fun createGitAlias(binary: File, alias: File) {
        // The symbolic-link check covers dangling links, for which exists() is false because it
        // follows the link.
        if (alias.exists() || Files.isSymbolicLink(alias.toPath())) {
            alias.delete()
        }
        // The order of attempts is Android Os.symlink, then the JDK symlink, then a plain copy.
        // The setExecutable call at the end is reached only when Os.symlink was not used or
        // failed.
        if (context != null) {
            try {
                Os.symlink(binary.absolutePath, alias.absolutePath)
                return
            } catch (exception: Exception) {
                // Fall back to the JDK symlink or a copy below.
            }
        }
        try {
            Files.createSymbolicLink(alias.toPath(), binary.absoluteFile.toPath())
        } catch (exception: Exception) {
            binary.copyTo(alias, overwrite = true)
        }
        // The false argument grants execute permission to all users, not only the owner.
        alias.setExecutable(true, false)
    }

    private companion object {
        val RequiredGitCommandAliases = listOf(
            "add",
            "branch",
            "checkout",
            "commit",
            "commit-tree",
            "config",
            "diff",
            "fetch",
            "index-pack",
            "merge",
            "merge-base",
            "pack-objects",
            "pull",
            "push",
            "read-tree",
            "rebase",
            "receive-pack",
            "rev-list",
            "rev-parse",
            "show-ref",
            "stash",
            "status",
            "symbolic-ref",
            "unpack-objects",
            "update-ref",
            "upload-pack",
        )
    }

    /**
     * Used only for logging. Arguments containing whitespace or quotes are single-quoted, with
     * embedded quotes written as '\'', e.g. it's becomes 'it'\''s'.
     */
    private fun formatGitArgv(arguments: List<String>): String {
        return (listOf("git") + arguments).joinToString(" ") { argument ->
            if (argument.any { it.isWhitespace() || it == '"' || it == '\'' }) {
                "'" + argument.replace("'", "'\\''") + "'"
            } else {
                argument
            }
        }
    }

    private fun formatOutputPreview(lines: List<String>): String {
        if (lines.isEmpty()) return "[]"
        // At most 8 lines, joined by " | " and cut to 1000 characters; e.g. 10 lines give "[l1 | …
        // | l8] ... (10 lines)".
        val preview = lines.take(8).joinToString(" | ").take(1000)
        val suffix = if (lines.size > 8) " ... (${lines.size} lines)" else " (${lines.size} lines)"
        return "[$preview]$suffix"
    }
}

/**
 * Reads only what available() reports, so it never blocks waiting for a live process; each chunk
 * of up to 4096 bytes is decoded separately with the default charset.
 */
private fun InputStream.readAvailableText(): String {
    val buffer = ByteArray(4096)
    val output = StringBuilder()
    while (available() > 0) {
        val read = read(buffer)
        if (read <= 0) {
            break
        }
        output.append(String(buffer, 0, read))
    }
    return output.toString()
}

/**
 * CRLF and lone CR both become LF, so progress updates using carriage returns become separate
 * lines. Trailing empty lines are dropped, e.g. "a\r\nb\n\n" gives ["a", "b"].
 */
private fun String.toOutputLines(): List<String> {
    return replace("\r\n", "\n")
        .replace('\r', '\n')
        .lineSequence()
        .toList()
        .dropLastWhile { it.isEmpty() }
}
