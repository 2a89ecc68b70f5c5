/*
 * Builds the level where deleteme.rb is staged in a repository with no commits, and the player
 * must unstage it while keeping it on disk.
 */
package solutions.tretter.githugandroid

fun rmCachedLevel(): Level {
    // The validator wants deleteme.rb still present but neither staged, tracked nor deleted. Both
    // git rm --cached and git reset on the path reach that state from this setup. The staged
    // .gitignore plays no part in the check.
    return level(
        id = "rm_cached",
        title = "Rm Cached",
        description = "A file has accidentally been added to your staging area. Identify and remove it from the staging area. *NOTE* Do not remove the file from the file system, only from git.",
        hints = listOf("You may need to use more than one command to complete this."),
        commandSuggestions = listOf(
            "git status",
            "git rm --cached deleteme.rb",
        ),
        setup = {
            RepoState(
                true,
                files = listOf(
                    GitFile("deleteme.rb", staged = true),
                    GitFile(".gitignore", staged = true),
                ),
                branches = mapOf("master" to 0),
            )
        },
        validator = repoPredicate { repo ->
            repo.files.any { it.name == "deleteme.rb" && !it.staged && !it.tracked && !it.deleted }
        },
        testCases = listOf(
            levelTestCase("rm cached", "git rm --cached deleteme.rb"),
            levelTestCase("reset staged path", "git reset deleteme.rb"),
        ),
    )
}
