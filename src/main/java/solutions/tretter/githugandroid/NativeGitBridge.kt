/*
 * Wraps a JNI library that runs Git inside the app process, either as one blocking call or as a
 * session that is fed input step by step. Each public method first checks the shared lazy load
 * result. If loading failed, it returns an error result that carries the failure message and does
 * not touch native code. Otherwise it builds a git-prefixed argv and NAME=value environment
 * strings, calls the matching external function, and decodes the returned string array.
 */
package solutions.tretter.githugandroid

import java.io.File

internal object NativeGitBridge {
    /**
     * Loads the library at most once, on first use. runCatching keeps a load failure as a value,
     * so callers get an error result rather than an exception.
     */
    private val loadResult by lazy {
        runCatching {
            System.loadLibrary("githugruntime")
        }
    }

    val isAvailable: Boolean
        get() = loadResult.isSuccess

    fun runGitMain(
        library: File,
        workingDir: File,
        arguments: List<String>,
        environment: Map<String, String>,
    ): ProcessExecutionResult {
        val error = loadResult.exceptionOrNull()
        if (error != null) {
            return ProcessExecutionResult(
                exitCode = -1,
                outputLines = listOf("Native Git bridge unavailable: ${error.message ?: error.javaClass.simpleName}"),
            )
        }
        // git goes first as argv[0], the program name, ahead of the caller's arguments.
        val argv = (listOf("git") + arguments).toTypedArray()
        val env = environment.map { (name, value) -> "$name=$value" }.toTypedArray()
        val result = runGitMainNative(
            libraryPath = library.absolutePath,
            workingDirectory = workingDir.absolutePath,
            argv = argv,
            environment = env,
        )
        // Index 0 holds the exit code and index 1 the output; a missing or non-numeric code
        // becomes -1. Trailing blank lines are dropped, so output "a\nb\n" splits into a, b and an
        // empty line, and the empty line is removed.
        val exitCode = result.getOrNull(0)?.toIntOrNull() ?: -1
        val output = result.getOrNull(1).orEmpty().lineSequence().toList().dropLastWhile { it.isEmpty() }
        return ProcessExecutionResult(exitCode = exitCode, outputLines = output)
    }

    fun startGitSession(
        library: File,
        workingDir: File,
        arguments: List<String>,
        environment: Map<String, String>,
    ): GitSessionResult {
        val error = loadResult.exceptionOrNull()
        if (error != null) {
            return GitSessionResult(
                sessionId = 0,
                running = false,
                exitCode = -1,
                outputLines = listOf("Native Git bridge unavailable: ${error.message ?: error.javaClass.simpleName}"),
            )
        }
        val argv = (listOf("git") + arguments).toTypedArray()
        val env = environment.map { (name, value) -> "$name=$value" }.toTypedArray()
        val result = startGitSessionNative(
            libraryPath = library.absolutePath,
            workingDirectory = workingDir.absolutePath,
            argv = argv,
            environment = env,
        )
        return sessionResult(result)
    }

    fun writeGitSession(
        sessionId: Int,
        input: String,
    ): GitSessionResult {
        val error = loadResult.exceptionOrNull()
        if (error != null) {
            return GitSessionResult(
                sessionId = sessionId,
                running = false,
                exitCode = -1,
                outputLines = listOf("Native Git bridge unavailable: ${error.message ?: error.javaClass.simpleName}"),
            )
        }
        return sessionResult(writeGitSessionNative(sessionId, input))
    }

    // Native result layout: [sessionId, running ("1"), exitCode (blank while running), output]
    private fun sessionResult(result: Array<String>): GitSessionResult {
        // A missing id falls back to 0, running is true only for exactly "1", and a blank or
        // non-numeric exit code becomes null.
        val id = result.getOrNull(0)?.toIntOrNull() ?: 0
        val running = result.getOrNull(1) == "1"
        val exitCode = result.getOrNull(2)?.takeIf { it.isNotBlank() }?.toIntOrNull()
        val output = result.getOrNull(3).orEmpty().toTerminalOutputLines()
        return GitSessionResult(
            sessionId = id,
            running = running,
            exitCode = exitCode,
            outputLines = output,
        )
    }

    private external fun runGitMainNative(
        libraryPath: String,
        workingDirectory: String,
        argv: Array<String>,
        environment: Array<String>,
    ): Array<String>

    private external fun startGitSessionNative(
        libraryPath: String,
        workingDirectory: String,
        argv: Array<String>,
        environment: Array<String>,
    ): Array<String>

    private external fun writeGitSessionNative(
        sessionId: Int,
        input: String,
    ): Array<String>
}

/**
 * CRLF pairs are replaced before lone carriage returns so that each pair yields one line break,
 * not two; for example "x\r\ny\r" becomes the lines x and y.
 */
private fun String.toTerminalOutputLines(): List<String> =
    replace("\r\n", "\n")
        .replace('\r', '\n')
        .lineSequence()
        .toList()
        .dropLastWhile { it.isEmpty() }
