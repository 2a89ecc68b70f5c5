/*
 * Holds one snapshot of a git repository's state (files, commits, branches, remotes, config,
 * stashes, and fetch and push records), with an optional NativeGitSession attached.
 */
package solutions.tretter.githugandroid

/**
 * Every field is a val, so updates go through the generated copy(). The defaults describe a
 * repository that is not yet initialized: head branch "master", directory ".", all collections
 * empty and no session.
 */
data class RepoState(
    val initialized: Boolean = false,
    val files: List<GitFile> = emptyList(),
    val commits: List<CommitNode> = emptyList(),
    val headBranch: String = "master",
    val branches: Map<String, Int> = emptyMap(),
    val currentDir: String = ".",
    val tags: List<String> = emptyList(),
    val remotes: Map<String, String> = emptyMap(),
    val config: Map<String, String> = emptyMap(),
    val stashes: List<String> = emptyList(),
    val fetchedBranches: Set<String> = emptySet(),
    val fetchHeadCount: Int = 0,
    val pushedBranches: Set<String> = emptySet(),
    val pushedTags: Set<String> = emptySet(),
    val submodules: Map<String, String> = emptyMap(),
    val maintenanceActions: Set<String> = emptySet(),
    val nativeGitSession: NativeGitSession? = null,
)
