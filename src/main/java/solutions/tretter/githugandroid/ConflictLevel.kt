/*
 * Defines the "conflict" level, where the player merges mybranch into master and must resolve a
 * clash in poem.txt. The level has two setups: setup builds a simulated RepoState holding only
 * master's final poem and two branch entries, and nativeSetup writes real commits on both
 * branches. Both branches change the second line of the shared initial poem in different ways, so
 * merging them conflicts on that line. mergeSucceeded is the validator, and the test cases replay
 * command sequences that should pass or fail it.
 */
package solutions.tretter.githugandroid

fun conflictLevel(): Level {
    // Passes only if HEAD is master and the first entry in commits has two parents, which makes it
    // a merge commit. The poem must also contain the line from mybranch's final version, and no
    // '<', '>', '=' or '|' may appear anywhere in it. Because of that character check, leftover
    // conflict markers fail the level, and so would any resolved text that uses those characters.
    fun mergeSucceeded(repo: RepoState): Boolean {
        // If poem.txt is missing this is an empty string, so the contains check fails.
        val content = repo.fileContent("poem.txt")
        return repo.headBranch == "master" &&
                repo.commits.firstOrNull()?.parentCount == 2 &&
                content.contains("Sat on a wall") &&
                content.none { it == '<' || it == '>' || it == '=' || it == '|' }
    }

    // The negative case runs git merge again after editing the file without committing, so no
    // two-parent commit is made and mergeSucceeded stays false.
    return level(
        "conflict", "Conflict",
        "You need to merge mybranch into the current branch (master). " +
                "But there may be some incorrect changes in mybranch which may cause conflicts. " +
                "Solve any merge-conflicts you come across and finish the merge.",
        hints = emptyList(),
        commandSuggestions = listOf(
            "git merge mybranch",
        ),
        setup = {
            RepoState(
                initialized = true,
                files = listOf(GitFile("poem.txt", conflictLevelMasterPoem(), tracked = true)),
                branches = mapOf("master" to 3, "mybranch" to 4),
            )
        },
        validator = repoPredicate(::mergeSucceeded),
        testCases = listOf(
            levelTestCase(
                name = "merge and resolve cleanly",
                "git merge mybranch",
                "echo \"Humpty dumpty\" > poem.txt",
                "echo \"Sat on a wall\" >> poem.txt",
                "echo \"Humpty dumpty\" >> poem.txt",
                "echo \"Had a great fall\" >> poem.txt",
                "git add poem.txt",
                "git commit --no-edit",
            ),
            levelTestCase(
                name = "merge and resolve with commit all",
                "git merge mybranch",
                "echo \"Humpty dumpty\" > poem.txt",
                "echo \"Sat on a wall\" >> poem.txt",
                "echo \"Humpty dumpty\" >> poem.txt",
                "echo \"Had a great fall\" >> poem.txt",
                "git commit -am \"Resolve conflict\"",
            ),
        ),
        negativeTestCases = listOf(
            levelTestCase(
                name = "editing conflict text and rerunning merge does not solve",
                "git merge mybranch",
                "echo \"Humpty dumpty\" > poem.txt",
                "echo \"Sat on a wall\" >> poem.txt",
                "echo \"Humpty dumpty\" >> poem.txt",
                "echo \"Had a great fall\" >> poem.txt",
                "git merge mybranch",
            ),
        ),
        setupChecks = listOf(
            levelSetupCheck(
                name = "upstream poem starts on master",
                failureMessage = "conflict should start on master with upstream poem text and mybranch present.",
                predicate = { repo ->
                    repo.headBranch == "master" &&
                            repo.fileContent("poem.txt").contains("Categorized shoes by color") &&
                            "mybranch" in repo.branches
                },
            ),
        ),
        nativeSetup = {
            resetFiles()
            write("poem.txt", conflictLevelInitialPoem())
            addCommit("Initial commit", "poem.txt")
            checkoutNew("mybranch")
            write("poem.txt", conflictLevelBranchWrongPoem())
            addCommit("Added lines", "poem.txt")
            append("poem.txt", "\nThis is a cool poem everyone should learn.\n")
            addCommit("Added comment", "poem.txt")
            write("poem.txt", conflictLevelSolvedPoem())
            addCommit("Changed the poem", "poem.txt")
            checkout("master")
            write("poem.txt", conflictLevelSolvedPoem())
            addCommit("Added two lines", "poem.txt")
            write("poem.txt", conflictLevelMasterPoem())
            addCommit("Updated the poem", "poem.txt")
            true
        },
    )
}

/**
 * This is the common ancestor of both branches, and it has only two lines.
 */
private fun conflictLevelInitialPoem(): String = "Humpty dumpty\nHad a great fall\n"

/**
 * This is an intermediate mybranch version, and later mybranch commits overwrite it.
 */
private fun conflictLevelBranchWrongPoem(): String =
    "Humpty dumpty\nFell on a doll\nHumpty dumpty\nHad a great fall\n"

/**
 * This is the resolution text: its second line is what mergeSucceeded requires. It is also
 * mybranch's final poem and an intermediate commit on master.
 */
private fun conflictLevelSolvedPoem(): String =
    "Humpty dumpty\nSat on a wall\nHumpty dumpty\nHad a great fall\n"

/**
 * This is master's final poem and the only file in the simulated setup. The setup check looks for
 * its second line to confirm the level starts on master.
 */
private fun conflictLevelMasterPoem(): String =
    "Humpty dumpty\nCategorized shoes by color\nHumpty dumpty\nHad a great fall\n"

// Content of the file at the given path, or an empty string if it does not exist.
private fun RepoState.fileContent(path: String): String =
    files.firstOrNull { it.name == path }?.content.orEmpty()
