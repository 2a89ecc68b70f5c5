/*
 * Defines the level where the player reports the URL of the remote named remote_location. Setup
 * seeds two remotes, so giving my_remote_repo's URL instead yields a different string.
 */
package solutions.tretter.githugandroid

/**
 * The expected answer in the validator and the test case input both equal the remote_location URL
 * from setup, so any change to that URL must be made in all three places.
 */
internal fun remoteUrlLevel(): Level = level(
    id = "remote_url",
    title = "Remote Url",
    description = "The remote repositories have a url associated to them. Please enter the url of remote_location.",
    hints = listOf("You can run `git remote --help` for the man pages."),
    commandSuggestions = listOf("git remote -v"),
    setup = {
        RepoState(
            initialized = true,
            remotes = mapOf(
                "my_remote_repo" to "https://github.com/example-user/githug",
                "remote_location" to "https://github.com/githug/not_a_repo",
            ),
            branches = mapOf("master" to 0),
        )
    },
    validator = commandAnswer("https://github.com/githug/not_a_repo"),
    testCases = listOf(
        levelTestCase(
            "answer remote url",
            "https://github.com/githug/not_a_repo",
        ),
    ),
)
