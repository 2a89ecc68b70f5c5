package solutions.tretter.githugandroid

/** Recognized git tool that receives text through the Android editor. */
data class GitEditorInvocation(
    val command: String,
    val kind: GitEditorCommandKind,
    val title: String,
    val displayPath: String,
    val initialContent: String = ""
)
