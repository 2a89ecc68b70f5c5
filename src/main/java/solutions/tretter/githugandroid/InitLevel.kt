/*
 * Defines the opening level, which starts the learner inside `git_hug` with an uninitialized
 * repository. The validator passes only once `initialized` becomes true. The setup check confirms
 * the starting state before play.
 */
package solutions.tretter.githugandroid

/**
 * Both `git init` and `git init .` must set `initialized`. Setup must keep `currentDir` exactly
 * "git_hug" with no repository, or the setup check fails.
 */
internal fun initLevel(): Level =
    level(
        id = "init",
        title = "Init",
        description = "A new directory, `git_hug`, has been created; initialize an empty repository in it.",
        hints = listOf(
            "You can type `git --help` or `git` in your shell to get a list of available git commands.",
        ),
        commandSuggestions = listOf("git init", "git status"),
        setup = {
            RepoState(
                currentDir = "git_hug",
            )
        },
        validator = repoPredicate { repo ->
            repo.initialized
        },
        testCases = listOf(
            levelTestCase(
                "plain init",
                "git init",
            ),
            levelTestCase(
                "init current directory explicitly",
                "git init .",
            ),
        ),
        setupChecks = listOf(
            levelSetupCheck(
                "starts in git_hug",
                "Expected the learner to start in the created git_hug directory.",
            ) { repo ->
                repo.currentDir == "git_hug" && !repo.initialized
            },
        ),
    )
