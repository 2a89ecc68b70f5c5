package solutions.tretter.githugandroid

/**
 * The repository has a premature commit; the expected final state is a
 * one-commit history with the new file still staged.
 */
fun resetSoftLevel(): Level = level(
    id = "reset_soft",
    title = "Reset Soft",
    description = "You committed too soon. Now you want to undo the last commit, while keeping the index.",
    hints = listOf("What are some options you can use with `git reset`?"),
    commandSuggestions = listOf("git reset --soft HEAD^"),
    setup = {
        RepoState(
            true,
            files = listOf(GitFile(name = "README", tracked = true), GitFile(name = "newfile.rb", tracked = true)),
            commits = listOf(
                CommitNode(id = "0000001", message = "Initial commit"),
                CommitNode(id = "0000002", message = "Premature commit"),
            ),
            branches = mapOf("master" to 2),
        )
    },
    validator = repoPredicate { repo ->
        repo.commits.size == 1 && repo.files.any { it.name == "newfile.rb" && it.staged }
    },
    testCases = listOf(
        levelTestCase("soft reset caret", "git reset --soft HEAD^"),
        levelTestCase("soft reset previous commit", "git reset --soft HEAD~1"),
    ),
    nativeSetup = {
        resetFiles()
        write("README")
        addCommit("Initial commit", "README")
        write("newfile.rb")
        addCommit("Premature commit", "newfile.rb")
        true
    },
)
