/*
 * Builds the revert level: three commits on master, the middle one adding file3, which the player
 * must undo by adding a new commit rather than by rewriting history. The starting state is given
 * twice, once as a simulated RepoState and once as nativeSetup, which writes the same commits on
 * disk.
 */
package solutions.tretter.githugandroid

fun revertLevel(): Level {
    // nativeSetup commits file1, then file3, then file2, so HEAD~1 and HEAD^ both name the commit
    // that added file3. The validator needs at least four commits and all three original messages.
    // A revert -n that is never committed therefore stays one commit short and fails, as the
    // negative test expects. The new commit's message is not checked, which lets the -n then
    // commit -m test pass.
    return level(
        id = "revert",
        title = "Revert",
        description = "You have committed several times but want to undo the middle commit. All commits have been pushed, so you can't change existing history.",
        hints = listOf("Try the revert command."),
        commandSuggestions = listOf("git revert HEAD~1"),
        setup = {
            RepoState(
                true,
                commits = listOf(
                    CommitNode("1", "First commit"),
                    CommitNode("2", "Bad commit"),
                    CommitNode("3", "Second commit"),
                ),
                branches = mapOf("master" to 3),
                fetchedBranches = setOf("origin/master"),
            )
        },
        validator = repoPredicate { repo ->
            repo.headBranch == "master" &&
                repo.commits.size >= 4 &&
                repo.commits.firstOrNull()?.parentCount == 1 &&
                repo.files.none { it.name == "file3" && !it.deleted } &&
                repo.commits.map { it.message }.containsAll(listOf("First commit", "Bad commit", "Second commit"))
        },
        testCases = listOf(
            levelTestCase("revert middle commit", "git revert HEAD~1"),
            levelTestCase("revert middle commit without editor", "git revert --no-edit HEAD~1"),
            levelTestCase("revert caret commit", "git revert HEAD^"),
            levelTestCase("revert without commit then arbitrary message", "git revert -n HEAD~1", "git commit -m \"Undo unwanted file\""),
        ),
        negativeTestCases = listOf(
            levelTestCase(
                "revert without replacement commit",
                "git revert -n HEAD~1",
            ),
        ),
        nativeSetup = {
            resetFiles()

            write("file1")
            addCommit("First commit", "file1")

            write("file3")
            addCommit("Bad commit", "file3")

            write("file2")
            addCommit("Second commit", "file2")

            true
        },
    )
}
