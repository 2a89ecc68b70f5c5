/*
 * Supplies help text for a git topic. bundledGitManPage looks for a text file under manpages/,
 * first in the app's assets when a context is given, then under src/main/assets relative to the
 * working directory. placeholderGitManPage uses that text when found and otherwise returns
 * built-in text for a few topics or a generic notice.
 */
package solutions.tretter.githugandroid

import android.content.Context
import java.io.File

fun bundledGitManPage(context: Context?, topic: String): String? {
    // For topic "ignore" the candidates are manpages/git-ignore.txt, manpages/gitignore.txt and
    // manpages/ignore.txt, tried in that order; a leading dash is removed only in the second form.
    val candidates = listOf(
        "manpages/git-$topic.txt",
        "manpages/git${topic.removePrefix("-")}.txt",
        "manpages/$topic.txt",
    ).distinct()

    context?.let { appContext ->
        // The first asset that can be read decides the result; unreadable candidates are skipped.
        candidates.forEach { candidate ->
            try {
                // A readable but blank asset returns null here without trying later candidates or
                // the file fallback; an asset that fails to open moves on to the next candidate.
                return appContext.assets.open(candidate).bufferedReader().use { it.readText() }
                    .takeIf { it.isNotBlank() }
            } catch (e: Exception) {
            }
        }
    }

    // Reached when context is null or no asset opened; the relative path resolves against the
    // process's current directory, so it finds files only when run from the module directory.
    val assetsRoot = File("src/main/assets")
    // This picks the first candidate file that exists, and a blank one gives null.
    return candidates
        .map { candidate -> File(assetsRoot, candidate) }
        .firstOrNull { it.exists() }
        ?.readText()
        ?.takeIf { it.isNotBlank() }
}

/**
 * Bundled text wins; otherwise the topics add, branch, checkout, commit, ignore and tag get fixed
 * summaries, and any other topic gets a notice that names it.
 */
fun placeholderGitManPage(context: Context?, topic: String): String =
    bundledGitManPage(context, topic) ?: when (topic) {
        "add" -> """
            NAME
                git-add - Add file contents to the index

            SYNOPSIS
                git add <path>
                git add .
                git add -p <path>
        """.trimIndent()

        "branch" -> """
            NAME
                git-branch - List, create, or delete branches

            SYNOPSIS
                git branch <branchname>
                git branch -d <branchname>

            EXAMPLES
                git branch test_code
                git branch -d delete_me
        """.trimIndent()

        "checkout" -> """
            NAME
                git-checkout - Switch branches or restore files

            SYNOPSIS
                git checkout <branch>
                git checkout -b <branch>
                git checkout -- < file>

            EXAMPLES
                git checkout -b my_branch
                git checkout -- config.rb
        """.trimIndent()

        "commit" -> """
            NAME
                git-commit - Record changes to the repository

            SYNOPSIS
                git commit -m <message>
                git commit --amend
        """.trimIndent()

        "ignore" -> """
            NAME
                gitignore - Specifies intentionally untracked files to ignore

            SYNOPSIS
                $'GIT_DIR/info/exclude', .gitignore

            DESCRIPTION
                A gitignore file specifies intentionally untracked files
                that Git should ignore. Each line contains a pattern.

                Blank lines are ignored. Lines beginning with # are comments.
                An optional ! prefix negates a pattern and re-includes a path.
                A pattern ending with / matches directories.

            EXAMPLES
                *.swp
                *.a
                !lib.a
        """.trimIndent()

        "tag" -> """
            NAME
                git-tag - Create, list, delete or verify a tag object

            SYNOPSIS
                git tag <tagname>
                git tag -d <tagname>
                git tag

            DESCRIPTION
                Tags name specific points in history. In GitHug Android,
                tag levels usually expect you to create or reference a tag
                by name.

            EXAMPLES
                git tag new_tag
                git tag v1.2
        """.trimIndent()

        else -> """
            NAME
                git-$topic

            DESCRIPTION
                No bundled manpage is available for git $topic.
                Try the command suggestions or use git help for another command.
        """.trimIndent()
    }
