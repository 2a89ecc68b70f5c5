/*
 * Defines the "ignore" puzzle, which starts from a tracked .gitignore and is solved once that file
 * lists the *.swp pattern.
 */
package solutions.tretter.githugandroid

/**
 * The validator passes when any line of .gitignore, trimmed of surrounding whitespace, is exactly
 * "*.swp". A line such as "*.swp # vim" fails, and a missing file or null content gives false
 * through the == true check. The test cases cover appending with double quotes and overwriting
 * with single quotes and no spaces.
 */
fun ignoreLevel(): Level =
    level(
        id = "ignore",
        title = "Ignore",
        description = "The text editor 'vim' creates files ending in `.swp` (swap files) for all files that are currently open. " +
            "We don't want them creeping into the repository. Make this repository ignore those swap files which are ending in `.swp`.",
        hints = listOf("You may have noticed there is a file named `.gitignore` in the repository."),
        commandSuggestions = listOf(
            "echo \"*.swp\" >> .gitignore",
            "git status",
        ),
        setup = {
            RepoState(
                initialized = true,
                files = listOf(GitFile(name = ".gitignore", tracked = true)),
                branches = mapOf("master" to 0),
            )
        },
        validator = repoPredicate(
            { repo ->
                repo.files.firstOrNull { it.name == ".gitignore" }?.content?.lineSequence()?.any { line -> line.trim() == "*.swp" } == true
            },
        ),
        testCases = listOf(
            levelTestCase("append quoted pattern", "echo \"*.swp\" >> .gitignore"),
            levelTestCase("compact redirect", "echo '*.swp'>.gitignore"),
        ),
    )
