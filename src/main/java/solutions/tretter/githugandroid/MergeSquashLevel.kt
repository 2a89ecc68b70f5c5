/*
 * Defines a level that asks for a squash merge of long-feature-branch into master, followed by a
 * commit. The native setup commits file1 and builds file3 over three commits on the feature
 * branch. It then returns to master and adds a second commit, so master holds two commits before
 * the task. The validator needs HEAD on master, exactly three commits, a first listed commit with
 * one parent, and a tracked file3 matching the feature branch's final text.
 */
package solutions.tretter.githugandroid

/**
 * A squash merge with no commit leaves two commits and fails the count. A regular merge brings in
 * the feature commits plus a two-parent merge commit, so it fails both the count and the parent
 * check, as the negative test cases show.
 */
internal fun mergeSquashLevel(): Level = level(
    id = "merge_squash",
    title = "Merge Squash",
    description = "Merge all commits from the long-feature-branch as a single commit.",
    hints = listOf("Take a look at the `--squash` option of the merge command. Don't forget to commit the merge!"),
    commandSuggestions = listOf("git merge --squash long-feature-branch", "git commit -m \"<message>\""),
    setup = {
        RepoState(
            true,
            listOf(GitFile("file1", tracked = true)),
            branches = mapOf("master" to 2, "long-feature-branch" to 4),
        )
    },
    validator = repoPredicate { repo ->
        repo.headBranch == "master" &&
            repo.commits.size == 3 &&
            repo.commits.firstOrNull()?.parentCount == 1 &&
            repo.files.any { file ->
                file.name == "file3" && file.tracked && file.content == mergeSquashLevelFile3Content()
            }
    },
    testCases = listOf(
        levelTestCase(
            "squash merge then commit",
            "git merge --squash long-feature-branch",
            "git commit -m \"Merge long feature\"",
        ),
        levelTestCase(
            "squash merge with arbitrary message",
            "git merge --squash long-feature-branch",
            "git commit -m \"Any message works\"",
        ),
        levelTestCase(
            "squash no commit then commit",
            "git merge --squash --no-commit long-feature-branch",
            "git commit -m \"Finished feature branch\"",
        ),
    ),
    negativeTestCases = listOf(
        levelTestCase(
            "squash merge without commit",
            "git merge --squash long-feature-branch",
        ),
        levelTestCase(
            "regular merge is not a squash",
            "git merge --no-edit long-feature-branch",
        ),
    ),
    nativeSetup = {
        resetFiles()
        write("file1")
        addCommit(
            "First commit",
            "file1",
        )
        checkoutNew("long-feature-branch")
        write("file3", "some feature\n")
        addCommit(
            "Developing new features",
            "file3",
        )
        append("file3", "getting awesomer\n")
        addCommit(
            "Takes",
            "file3",
        )
        append("file3", "and awesomer!\n")
        addCommit(
            "Time",
            "file3",
        )
        checkout("master")
        write("file2")
        addCommit(
            "Second commit",
            "file2",
        )
        true
    },
)

/**
 * Must equal the result of the write call and the two append calls in the native setup, which
 * build file3 line by line.
 */
private fun mergeSquashLevelFile3Content(): String =
    "some feature\ngetting awesomer\nand awesomer!\n"
