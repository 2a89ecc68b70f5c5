/*
 * Builds a level's starting repository by writing files into the sandbox directory and passing
 * every Git command to the injected runGit callback, which gets a working directory, an argument
 * list and extra environment variables. Exit codes are returned by the git overloads but ignored
 * by the helpers built on them. Commits made through commit take their author and committer dates
 * from a per-instance counter, so those dates depend only on how many such commits came before.
 * siblingRepo, writeIn and addCommitIn work on a second repository next to the sandbox.
 */
package solutions.tretter.githugandroid

import java.io.File

/** Builds a level's starting repository by running Git commands inside the sandbox. */
class NativeLevelSetup(
    internal val sandbox: File,
    private val runGit: (File, List<String>, Map<String, String>) -> Int,
) {
    /**
     * Counts commits made through commit only; addCommitIn passes no dates and does not advance
     * it.
     */
    private var commitSequence = 0

    /** Deletes every sandbox entry except the .git directory, then resets master. */
    fun resetFiles() {
        // listFiles gives null when the sandbox is missing or not a directory, so nothing is
        // deleted then; keeping .git preserves the existing history.
        sandbox.listFiles()
            ?.filterNot { it.name == ".git" }
            ?.forEach { it.deleteRecursively() }
        // -B creates master or resets it to the current commit, and switches to it.
        git("checkout", "-B", "master")
    }

    fun git(vararg arguments: String): Int = runGit(sandbox, arguments.toList(), emptyMap())

    fun git(directory: File, vararg arguments: String): Int =
        runGit(directory, arguments.toList(), emptyMap())

    /** Creates a repository on master, falling back to a plain init when `init -b` fails. */
    fun initRepo(directory: File) {
        directory.mkdirs()
        // A nonzero exit code means `init -b` failed, so the branch is named by a separate
        // checkout instead.
        if (git(directory, "init", "-b", "master") != 0) {
            git(directory, "init")
            git(directory, "checkout", "-B", "master")
        }
        // Lets a push into this repository's checked-out branch be accepted.
        git(directory, "config", "receive.denyCurrentBranch", "ignore")
    }

    fun write(path: String, content: String = "") {
        File(sandbox, path).apply {
            // Creates missing folders so nested paths such as "a/b.txt" can be written.
            parentFile?.mkdirs()
            writeText(content)
        }
    }

    fun append(path: String, content: String) {
        // Unlike write, this creates no parent folders, so the folder must already exist.
        File(sandbox, path).appendText(content)
    }

    fun add(vararg paths: String) {
        git("add", *paths)
    }

    /** Advances synthetic author and committer dates so each recorded commit remains distinct. */
    fun commit(message: String, author: String? = null) {
        val date = nextDeterministicCommitDate()
        val environment = mapOf(
            "GIT_AUTHOR_DATE" to date,
            "GIT_COMMITTER_DATE" to date,
        )
        if (author == null) {
            gitWithEnvironment(environment, "commit", "-m", message)
        } else {
            gitWithEnvironment(environment, "commit", "--author", author, "-m", message)
        }
    }

    fun addCommit(message: String, vararg paths: String, author: String? = null) {
        add(*paths)
        commit(message, author)
    }

    fun writeIn(directory: File, path: String, content: String = "") {
        File(directory, path).apply {
            parentFile?.mkdirs()
            writeText(content)
        }
    }

    fun addCommitIn(directory: File, message: String, vararg paths: String) {
        git(directory, "add", *paths)
        git(directory, "commit", "-m", message)
    }

    /**
     * For a sandbox "/x/level" and name "remote" this gives "/x/level-remote"; it is deleted first
     * so no earlier contents remain.
     */
    fun siblingRepo(name: String): File = File(
        sandbox.parentFile ?: sandbox,
        "${sandbox.name}-$name",
    ).also {
        it.deleteRecursively()
        initRepo(it)
    }

    fun checkoutNew(branch: String) {
        git("checkout", "-b", branch)
    }

    fun checkout(branch: String) {
        git("checkout", branch)
    }

    fun tag(name: String) {
        // -f moves the tag if it already exists instead of failing.
        git("tag", "-f", name)
    }

    private fun gitWithEnvironment(
        environment: Map<String, String>,
        vararg arguments: String,
    ): Int = runGit(sandbox, arguments.toList(), environment)

    private fun nextDeterministicCommitDate(): String {
        commitSequence += 1
        // The 75th commit gives minute 1 and second 15, so the date is "2000-01-01T00:01:15+0000".
        val minute = commitSequence / 60
        val second = commitSequence % 60
        return "2000-01-01T00:${minute.toString().padStart(2, '0')}:${second.toString().padStart(2, '0')}+0000"
    }
}
