/*
 * Defines a tutorial level whose goal is merging the feature branch into master. The native setup
 * commits file1 on master, commits file2 on a new feature branch, then checks out master again, so
 * file2 can reach master only through a merge.
 */
package solutions.tretter.githugandroid

/**
 * The validator needs both checks: the negative case git switch feature also gives a tracked
 * file2, but leaves HEAD on feature.
 */
internal fun mergeLevel(): Level = level(
    id = "merge",
    title = "Merge",
    description = "We have a file in the branch 'feature'. Let's merge it with the master branch.",
    hints = listOf("You want to research the `git merge` command."),
    commandSuggestions = listOf("git merge feature"),
    setup = {
        RepoState(
            true,
            listOf(GitFile("file1", tracked = true)),
            branches = mapOf("master" to 1, "feature" to 2),
        )
    },
    validator = repoPredicate { repo ->
        repo.headBranch == "master" && repo.files.any { it.name == "file2" && it.tracked }
    },
    testCases = listOf(
        levelTestCase(
            "merge feature",
            "git merge feature",
        ),
        levelTestCase(
            "merge feature with explicit merge commit",
            "git merge --no-ff feature -m \"Merge feature\"",
        ),
    ),
    negativeTestCases = listOf(
        levelTestCase(
            "switching to feature does not solve",
            "git switch feature",
        ),
    ),
    nativeSetup = {
        resetFiles()
        write("file1")
        addCommit(
            "added file1",
            "file1",
        )
        checkoutNew("feature")
        write("file2")
        addCommit(
            "added file2",
            "file2",
        )
        checkout("master")
        true
    },
)
