/*
 * Defines the level asking how many files are staged, with a modelled repository state for setup
 * and a real repository built by nativeSetup.
 */
package solutions.tretter.githugandroid

/**
 * In nativeSetup, rubyfile4 and rubyfile5 are committed empty, then rubyfile4 is changed and
 * staged, rubyfile5 changed but not staged, rubyfile1 added new, and rubyfile6 and rubyfile7 left
 * untracked, so two files are staged, matching the answer "2".
 */
fun numberOfFilesCommittedLevel(): Level = level(
    id = "number_of_files_committed",
    title = "Number Of Files Committed",
    description = "There are some files in this repository; how many of them are staged for a commit?",
    hints = listOf("You are looking for a command to identify the status of the repository (resembles a Linux command)."),
    commandSuggestions = listOf("git status"),
    setup = {
        RepoState(initialized = true, files = listOf(
            GitFile("rubyfile1.rb", staged = true),
            GitFile("rubyfile4.rb", "#Changes", staged = true, tracked = true),
            GitFile("rubyfile5.rb", "#Changes", tracked = true),
            GitFile("rubyfile6.rb"), GitFile("rubyfile7.rb")),
            branches = mapOf("master" to 1))
    },
    validator = commandAnswer("2"),
    testCases = listOf(levelTestCase("answer staged count", "2")),
    nativeSetup = {
        resetFiles()
        write("rubyfile4.rb")
        write("rubyfile5.rb")
        addCommit("Commit", "rubyfile4.rb", "rubyfile5.rb")
        write("rubyfile4.rb", "#Changes")
        add("rubyfile4.rb")
        write("rubyfile5.rb", "#Changes")
        write("rubyfile1.rb")
        add("rubyfile1.rb")
        write("rubyfile6.rb")
        write("rubyfile7.rb")
        true
    },
)
