package solutions.tretter.githugandroid

fun commitLevel() = level(
    id = "commit",
    title = "Commit",
    prompt = "The `README` file has been added to your staging area, now commit it.",
    hints = listOf("You must include a message when you commit."),
    commandExamples = listOf("git commit -m \"Initial commit\"", ""),
    initialState = {
        RepoState(
            initialized = true,
            files = listOf(GitFile("README", staged = true)),
            branches = mapOf("master" to 0),
        )
    },
    targetPredicate = repoPredicate { repo ->
        repo.commits.isNotEmpty() && repo.files.any { it.name == "README" && it.tracked && !it.staged }
    },
    acceptedCases = listOf(
        levelTestCase("commit with message", "git commit -m \"Initial commit\""),
        levelTestCase("commit with alternate message", "git commit -m \"Add README\""),
        levelTestCase("commit through editor", "GIT_EDITOR=\"sed -i '1iInitial commit'\" git commit"),
    ),
)
