/*
 * Defines the Checkout Tag level, where HEAD must be moved to tag v1.2 in a five-commit history.
 * The simulated state lists three tags, and the native setup delegates to checkoutTagHistory.
 */
package solutions.tretter.githugandroid

/**
 * The validator accepts either headBranch tags/v1.2 or any branch name containing "detached at
 * v1.2". Either form of recording a tag checkout therefore passes.
 */
fun checkoutTagLevel(): Level = level(
    id = "checkout_tag",
    title = "Checkout Tag",
    description = "You need to fix a bug in the version 1.2 of your app. Checkout the tag `v1.2`.",
    hints = listOf("There's no big difference between checking out a branch and checking out a tag."),
    commandSuggestions = listOf("git checkout v1.2"),
    setup = {
        RepoState(
            initialized = true,
            commits = listOf(
                CommitNode(id = "1", message = "Initial commit"),
                CommitNode(id = "2", message = "Some changes"),
                CommitNode(id = "3", message = "Some more changes"),
                CommitNode(id = "4", message = "Yet more changes"),
                CommitNode(id = "5", message = "Changes galore"),
            ),
            tags = listOf("v1.0", "v1.2", "v1.5"),
            branches = mapOf("master" to 5),
        )
    },
    validator = repoPredicate { repo ->
        repo.headBranch == "tags/v1.2" || repo.branches.keys.any { it.contains("detached at v1.2") }
    },
    testCases = listOf(
        levelTestCase("checkout tag", "git checkout v1.2"),
        levelTestCase("checkout explicit tag", "git checkout tags/v1.2"),
        levelTestCase("switch detached tag", "git switch --detach v1.2"),
    ),
    nativeSetup = {
        checkoutTagHistory()
        true
    },
)

/**
 * Each tag call comes right after a commit. So v1.0 marks the second commit, v1.2 the third and
 * v1.5 the fifth, and the five commit messages match the simulated history.
 */
fun NativeLevelSetup.checkoutTagHistory() {
    resetFiles()
    write("app.rb")
    addCommit("Initial commit", "app.rb")
    append("app.rb", "some changes\n")
    addCommit("Some changes", "app.rb")
    tag("v1.0")
    append("app.rb", "some more changes\n")
    addCommit("Some more changes", "app.rb")
    tag("v1.2")
    append("app.rb", "yet more changes\n")
    addCommit("Yet more changes", "app.rb")
    append("app.rb", "changes galore\n")
    addCommit("Changes galore", "app.rb")
    tag("v1.5")
}
