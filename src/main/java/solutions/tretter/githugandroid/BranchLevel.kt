/*
 * Defines the Branch level. Starting from a single commit on master, the player must create
 * test_code without leaving master.
 */
package solutions.tretter.githugandroid

/**
 * The validator also requires headBranch to still be master. A command that switched to test_code
 * as well as creating it would therefore fail.
 */
fun branchLevel(): Level = level(
    id = "branch",
    title = "Branch",
    description = "To work on a piece of code that has the potential to break things, create the branch test_code.",
    hints = listOf("`git branch` is what you want to investigate."),
    commandSuggestions = listOf("git branch test_code"),
    setup = {
        RepoState(
            initialized = true,
            files = listOf(GitFile(name = "README", tracked = true)),
            commits = listOf(CommitNode(id = "0000001", message = "Initial commit")),
            branches = mapOf("master" to 1),
        )
    },
    validator = repoPredicate { repo -> repo.branches.containsKey("test_code") && repo.headBranch == "master" },
    testCases = listOf(
        levelTestCase("create branch", "git branch test_code"),
        levelTestCase("create branch from master", "git branch test_code master"),
    ),
)
