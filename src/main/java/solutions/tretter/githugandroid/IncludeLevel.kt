/*
 * Defines the level where the learner must make git ignore every `.a` file except `lib.a`. Setup
 * returns an initialized repository with a tracked `.gitignore`, untracked `lib.a` and `main.a`,
 * and a `master` branch entry. The validator reads the content of the `.gitignore` entry, trims
 * each line into a set, and passes when both patterns are present.
 */
package solutions.tretter.githugandroid

/**
 * If `.gitignore` is missing or its content is null, the chain yields null and `== true` turns
 * that into false. Content "  *.a \n!lib.a" passes because the trim removes the stray spaces.
 */
internal fun includeLevel(): Level =
    level(
        id = "include",
        title = "Include",
        description = "Notice a few files with the '.a' extension. We want git to ignore all the files except the 'lib.a' file.",
        hints = listOf(
            "Using `git help ignore`, read about the optional prefix to negate a pattern.",
        ),
        commandSuggestions = listOf("echo \"*.a\" >> .gitignore", "echo \"!lib.a\" >> .gitignore"),
        setup = {
            RepoState(
                initialized = true,
                files = listOf(
                    GitFile(".gitignore", tracked = true),
                    GitFile("lib.a"),
                    GitFile("main.a"),
                ),
                branches = mapOf("master" to 0),
            )
        },
        validator = repoPredicate { repo ->
            // Only the first .gitignore is inspected; both patterns must appear as their own lines.
            repo.files.firstOrNull { file -> file.name == ".gitignore" }
                ?.content
                ?.lineSequence()
                ?.map { it.trim() }
                ?.toSet()
                ?.run { contains("*.a") && contains("!lib.a") } == true
        },
        testCases = listOf(
            levelTestCase(
                "append both patterns",
                "echo \"*.a\" >> .gitignore",
                "echo \"!lib.a\" >> .gitignore",
            ),
            levelTestCase(
                "overwrite both patterns",
                "echo \"*.a\" > .gitignore",
                "echo \"!lib.a\" >> .gitignore",
            ),
        ),
    )
