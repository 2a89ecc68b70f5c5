package solutions.tretter.githugandroid

/**
 * All .html files have to end up under src/ with none left outside it.
 */
fun restructureLevel(): Level = level(
    id = "restructure",
    title = "Restructure",
    description =
        "You added some files to your repository, but now realize that your project needs to be restructured. " +
            "Make a new folder named `src` and use Git move all of the .html files into this folder.",
    hints = listOf("You'll have to use mkdir, and `git mv`."),
    commandSuggestions = listOf("mkdir src", "git mv *.html src"),
    setup = {
        RepoState(
            true,
            files = listOf(
                GitFile(name = "about.html", tracked = true),
                GitFile(name = "contact.html", tracked = true),
                GitFile(name = "index.html", tracked = true),
            ),
            commits = listOf(CommitNode(id = "0000001", message = "adding web content.")),
            branches = mapOf("master" to 1),
        )
    },
    validator = repoPredicate { repo ->
        listOf("src/about.html", "src/contact.html", "src/index.html").all { path ->
            repo.files.any { it.name == path }
        } &&
            repo.files.none { it.name.endsWith(".html") && !it.name.startsWith("src/") && !it.deleted }
    },
    testCases = listOf(
        levelTestCase(
            "move one by one",
            "mkdir src",
            "git mv about.html src/about.html",
            "git mv contact.html src/contact.html",
            "git mv index.html src/index.html",
        ),
        levelTestCase("move with wildcard", "mkdir src", "git mv *.html src"),
        levelTestCase("move with wildcard into slash directory", "mkdir src", "git mv *.html src/"),
    ),
)
