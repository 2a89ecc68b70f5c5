/*
 * Defines a level that is solved once any commit carries an author time later than the moment of
 * checking. Setup starts an initialized repo with a staged README on master. The test cases show
 * two accepted ways to set that time: the --date option and the GIT_AUTHOR_DATE environment
 * variable. A plain commit is listed as a negative case, because it gets the current time.
 */
package solutions.tretter.githugandroid

fun commitInFutureLevel() = level(
    id = "commit_in_future",
    title = "Commit In Future",
    description = "Commit your changes with a date later than the current system date.",
    hints = listOf("Build a future timestamp, and commit your code using the --date parameter."),
    commandSuggestions = listOf(
        "git commit --date 2037-01-01T00:00:00+0000 -m \"Future commit\"",
    ),
    setup = {
        RepoState(
            initialized = true,
            files = listOf(GitFile("README", staged = true)),
            branches = mapOf("master" to 0),
        )
    },
    validator = repoPredicate { repo ->
        val nowSeconds = System.currentTimeMillis() / 1000
        // The clock is read each time the check runs, and the test is strict: a timestamp equal to
        // nowSeconds fails. A commit with a null timestamp yields null, and null == true is false,
        // so it never counts.
        repo.commits.any { commit -> commit.authorTimestampSeconds?.let { it > nowSeconds } == true }
    },
    testCases = listOf(
        levelTestCase(
            "commit with date option",
            "git commit --date 2037-01-01T00:00:00+0000 -m \"Future commit\"",
        ),
        levelTestCase(
            "commit with author date environment",
            "GIT_AUTHOR_DATE=2037-01-01T00:00:00+0000 git commit -m \"Future commit\"",
        ),
    ),
    negativeTestCases = listOf(
        levelTestCase("current date commit does not solve", "git commit -m \"Current date commit\""),
    ),
)
