/*
 * Builds the level where the committed deleteme.rb is missing from the working tree and the player
 * must stage its removal.
 */
package solutions.tretter.githugandroid

fun rmLevel(): Level {
    // The validator accepts either no entry for deleteme.rb at all or an entry marked both deleted
    // and staged. The check therefore passes whether the engine drops the file after git rm or git
    // add -u, or keeps it as a staged deletion.
    return level(
        id = "rm",
        title = "Rm",
        description = "A file has been removed from the working tree, but not from the repository. Identify this file and remove it.",
        hints = emptyList(),
        commandSuggestions = listOf(
            "git status",
            "git rm deleteme.rb",
        ),
        setup = {
            RepoState(
                true,
                files = listOf(
                    GitFile("deleteme.rb", tracked = true, deleted = true),
                ),
                commits = listOf(CommitNode("0000001", "Added a temp file")),
                branches = mapOf("master" to 1),
            )
        },
        validator = repoPredicate { repo ->
            repo.files.none { it.name == "deleteme.rb" } || repo.files.any { it.name == "deleteme.rb" && it.deleted && it.staged }
        },
        testCases = listOf(
            levelTestCase("git rm deleted path", "git rm deleteme.rb"),
            levelTestCase("stage deleted path", "git add -u deleteme.rb"),
        ),
    )
}
