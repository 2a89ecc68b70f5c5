/*
 * Splits a typed console line into shell tokens and passes them to SandboxCommandEngine, which
 * returns the new RepoState paired with output lines. Blank input returns the repo unchanged with
 * no output. The tokenizing and pathspec helpers simply forward to SandboxShell.
 */
package solutions.tretter.githugandroid

/**
 * Interprets a typed console command string against a RepoState.
 */
object GitSandboxEngine {
    /**
     * The quoted flag travels with each token into expandPathspecTokens.
     */
    data class ShellToken(
        val value: String,
        val quoted: Boolean = false,
    )

    fun execute(repo: RepoState, command: String): Pair<RepoState, List<String>> {
        val tokens = tokenizeShellCommand(command)
        if (tokens.isEmpty()) {
            return repo to emptyList()
        }

        return SandboxCommandEngine.execute(repo, tokens)
    }

    fun tokenizeCommand(command: String): List<String> = SandboxShell.tokenizeCommand(command)

    fun tokenizeShellCommand(command: String): List<ShellToken> = SandboxShell.tokenizeShellCommand(command)

    fun expandPathspecs(repo: RepoState, arguments: List<String>): List<String> = SandboxShell.expandPathspecs(repo, arguments)

    fun expandPathspecTokens(repo: RepoState, arguments: List<ShellToken>): List<String> = SandboxShell.expandPathspecTokens(repo, arguments)

    /**
     * Fixed help text, written by hand rather than generated from what SandboxCommandEngine
     * accepts.
     */
    fun commandReferenceLines(): List<String> = listOf(
        "Available sandbox commands:",
        "  git ",
        "  ls|dir",
        "  touch < file>",
        "  help",
        "  pwd ",
        "  cat < file>",
        "  touch < file>",
        "  mkdir|md <directory>",
        "  cd <directory>",
        "  cd..",
        "  rm|del < file>",
        "  echo <message>",
    )
}
