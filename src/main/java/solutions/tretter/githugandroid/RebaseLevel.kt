/*
 * Defines the rebase level, where feature and master each add one commit on top of a shared init
 * commit, and the player must replay feature on top of master.
 */
package solutions.tretter.githugandroid

/**
 * The count of two for each branch matches the native setup: each branch has init commit plus one
 * commit of its own.
 */
internal fun rebaseLevel(): Level =
    level(
        id = "rebase",
        title = "Rebase",
        description = ""
            + "We are using a git rebase workflow and the feature branch is ready to go into master. "
            + "Let's rebase the feature branch onto our master branch.",
        hints = listOf(
            "You want to research the `git rebase` command",
        ),
        commandSuggestions = listOf(
            "git checkout feature",
            "git rebase master",
        ),
        setup = {
            RepoState(
                true,
                headBranch = "master",
                branches = mapOf(
                    "master" to 2,
                    "feature" to 2,
                ),
            )
        },
        validator = repoPredicate {
            // Only the first three commits are read, and the expected list puts the newest commit
            // first. After a rebase onto master, feature reads add feature, add content, init
            // commit. Before the rebase, feature reads add feature, init commit, so the check
            // fails.
            val messages = it.commits.take(3).map(CommitNode::message)
            it.headBranch == "feature" && messages == listOf(
                "add feature",
                "add content",
                "init commit",
            )
        },
        testCases = listOf(
            levelTestCase(
                "checkout feature then rebase",
                "git checkout feature",
                "git rebase master",
            ),
            levelTestCase(
                "rebase named branch",
                "git rebase master feature",
            ),
            levelTestCase(
                "switch feature then rebase",
                "git switch feature",
                "git rebase master",
            ),
        ),
        nativeSetup = {
            resetFiles()
            write("README", "readme\n")
            addCommit("init commit", "README")
            checkoutNew("feature")
            write("feature", "feature\n")
            addCommit("add feature", "feature")
            checkout("master")
            append("README", "content\n")
            addCommit("add content", "README")
            true
        },
    )
