/*
 * Defines the rebase-onto level, where readme-update was branched from wrong_branch and the player
 * must move its three README commits onto master, leaving the wrong_branch commit behind. Native
 * setup builds master with one commit, wrong_branch with two and readme-update with five, which
 * matches the counts in the simulated state.
 */
package solutions.tretter.githugandroid

/**
 * The two-argument test case works only because HEAD is already readme-update, so git rebases the
 * current branch.
 */
internal fun rebaseOntoLevel(): Level =
    level(
        id = "rebase_onto",
        title = "Rebase Onto",
        description = ""
            + "You have created your branch from `wrong_branch` and already made some commits, "
            + "and you realise that you needed to create your branch from `master`. "
            + "Rebase your commits onto `master` branch so that you don't have `wrong_branch` commits.",
        hints = listOf(
            "You want to research the `git rebase` commands `--onto` argument",
        ),
        commandSuggestions = listOf("git rebase --onto master wrong_branch readme-update"),
        setup = {
            RepoState(
                true,
                headBranch = "readme-update",
                branches = mapOf(
                    "master" to 1,
                    "wrong_branch" to 2,
                    "readme-update" to 5,
                ),
            )
        },
        validator = repoPredicate {
            // If authors.md is missing, firstOrNull yields null, the safe call below gives null,
            // and the content comparison fails.
            val authors = it.files.firstOrNull { file -> file.name == "authors.md" }
            val messages = it.commits.map(CommitNode::message)
            // The authors.md check is what proves the Wrong changes commit is gone. The file still
            // reads None while that commit is in history, and it holds master's version once the
            // commit is dropped. containsAll ignores both order and any extra messages.
            it.headBranch == "readme-update" && authors?.content == "https://code.example/sample-author\n"
                && messages.containsAll(
                listOf(
                    "Add app name in readme",
                    "Add `About` header in readme",
                    "Add `Install` header in readme",
                )
            )
        },
        testCases = listOf(
            levelTestCase(
                "rebase onto explicit branch",
                "git rebase --onto master wrong_branch readme-update",
            ),
            levelTestCase(
                "rebase onto current branch",
                "git rebase --onto master wrong_branch",
            ),
            levelTestCase(
                "rebase onto full branch ref",
                "git rebase --onto refs/heads/master wrong_branch readme-update",
            ),
        ),
        nativeSetup = {
            resetFiles()
            write("authors.md", "https://code.example/sample-author\n")
            addCommit("Create authors file", "authors.md")
            checkoutNew("wrong_branch")
            write("authors.md", "None\n")
            addCommit("Wrong changes", "authors.md")
            checkoutNew("readme-update")
            write("README.md", "# SuperApp\n")
            addCommit("Add app name in readme", "README.md")
            append("README.md", "## About\n")
            addCommit("Add `About` header in readme", "README.md")
            append("README.md", "## Install\n")
            addCommit("Add `Install` header in readme", "README.md")
            true
        },
    )
