package solutions.tretter.githugandroid

internal fun parseGitEditorInvocation(command: String): GitEditorInvocation? {
    val tokens = GitSandboxEngine.tokenizeCommand(command)
    // Needs at least a subcommand after the literal git token, so a bare "git" returns null.
    if (tokens.size < 2 || tokens[0] != "git") return null
    return when (tokens[1]) {
        "commit" -> parseGitCommitEditor(command, tokens.drop(2))
        "tag" -> parseGitTagEditor(command, tokens.drop(2))
        "rebase" -> parseGitRebaseEditor(command, tokens.drop(2))
        else -> null
    }
}

private fun parseGitCommitEditor(
    command: String,
    arguments: List<String>
): GitEditorInvocation? {
    // Skipping the edit or reading the message from a file means no editor opens.
    if (arguments.any { it == "--no-edit" || it == "-F" || it == "--file" || it.startsWith("--file=") }) return null
    if (containsMessageOption(arguments)) return null
    if (arguments.contains("-C") ||
        arguments.contains("--reuse-message") ||
        arguments.any { it.startsWith("--reuse-message=") }
    ) return null
    return GitEditorInvocation(
        command = command,
        kind = GitEditorCommandKind.COMMIT_MESSAGE,
        title = "Edit Commit Message",
        displayPath = ".git/COMMIT_EDITMSG"
    )
}

private fun parseGitTagEditor(
    command: String,
    arguments: List<String>
): GitEditorInvocation? {
    // Only an annotated or signed tag opens an editor, so "git tag v1" returns null.
    if (arguments.none {
            it == "-a" || it == "-s" || it == "--annotate" || it == "--sign"
        }
    ) return null
    if (arguments.any { it == "-F" || it == "--file" || it.startsWith("--file=") }) return null
    if (containsMessageOption(arguments)) return null
    return GitEditorInvocation(
        command = command,
        kind = GitEditorCommandKind.TAG_MESSAGE,
        title = "Edit Tag Message",
        displayPath = ".git/TAG_EDITMSG"
    )
}

/**
 * Clustered short flags count too: "-am" has an m after its dash and matches, while "--amend"
 * starts with two dashes and does not.
 */
private fun containsMessageOption(arguments: List<String>): Boolean {
    return arguments.any {
        it == "-m" ||
            it == "--message" ||
            it.startsWith("--message=") ||
            (it.startsWith("-") &&
                !it.startsWith("--") &&
                it.drop(1).contains('m'))
    }
}

private fun parseGitRebaseEditor(
    command: String,
    arguments: List<String>
): GitEditorInvocation? {
    // For "git rebase -i main", "main" is the non-option argument; "git rebase -i" alone returns
    // null.
    if (arguments.none { it == "-i" || it == "--interactive" }) return null
    // An interactive rebase also needs at least one non-option argument.
    arguments.lastOrNull { argument ->
        argument != "-i" && argument != "--interactive" && !argument.startsWith("-")
    } ?: return null
    return GitEditorInvocation(
        command = command,
        kind = GitEditorCommandKind.REBASE_TODO,
        title = "Edit Rebase Todo",
        displayPath = ".git/rebase-merge/git-rebase-todo"
    )
}
