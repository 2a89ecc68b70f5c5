/*
 * Builds the level where a branch and a tag are both named v1.2 and the player must check out the
 * tag. The simulated start has branches master and v1.2 and tags v1.0, v1.2 and v1.5. The
 * validator passes if the head branch is exactly "tags/v1.2", or if any branch key contains
 * "detached at v1.2". nativeSetup runs checkoutTagHistory, commits file3 on v1.2 through
 * checkoutNew, then returns to master, so the branch holds a commit of its own.
 */
package solutions.tretter.githugandroid

fun checkoutTagOverBranchLevel(): Level {
    // The three test cases name the tag as tags/v1.2, as refs/tags/v1.2, and with git switch
    // --detach.
    return level(
        id = "checkout_tag_over_branch",
        title = "Checkout Tag Over Branch",
        description = "You need to fix a bug in the version 1.2 of your app. Checkout the tag `v1.2` (Note: There is also a branch named `v1.2`).",
        hints = listOf("You should think about specifying you're after the tag named `v1.2` (think `tags/`)."),
        commandSuggestions = listOf("git checkout tags/v1.2"),
        setup = {
            RepoState(
                initialized = true,
                branches = mapOf("master" to 5, "v1.2" to 6),
                tags = listOf("v1.0", "v1.2", "v1.5")
            )
        },
        validator = repoPredicate { repo ->
            repo.headBranch == "tags/v1.2" || repo.branches.keys.any { it.contains("detached at v1.2") }
        },
        testCases = listOf(
            levelTestCase("checkout tag namespace", "git checkout tags/v1.2"),
            levelTestCase("checkout refs tag", "git checkout refs/tags/v1.2"),
            levelTestCase("switch detached tag namespace", "git switch --detach tags/v1.2")
        ),
        nativeSetup = {
            checkoutTagHistory()
            checkoutNew("v1.2")
            write("file3", "some feature\n")
            addCommit("Developing new features", "file3")
            checkout("master")
            true
        }
    )
}
