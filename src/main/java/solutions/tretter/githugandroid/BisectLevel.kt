/*
 * Defines the bisect level in two forms. The first is an in-memory RepoState with seven commits
 * listed newest first and a `known-good` tag. The second is a native setup that builds the
 * matching history on disk together with a shell test script. The break comes when balance.txt
 * stops reading `BALANCE=100`, so the script passes up to `Add audit note` and fails from `Break
 * closing balance calculation` onward. The player solves the level by typing an abbreviated hash
 * of that last good commit, not by running any git command.
 */
package solutions.tretter.githugandroid

/**
 * The in-memory setup maps master to 7, the same value as the newest commit's id. The validator
 * finds the last good commit by its message. It then accepts trimmed input of at least four
 * characters that does not start with `git `, provided the input and that commit's id are
 * case-insensitive prefixes of each other in either direction. Because of this, bisect commands
 * alone never solve the level, which the negative case checks. The two positive cases answer with
 * seven and four characters, the second sitting exactly at the minimum. The native setup commits
 * each change before the next one and tags the first commit `known-good`.
 */
fun bisectLevel(): Level =
    level(
        id = "bisect",
        title = "Bisect",
        description = "A balance check started failing somewhere in the history. The current HEAD is bad: `./test-balance.sh` prints `balance broken`. " +
            "Use `git bisect` to locate the break, then enter the abbreviated hash of the last good commit.",
        hints = listOf(
            "Mark the current HEAD as bad, because the test fails there.",
            "`known-good` marks a commit where the balance check passes.",
            "`git bisect run ./test-balance.sh` identifies the first bad commit; the last good commit is its parent in this linear history.",
        ),
        commandSuggestions = listOf(
            "./test-balance.sh",
            "git bisect start",
            "git bisect bad HEAD",
            "git bisect good known-good",
            "git bisect run ./test-balance.sh",
        ),
        setup = {
            RepoState(
                initialized = true,
                branches = mapOf("master" to 7),
                commits = listOf(
                    CommitNode("7", "Polish report labels"),
                    CommitNode("6", "Add forecast note"),
                    CommitNode("5", "Update help text"),
                    CommitNode("4", "Break closing balance calculation"),
                    CommitNode("3", "Add audit note"),
                    CommitNode("2", "Add January note"),
                    CommitNode("1", "Add balance check"),
                ),
                tags = listOf("known-good"),
            )
        },
        // Accepts an abbreviated hash of the last good commit, matching as a prefix in either direction.
        validator = { repo, command ->
            val lastGoodCommit = repo.commits.firstOrNull { it.message == "Add audit note" }
            val input = command.trim()
            lastGoodCommit != null &&
                input.length >= 4 &&
                !input.startsWith("git ") &&
                (input.startsWith(lastGoodCommit.id, ignoreCase = true) ||
                    lastGoodCommit.id.startsWith(input, ignoreCase = true))
        },
        testCases = listOf(
            levelTestCase(
                name = "answer last good commit",
                "git bisect start",
                "git bisect bad HEAD",
                "git bisect good known-good",
                "git bisect run ./test-balance.sh",
                "c8c7c00",
            ),
            levelTestCase(
                name = "answer last good commit after shell run",
                "git bisect start",
                "git bisect bad HEAD",
                "git bisect good known-good",
                "git bisect run sh test-balance.sh",
                "c8c7",
            ),
        ),
        negativeTestCases = listOf(
            levelTestCase(
                "bisect run alone does not solve",
                "git bisect start",
                "git bisect bad HEAD",
                "git bisect good known-good",
                "git bisect run ./test-balance.sh",
            ),
        ),
        nativeSetup = {
            resetFiles()
            write("balance.txt", "BALANCE=100\n")
            write("test-balance.sh", BalanceCheckScript)
            addCommit("Add balance check", "balance.txt", "test-balance.sh")
            tag("known-good")
            write("notes.txt", "January review complete\n")
            addCommit("Add January note", "notes.txt")
            append("notes.txt", "Audit trail reviewed\n")
            addCommit("Add audit note", "notes.txt")
            write("balance.txt", "BALANCE=101\n")
            addCommit("Break closing balance calculation", "balance.txt")
            write("README", "Run ./test-balance.sh to check the report.\n")
            addCommit("Update help text", "README")
            append("notes.txt", "Forecast still depends on the balance check\n")
            addCommit("Add forecast note", "notes.txt")
            append("README", "Use git bisect to find the last good commit before the report broke.\n")
            addCommit("Polish report labels", "README")
            true
        },
    )

/**
 * Reads balance.txt line by line with `IFS= read -r`, so whitespace and backslashes are kept. On
 * an exact `BALANCE=100` line it prints `balance ok` and exits 0; otherwise it exits 1. `git
 * bisect run` treats those exit codes as good and bad. The `\$line` escape keeps Kotlin from
 * interpolating the shell variable.
 */
private const val BalanceCheckScript =
    "#!/bin/sh\n" +
        "while IFS= read -r line\n" +
        "do\n" +
        "  if test \"\$line\" = \"BALANCE=100\"\n" +
        "  then\n" +
        "    echo \"balance ok\"\n" +
        "    exit 0\n" +
        "  fi\n" +
        "done < balance.txt\n" +
        "echo \"balance broken\"\n" +
        "exit 1\n"
