/*
 * Recognises help requests such as man git-log, git help log or git log --help, and turns each
 * into a help invocation for one topic, or null when the command is not one.
 */
package solutions.tretter.githugandroid

fun parseGitHelpInvocation(command: String): GitHelpInvocation? {
    val tokens = GitSandboxEngine.tokenizeCommand(command)
    val topic = when {
        tokens.size >= 2 && tokens[0] == "man" -> when {
            tokens[1] == "git" -> tokens.getOrNull(2) ?: "git"
            tokens[1].startsWith("git-") -> tokens[1].removePrefix("git-")
            // A name like gitrebase loses its git prefix, and the length check keeps a bare git
            // from becoming an empty topic.
            tokens[1].startsWith("git") && tokens[1].length > 3 -> tokens[1].removePrefix("git")
            else -> tokens[1]
        }
        // This branch needs three tokens, so git --help on its own yields null.
        tokens.size >= 3 && tokens[0] == "git" -> when {
            tokens[1] == "help" -> tokens[2]
            tokens[1] == "--help" -> tokens[2]
            "--help" in tokens.drop(2) -> tokens[1]
            else -> null
        }?.takeIf { !it.startsWith("-") }
        else -> null
    } ?: return null
    // Only letters, digits, underscores and hyphens pass; any other topic returns null.
    val normalizedTopic = topic.takeIf { it.matches(Regex("[A-Za-z0-9_-]+")) } ?: return null
    return GitHelpInvocation(normalizedTopic, command)
}
