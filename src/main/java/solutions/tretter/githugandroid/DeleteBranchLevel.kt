/*
 * Defines the "delete_branch" level, which starts with master and delete_me pointing at one commit
 * that has a tracked readme. It is solved once delete_me is no longer in the repo's branches. The
 * test cases cover both the -d and the -D form of the delete. nativeSetup builds the same state
 * with real commands: it writes and commits readme, then creates the branch from that commit.
 */
package solutions.tretter.githugandroid

/**
 * Both branches map to 1, so delete_me has nothing unmerged, which is why the plain -d test case
 * is expected to pass.
 */
fun deleteBranchLevel(): Level = level(
    "delete_branch", "Delete Branch",
    "You have created too many branches for your project. There is an old branch in your repo " +
            "called 'delete_me', you should delete it.",
    hints = listOf("Running 'git --help branch' will give you a list of branch commands."),
    commandSuggestions = listOf(
        "git branch -d delete_me",
    ),
    setup = {
        RepoState(
            initialized = true,
            files = listOf(GitFile("readme", tracked = true)),
            commits = listOf(CommitNode("0000001", "first commit")),
            branches = mapOf("master" to 1, "delete_me" to 1),
        )
    },
    validator = repoPredicate { repo -> "delete_me" !in repo.branches },
    testCases = listOf(
        levelTestCase(
            name = "delete branch",
            "git branch -d delete_me",
        ),
        levelTestCase(
            name = "force delete branch",
            "git branch -D delete_me",
        ),
    ),
    setupChecks = listOf(
        levelSetupCheck(
            name = "upstream readme and delete branch are present",
            failureMessage = "delete_branch should start with tracked readme and delete_me branch.",
            predicate = { repo ->
                repo.files.any { it.name == "readme" && it.tracked } &&
                        "delete_me" in repo.branches
            },
        ),
    ),
    nativeSetup = {
        resetFiles()
        write("readme")
        addCommit("first commit", "readme")
        git("branch", "delete_me")
        true
    },
)
