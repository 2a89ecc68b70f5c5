/*
 * Defines the stage-lines level, where one tracked file holds two unstaged feature lines and only
 * the first may be staged. The setup block models the file with both lines in its working content.
 * nativeSetup commits just the class line, then rewrites the file with both additions. The
 * positive case drives git add -p with an editor that deletes the second-feature line from the
 * hunk, and adding the whole file is listed as failing.
 */
package solutions.tretter.githugandroid

fun stageLinesLevel() = level(
    id = "stage_lines",
    title = "Stage Lines",
    description = "You've made changes within a single file that belong to two different features, but neither of the changes are yet staged. Stage only the changes belonging to the first feature.",
    hints = listOf(
        "Read about the flags which can be passed to the `add` command."
    ),
    commandSuggestions = listOf(
        "git add -p feature.rb",
    ),
    setup = {
        RepoState(
            initialized = true,
            files = listOf(
                GitFile(
                    name = "feature.rb",
                    content = "this is the class of my feature\nThis change belongs to the first feature\nThis change belongs to the second feature",
                    tracked = true,
                ),
            ),
            branches = mapOf("master" to 1),
        )
    },
    validator = repoPredicate {
        // A missing or deleted feature.rb fails the level at once.
        repo ->
        val file = repo.files.firstOrNull { it.name == "feature.rb" && !it.deleted }
            ?: return@repoPredicate false
        val staged = file.stagedContent

        // Both lines must stay in the working content, so deleting the second line from the file
        // and then staging everything does not count. A whole-file add stages both lines and fails
        // the second check.
        staged != null &&
            staged.contains("This change belongs to the first feature") &&
            !staged.contains("This change belongs to the second feature") &&
            file.content.contains("This change belongs to the first feature") &&
            file.content.contains("This change belongs to the second feature")
    },
    testCases = listOf(
        levelTestCase(
            "patch add with git editor",
            "GIT_EDITOR=\"sed -i '/second feature/d'\" git add -p feature.rb",
            "e",
        )
    ),
    negativeTestCases = listOf(
        levelTestCase(
            "full file add stages both feature lines",
            "git add feature.rb",
        ),
        levelTestCase(
            "full file stage alias stages both feature lines",
            "git stage feature.rb",
        )
    ),
    nativeSetup = {
        resetFiles()
        write("feature.rb", "this is the class of my feature\n")
        addCommit("Initial feature", "feature.rb")
        write("feature.rb", "this is the class of my feature\nThis change belongs to the first feature\nThis change belongs to the second feature")
        true
    },
)
