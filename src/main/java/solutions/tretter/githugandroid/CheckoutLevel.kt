/*
 * Defines the Checkout level. From one commit on master, the player must both create my_branch and
 * make it the current branch.
 */
package solutions.tretter.githugandroid

/**
 * Both conditions are checked, so git branch alone fails. The two-command test case shows that
 * creating and switching may be done in separate steps.
 */
fun checkoutLevel(): Level = level(
    id = "checkout",
    title = "Checkout",
    description = "Create and switch to a new branch called my_branch. You will need to create a branch like you did in the previous level.",
    hints = listOf("Try looking up `git checkout` and `git branch`."),
    commandSuggestions = listOf("git checkout -b my_branch"),
    setup = {
        RepoState(
            initialized = true,
            files = listOf(GitFile(name = "README", tracked = true)),
            commits = listOf(CommitNode(id = "0000001", message = "initial commit")),
            branches = mapOf("master" to 1),
        )
    },
    validator = repoPredicate { repo -> repo.headBranch == "my_branch" && repo.branches.containsKey("my_branch") },
    testCases = listOf(
        levelTestCase("checkout new branch", "git checkout -b my_branch"),
        levelTestCase("switch create branch", "git switch -c my_branch"),
        levelTestCase("branch then checkout", "git branch my_branch", "git checkout my_branch"),
    ),
)
