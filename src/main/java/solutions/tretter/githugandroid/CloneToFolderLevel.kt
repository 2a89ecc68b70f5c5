/*
 * Defines the clone-to-folder level. Like the clone level, it starts from an empty RepoState and
 * is validated by commandAnswer. The expected command differs only by the trailing folder argument
 * my_cloned_repo.
 */
package solutions.tretter.githugandroid

fun cloneToFolderLevel(): Level {
    return level(
        id = "clone_to_folder",
        title = "Clone To Folder",
        description = "Clone the repository at https://github.com/sample-owner/cloneme into the folder `my_cloned_repo`.",
        hints = listOf("This is like the last level, `git clone` has an optional argument."),
        commandSuggestions = listOf("git clone https://github.com/sample-owner/cloneme my_cloned_repo"),
        setup = { RepoState() },
        validator = commandAnswer("git clone https://github.com/sample-owner/cloneme my_cloned_repo"),
        testCases = listOf(
            levelTestCase(
                "clone into folder",
                "git clone https://github.com/sample-owner/cloneme my_cloned_repo"
            )
        )
    )
}
