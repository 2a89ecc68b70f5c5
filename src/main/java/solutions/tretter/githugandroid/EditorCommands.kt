/*
 * Recognizes commands that would open an interactive text editor and picks out their target file.
 */
package solutions.tretter.githugandroid

private val VisualEditorCommands =
    setOf(
        "vi",
        "vim",
        "nano",
        "emacs",
        "ed",
        "ex",
        "edit",
        "notepad",
    )

internal fun parseVisualEditorInvocation(command: String): VisualEditorInvocation? {
    val tokens = GitSandboxEngine.tokenizeCommand(command)
    val editor = tokens.firstOrNull()?.takeIf { it.lowercase() in VisualEditorCommands } ?: return null
    // The path stays null when no argument is given or every argument starts with a dash; for
    // example, "vim -n" yields editor vim and a null path.
    val target = tokens.drop(1).firstOrNull { token -> !token.startsWith("-") }
    return VisualEditorInvocation(editor = editor, path = target, command = command)
}
