/*
 * Emulates a small set of shell-style helper commands against files under a sandbox root
 * directory. Callers pass the split tokens, the sandbox root, the current working directory and
 * the repo state. execute dispatches on the first token, and executeExecutableShortcut rewrites a
 * "./name" token into an sh call. Each handler returns a pair of RepoState and output lines; only
 * cd returns a changed state, copying in a new currentDir relative to the sandbox root. Paths are
 * resolved against workingDir and checked against the sandbox root before files are read, written
 * or deleted, and only sh hands work to the GitProcessRunner.
 */
package solutions.tretter.githugandroid

import java.io.File

internal class GitHelperCommands(
    private val processRunner: GitProcessRunner,
) {
    /**
     * Returns null when the first token is missing or is not a "./" path with something after it,
     * so "./" alone does not qualify. For ["./build.sh", "a"], the call becomes sh with ["sh",
     * "./build.sh", "a"].
     */
    fun executeExecutableShortcut(
        sandboxRoot: File,
        workingDir: File,
        currentRepo: RepoState,
        tokens: List<String>,
    ): Pair<RepoState?, List<String>>? {
        val executableToken = tokens.firstOrNull() ?: return null
        if (!executableToken.startsWith("./") || executableToken.length <= 2) return null

        return executeShellScript(
            sandboxRoot,
            workingDir,
            currentRepo,
            listOf("sh", executableToken) + tokens.drop(1),
        )
    }

    /**
     * tokens must be non-empty, because first() throws on an empty list. pwd prints a virtual
     * path: the root shows as "/sandbox", and a working dir a/b below it shows as "/sandbox/a/b".
     * Unknown commands keep the state and return one notice line.
     */
    fun execute(
        sandboxRoot: File,
        workingDir: File,
        currentRepo: RepoState,
        tokens: List<String>,
    ): Pair<RepoState?, List<String>> = when (tokens.first()) {
        "cd", "cd.." -> changeDirectory(sandboxRoot, workingDir, currentRepo, tokens)
        "ls", "dir" -> listDirectory(workingDir, currentRepo)
        "md", "mkdir" -> makeDirectory(sandboxRoot, workingDir, currentRepo, tokens)
        "rm", "del" -> removePaths(sandboxRoot, workingDir, currentRepo, tokens)
        "sh" -> executeShellScript(sandboxRoot, workingDir, currentRepo, tokens)
        "cat" -> catFile(sandboxRoot, workingDir, currentRepo, tokens)
        "pwd" -> currentRepo to listOf("/sandbox" + if (workingDir == sandboxRoot) "" else "/${workingDir.relativeTo(sandboxRoot).path}")
        "echo" -> executeEcho(sandboxRoot, workingDir, currentRepo, tokens)
        "touch" -> touchFile(sandboxRoot, workingDir, currentRepo, tokens)
        else -> currentRepo to listOf(
                "Command not supported in prototype runtime. Try a git command or helper command.",
            )
    }

    private fun changeDirectory(
        sandboxRoot: File,
        workingDir: File,
        currentRepo: RepoState,
        tokens: List<String>,
    ): Pair<RepoState?, List<String>> {
        // The single token "cd.." always targets the parent directory; any other form needs a
        // second token.
        val target = when {
            tokens.first() == "cd.." -> ".."
            else -> tokens.getOrNull(1) ?: return currentRepo to listOf("usage: cd <dir>")
        }

        // canonicalFile collapses ".." and symlinks, so the prefix check below sees the real
        // location. For example, from root/a the target "../.." resolves above root and gets
        // Permission denied.
        val nextDir = File(workingDir, target).canonicalFile
        return when {
            !nextDir.exists() -> currentRepo to listOf("cd: $target: does not exist")
            !nextDir.isDirectory -> currentRepo to listOf("cd: $target: Not a directory")
            // Directories outside the sandbox are not reachable.
            !nextDir.path.startsWith(sandboxRoot.path) -> currentRepo to listOf("cd: $target: Permission denied")
            else -> {
                // Relativizing the root against itself gives an empty string, which is stored as
                // "." so currentDir is never empty.
                val relative = sandboxRoot.toPath().relativize(nextDir.toPath()).toString()
                currentRepo.copy(currentDir = relative.ifEmpty { "." }) to emptyList()
            }
        }
    }

    /**
     * listFiles gives null when workingDir cannot be listed, which produces no lines. Names are
     * sorted, so the order does not depend on the filesystem.
     */
    private fun listDirectory(workingDir: File, currentRepo: RepoState): Pair<RepoState?, List<String>> = currentRepo to (workingDir.listFiles()
            ?.sortedBy { it.name }
            ?.map { it.name }
            ?: emptyList())

    private fun makeDirectory(
        sandboxRoot: File,
        workingDir: File,
        currentRepo: RepoState,
        tokens: List<String>,
    ): Pair<RepoState?, List<String>> {
        val directoryName = tokens.getOrNull(1) ?: return currentRepo to listOf("usage: mkdir <dir>")
        val target = File(workingDir, directoryName)
        return if (target.exists()) {
            currentRepo to listOf("mkdir: $directoryName: File exists")
        } else if (!target.isInsideSandbox(sandboxRoot)) {
            currentRepo to listOf("mkdir: $directoryName: Permission denied")
        } else {
            // mkdirs also creates missing parents, so "mkdir a/b/c" works in one step.
            target.mkdirs()
            currentRepo to emptyList()
        }
    }

    private fun removePaths(
        sandboxRoot: File,
        workingDir: File,
        currentRepo: RepoState,
        tokens: List<String>,
    ): Pair<RepoState?, List<String>> {
        // Each remaining token is one path. Failures are collected per path and do not stop
        // deletion of the later ones.
        val targets = tokens.drop(1)
        if (targets.isEmpty()) {
            return currentRepo to listOf("usage: rm <path>")
        }

        val messages = mutableListOf<String>()
        targets.forEach { targetName ->
            val target = File(workingDir, targetName)
            if (!target.exists()) {
                // The message uses the command as typed, so rm and del each report under their own
                // name.
                messages += "${tokens.first()}: $targetName: No such file or directory"
            } else if (!target.isInsideSandbox(sandboxRoot)) {
                messages += "${tokens.first()}: $targetName: Permission denied"
            } else {
                // deleteRecursively removes a directory together with everything inside it.
                target.deleteRecursively()
            }
        }
        return currentRepo to messages
    }

    private fun executeShellScript(
        sandboxRoot: File,
        workingDir: File,
        currentRepo: RepoState,
        tokens: List<String>,
    ): Pair<RepoState?, List<String>> {
        val scriptPath = tokens.getOrNull(1) ?: return currentRepo to listOf("usage: sh <script>")
        val script = File(workingDir, scriptPath).canonicalFile

        // Once the script passes both checks, the shell binary from processRunner runs in
        // workingDir. It gets the script path and any further tokens as arguments, and only its
        // output lines are returned.
        return when {
            !script.path.startsWith(sandboxRoot.path) -> currentRepo to listOf("sh: $scriptPath: Permission denied")
            !script.isFile -> currentRepo to listOf("sh: $scriptPath: No such file")
            else -> currentRepo to processRunner.runShellProcess(
                binary = File(processRunner.shellExecutable()),
                workingDir = workingDir,
                arguments = tokens.drop(1),
            ).outputLines
        }
    }

    private fun catFile(
        sandboxRoot: File,
        workingDir: File,
        currentRepo: RepoState,
        tokens: List<String>,
    ): Pair<RepoState?, List<String>> {
        val filePath = tokens.getOrNull(1) ?: return currentRepo to listOf("usage: cat < file>")
        val file = File(workingDir, filePath)
        // Directories are reported as missing instead of being read.
        return if (!file.exists() || file.isDirectory) {
            currentRepo to listOf("cat: $filePath: No such file")
        } else if (!file.isInsideSandbox(sandboxRoot)) {
            currentRepo to listOf("cat: $filePath: Permission denied")
        } else {
            // An empty file yields one empty line rather than an empty output list.
            currentRepo to file.readLines().ifEmpty { listOf("") }
        }
    }

    private fun touchFile(
        sandboxRoot: File,
        workingDir: File,
        currentRepo: RepoState,
        tokens: List<String>,
    ): Pair<RepoState?, List<String>> {
        val filePath = tokens.getOrNull(1) ?: return currentRepo to listOf("usage: touch < file>")
        val file = File(workingDir, filePath)
        // An existing path is reported and left unmodified.
        return if (file.exists()) {
            currentRepo to listOf("$filePath already exists")
        } else if (!file.isInsideSandbox(sandboxRoot)) {
            currentRepo to listOf("touch: $filePath: Permission denied")
        } else {
            // Missing parent directories are created, so "touch a/b.txt" succeeds even when a does
            // not exist yet.
            file.parentFile?.mkdirs()
            file.writeText("")
            currentRepo to emptyList()
        }
    }

    private fun executeEcho(
        sandboxRoot: File,
        workingDir: File,
        currentRepo: RepoState,
        tokens: List<String>,
    ): Pair<RepoState?, List<String>> {
        // Only the first ">" or ">>" splits content from the target, and tokens after the target
        // are ignored.
        val redirectIndex = tokens.indexOfFirst { it == ">" || it == ">>" }
        // With no redirect, or a redirect as the last token, every argument is echoed back joined
        // by spaces. For example, "echo hi >" prints "hi >".
        if (redirectIndex == -1 || redirectIndex == tokens.lastIndex) {
            return currentRepo to listOf(tokens.drop(1).joinToString(" "))
        }

        val target = File(workingDir, tokens[redirectIndex + 1])
        if (!target.isInsideSandbox(sandboxRoot)) {
            return currentRepo to listOf("echo: ${tokens[redirectIndex + 1]}: Permission denied")
        }
        target.parentFile?.mkdirs()
        val content = tokens.subList(1, redirectIndex).joinToString(" ")

        // ">>" adds a newline only when the file already has content. So "echo a >> f" followed by
        // "echo b >> f" leaves "a\nb" with no leading or trailing newline. ">" overwrites the
        // file.
        if (tokens[redirectIndex] == ">>") {
            if (target.exists() && target.length() > 0L) {
                target.appendText("\n$content")
            } else {
                target.writeText(content)
            }
        } else {
            target.writeText(content)
        }
        return currentRepo to emptyList()
    }

    // Canonical paths at or below the sandbox root are inside; a sibling folder whose name only
    // starts with the sandbox's name is not.
    private fun File.isInsideSandbox(sandboxRoot: File): Boolean = canonicalFile.let {
        it == sandboxRoot || it.path.startsWith(sandboxRoot.path + File.separator)
    }
}
