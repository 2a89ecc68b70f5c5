/*
 * Defines the status level, where the player must name the single untracked file among six. Five
 * files are staged and database.yml is not. The validator compares the typed answer with that
 * name, and a setup check requires database.yml to be the only file that is neither staged,
 * tracked nor deleted.
 */
package solutions.tretter.githugandroid

fun statusLevel() = level(
    id = "status",
    title = "Status",
    description = "Among the files in this repository, which of them is untracked?",
    hints = listOf(
        "You are looking for a command to identify the status of the repository."
    ),
    commandSuggestions = listOf(
        "git status",
    ),
    setup = {
        RepoState(
            initialized = true,
            files = listOf(
                GitFile("config.rb", staged = true),
                GitFile("README", staged = true),
                GitFile("setup.rb", staged = true),
                GitFile("deploy.rb", staged = true),
                GitFile("Guardfile", staged = true),
                GitFile("database.yml"),
            ),
            branches = mapOf("master" to 0),
        )
    },
    validator = commandAnswer("database.yml"),
    testCases = listOf(
        levelTestCase("answer untracked file", "database.yml"),
    ),
    setupChecks = listOf(
        levelSetupCheck(
            name = "database.yml is the only untracked file",
            failureMessage = "status should start with database.yml as the only untracked file.",
        ) { repo ->
            repo.files
                .filter { !it.staged && !it.tracked && !it.deleted }
                .map { it.name } == listOf("database.yml")
        }
    ),
    nativeSetup = {
        resetFiles()
        listOf("config.rb", "README", "setup.rb", "deploy.rb", "Guardfile")
            .forEach { file ->
                write(file)
                // Each file is written before it is added, since git add needs it on disk.
                // database.yml is written afterwards and never added, so it stays untracked, and
                // no commit is made.
                git("add", file)
            }
        write("database.yml")
        true
    },
)
