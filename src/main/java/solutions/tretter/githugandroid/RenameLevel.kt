/*
 * Defines the level where the tracked oldfile.txt must be renamed to newfile.txt, with the rename
 * staged.
 */
package solutions.tretter.githugandroid

/**
 * The validator needs a newfile.txt entry and no oldfile.txt entry unless that entry is flagged
 * deleted. A rename that leaves oldfile.txt behind as a deleted entry therefore still passes. Both
 * test cases use git mv, with and without -f.
 */
internal fun renameLevel(): Level = level(
    id = "rename",
    title = "Rename",
    description = "We have a file called `oldfile.txt`. We want to rename it to `newfile.txt` and stage this change.",
    hints = listOf(
        "Take a look at `git mv`.",
    ),
    commandSuggestions = listOf("git mv oldfile.txt newfile.txt"),
    setup = {
        RepoState(
            initialized = true,
            files = listOf(GitFile("oldfile.txt", tracked = true)),
            commits = listOf(
                CommitNode("0000001", "Committed oldfile.txt"),
            ),
            branches = mapOf("master" to 1),
        )
    },
    validator = repoPredicate { repo ->
        repo.files.any { it.name == "newfile.txt" } &&
            repo.files.none { it.name == "oldfile.txt" && !it.deleted }
    },
    testCases = listOf(
        levelTestCase(
            "git mv",
            "git mv oldfile.txt newfile.txt",
        ),
        levelTestCase(
            "git mv force",
            "git mv -f oldfile.txt newfile.txt",
        ),
    ),
)
