/*
 * Defines a level that is solved when the repo config holds both a user name and a user email.
 */
package solutions.tretter.githugandroid

/**
 * The validator reads user.name and user.email from repo.config. A missing, empty or
 * whitespace-only value fails, and the order of setting them does not matter. The test cases
 * include both orders and the --local flag. Setup gives an initialized repo on master with no
 * files.
 */
fun configLevel() = level(
    id = "config",
    title = "Config",
    description = "Set up your git name and email; this is important so that your commits can be identified.",
    hints = listOf("Use `git config user.name ...` and `git config user.email ...`."),
    commandSuggestions = listOf("git config user.name GitHug", ""),
    setup = {
        RepoState(
            initialized = true,
            branches = mapOf("master" to 0),
        )
    },
    validator = repoPredicate { repo ->
        !repo.config["user.name"].isNullOrBlank() && !repo.config["user.email"].isNullOrBlank()
    },
    testCases = listOf(
        levelTestCase("name then email", "git config user.name GitHug", ""),
        levelTestCase("email then name", "", "git config user.name GitHug"),
        levelTestCase("explicit local config", "git config --local user.name GitHug", ""),
    ),
)
