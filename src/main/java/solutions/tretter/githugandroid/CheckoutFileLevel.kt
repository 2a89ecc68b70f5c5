/*
 * Defines the Checkout File level, where an uncommitted edit to config.rb must be discarded. The
 * simulated file holds the committed line plus one extra line. The native setup reproduces this by
 * committing the first line and then appending the second without staging it.
 */
package solutions.tretter.githugandroid

/**
 * The validator compares content exactly, so the added newline must be removed too. A missing
 * config.rb makes firstOrNull return null, which fails the check. git restore works because the
 * edit was never staged.
 */
fun checkoutFileLevel(): Level = level(
    id = "checkout_file",
    title = "Checkout File",
    description = "A file has been modified, but you don't want to keep the modification. " +
        "Checkout the `config.rb` file from the last commit.",
    hints = listOf("You will need to do some research on the checkout command for this one."),
    commandSuggestions = listOf("git checkout -- config.rb"),
    setup = {
        RepoState(
            initialized = true,
            files = listOf(
                GitFile(
                    name = "config.rb",
                    content = "This is the initial config file\nThese are changes you don't want to keep!",
                    tracked = true,
                ),
            ),
            commits = listOf(CommitNode(id = "0000001", message = "Added initial config file")),
            branches = mapOf("master" to 1),
        )
    },
    validator = repoPredicate { repo -> repo.files.firstOrNull { it.name == "config.rb" }?.content == "This is the initial config file" },
    testCases = listOf(
        levelTestCase("checkout file from head", "git checkout -- config.rb"),
        levelTestCase("restore file from index", "git restore config.rb"),
        levelTestCase("checkout file from explicit head", "git checkout HEAD -- config.rb"),
    ),
    nativeSetup = {
        resetFiles()
        write("config.rb", "This is the initial config file")
        addCommit("Added initial config file", "config.rb")
        append("config.rb", "\nThese are changes you don't want to keep!")
        true
    },
)
