/*
 * Defines the first level as plain data for the level builder. It starts from an initialized repo
 * holding a single README with master mapped to 0. It is solved once README is staged, and its
 * test cases cover several command forms that should do that staging.
 */
package solutions.tretter.githugandroid

/**
 * The validator reads only the repo state and never the typed command. So `git add README`, `git
 * add .`, `git stage README` and `git add -- README` all pass, as long as README ends up staged.
 */
fun addLevel(): Level =
    level(
        id = "add",
        title = "Add",
        description = "There is a file in your folder called `README`; add it to your staging area.\nNote: Each level starts with a new repo. Don't look for files of the previous one.",
        hints = listOf("You can type `git` in your shell to get a list of available git commands."),
        commandSuggestions = listOf("git add README", "git status"),
        setup = {
            RepoState(
                initialized = true,
                files = listOf(GitFile("README")),
                branches = mapOf("master" to 0),
            )
        },
        validator = repoPredicate { repo ->
            repo.files.any { it.name == "README" && it.staged }
        },
        testCases = listOf(
            levelTestCase("add exact file", "git add README"),
            levelTestCase("add all", "git add ."),
            levelTestCase("stage exact file", "git stage README"),
            levelTestCase("add with path separator", "git add -- README"),
        ),
    )
