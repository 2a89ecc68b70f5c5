package solutions.tretter.githugandroid

/**
 * The file is tracked and deleted but unstaged, so the deletion still has to be staged or
 * recorded.
 */
fun rmLevel(): Level {
    return level(
        id = "rm",
        name = "Rm",
        description = "A file has been removed from the working tree, but not from the repository. Identify this file and remove it.",
        hints = emptyList(),
        solution = listOf(
            "git status",
            "git rm deleteme.rb",
        ),
        seed = {
            RepoState(
                true,
                files = listOf(
                    GitFile("deleteme.rb", tracked = true, deleted = true),
                ),
                commits = listOf(CommitNode("0000001", "Added a temp file")),
                branchHeads = mapOf("master" to 1),
            )
        },
        predicate = repoPredicate {
            // Passes when the entry is gone entirely, or when its deletion is staged, which covers
            // both "git rm" and "git add -u".
            files.none { it.name == "deleteme.rb" } || files.any { it.name == "deleteme.rb" && it.deleted && it.staged }
        },
        testCases = listOf(
            levelTestCase("git rm deleted path", "git rm deleteme.rb"),
            levelTestCase("stage deleted path", "git add -u deleteme.rb"),
        ),
    )
}
