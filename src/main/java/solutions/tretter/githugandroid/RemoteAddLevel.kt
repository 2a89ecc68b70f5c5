/*
 * Defines the remote-add level, which is solved once the repository state maps origin to the exact
 * githug URL.
 */
package solutions.tretter.githugandroid

internal fun remoteAddLevel(): Level =
    level(
        id = "remote_add",
        title = "Remote Add",
        description = "Add a remote repository called `origin` with the url https://github.com/githug/githug",
        hints = listOf(
            "You can run `git remote --help` for the man pages.",
        ),
        commandSuggestions = listOf(
            "git remote add origin https://github.com/githug/githug",
        ),
        setup = {
            RepoState(
                true,
                branches = mapOf("master" to 0),
            )
        },
        validator = repoPredicate {
            // This is an exact string match: a missing origin gives null and fails, and so does
            // any other URL, even one with a trailing slash. The -t master test case expects the
            // tracked-branch option to leave the URL unchanged.
            it.remotes["origin"] == "https://github.com/githug/githug"
        },
        testCases = listOf(
            levelTestCase(
                "add origin remote",
                "git remote add origin https://github.com/githug/githug",
            ),
            levelTestCase(
                "add origin remote with tracked branch option",
                "git remote add -t master origin https://github.com/githug/githug",
            ),
        ),
    )
