/*
 * Defines the amend level. README is already committed, forgotten_file.rb is untracked, and there
 * is one commit. The validator requires exactly one commit, and forgotten_file.rb must be tracked
 * but not staged. The test cases add the file and then amend with --no-edit, with -m, or with
 * GIT_EDITOR=true running the editor step.
 */
package solutions.tretter.githugandroid

fun commitAmendLevel(): Level {
    // Worked case: committing the file as a new commit instead of amending raises commits.size to
    // 2. The predicate is then false whatever the file flags say.
    return level(
        id = "commit_amend",
        title = "Commit Amend",
        description = "The `README` file has been committed, but it looks like the file `forgotten_file.rb` was missing from the commit. Add the file and amend your previous commit to include it.",
        hints = listOf("Running `git commit --help` will display the man page and possible flags."),
        commandSuggestions = listOf("git add forgotten_file.rb", "git commit --amend --no-edit"),
        setup = {
            RepoState(
                initialized = true,
                files = listOf(
                    GitFile("README", tracked = true),
                    GitFile("forgotten_file.rb")
                ),
                commits = listOf(CommitNode("0000001", "Initial commit")),
                branches = mapOf("master" to 1)
            )
        },
        validator = repoPredicate { repo ->
            repo.commits.size == 1 &&
                repo.files.any { it.name == "forgotten_file.rb" && it.tracked && !it.staged }
        },
        testCases = listOf(
            levelTestCase("amend after add", "git add forgotten_file.rb", "git commit --amend --no-edit"),
            levelTestCase("amend with message option", "git add forgotten_file.rb", "git commit --amend -m \"Initial commit\""),
            levelTestCase("amend through editor", "git add forgotten_file.rb", "GIT_EDITOR=true git commit --amend")
        )
    )
}
