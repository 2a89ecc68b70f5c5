/*
 * Defines the repack level, which is judged by a recorded maintenance action rather than by any
 * change to files or commits.
 */
package solutions.tretter.githugandroid

/**
 * The validator only checks that maintenanceActions contains "repack". The -d and the -a -d test
 * cases therefore pass alike, whatever the files and commits from setup look like afterwards.
 */
internal fun repackLevel(): Level = level(
    id = "repack",
    title = "Repack",
    description = "Optimise how your repository is packaged ensuring that redundant packs are removed.",
    hints = listOf(
        "You want to research the `git repack` command.",
    ),
    commandSuggestions = listOf("git repack -d"),
    setup = {
        RepoState(
            initialized = true,
            files = listOf(GitFile("foo", tracked = true)),
            commits = listOf(CommitNode("1", "Added foo")),
            branches = mapOf("master" to 1),
        )
    },
    validator = repoPredicate { repo ->
        repo.maintenanceActions.contains("repack")
    },
    testCases = listOf(
        levelTestCase(
            "repack delete redundant packs",
            "git repack -d",
        ),
        levelTestCase(
            "repack all",
            "git repack -a -d",
        ),
    ),
)
