/*
 * Defines the remote level, which is passed by answering with the remote's name rather than by
 * changing the repository. Its setup holds one remote, my_remote_repo, and a master branch with
 * zero commits.
 */
package solutions.tretter.githugandroid

internal fun remoteLevel(): Level =
    level(
        id = "remote",
        title = "Remote",
        description = "This project has a remote repository. Identify it.",
        hints = listOf(
            "You are looking for a remote. You can run `git` for a list of commands.",
        ),
        commandSuggestions = listOf("git remote"),
        setup = {
            RepoState(
                true,
                remotes = mapOf("my_remote_repo" to "https://code.example/sample-user/githug"),
                branches = mapOf("master" to 0),
            )
        },
        validator = commandAnswer("my_remote_repo"),
        testCases = listOf(
            levelTestCase("answer remote name", "my_remote_repo"),
        ),
    )
