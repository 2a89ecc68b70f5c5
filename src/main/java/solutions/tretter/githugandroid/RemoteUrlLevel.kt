package solutions.tretter.githugandroid

/**
 * The goal is the url of remote_location, not my_remote_repo, so a test that answers with the
 * first url printed by `git remote -v` does not pass.
 */
internal fun remoteUrlLevel(): Level = level(
    id = "remote_url",
    name = "Remote Url",
    description = "The remote repositories have a url associated to them. Please enter the url of remote_location.",
    hints = listOf("You can run `git remote --help` for the man pages."),
    solution = listOf("git remote -v"),
    levelSpec = {
        RepoState(
            initialized = true,
            remotes = mapOf(
                "my_remote_repo" to "https://github.com/example-user/githug",
                "remote_location" to "https://github.com/githug/not_a_repo",
            ),
            branches = mapOf("master" to 0),
        )
    },
    goal = commandAnswer("https://github.com/githug/not_a_repo"),
    tests = listOf(
        levelTestCase(
            "answer remote url",
            "https://github.com/githug/not_a_repo",
        ),
    ),
)
