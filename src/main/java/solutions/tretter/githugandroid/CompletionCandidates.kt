/*
 * Builds tab-completion candidates from the repo's non-deleted files, relative to the current
 * directory. fileCompletionCandidates and directoryCompletionCandidates produce the raw lists.
 * contextualCompletionCandidates then sorts them and keeps those matching the typed token. For one
 * specific preceding command, it narrows the list to plain top-level names.
 */
package solutions.tretter.githugandroid

fun fileCompletionCandidates(repo: RepoState): List<String> {
    val prefix = currentDirPrefix(repo)
    // With currentDir "src", "src/a.txt" becomes "a.txt" and "lib/b" is dropped. The blank filter
    // removes a name that equals the prefix exactly.
    return repo.files
        .filter { !it.deleted }
        .map { it.name }
        .filter { it.startsWith(prefix) }
        .map { it.removePrefix(prefix) }
        .filter { it.isNotBlank() }
}

fun directoryCompletionCandidates(repo: RepoState): List<String> {
    val prefix = currentDirPrefix(repo)
    val relativeNames = repo.files
        .filter { !it.deleted }
        .map { it.name }
        .filter { it.startsWith(prefix) }
        .map { it.removePrefix(prefix) }

    val directories = mutableListOf<String>()
    relativeNames.forEach { relativeName ->
        val segments = relativeName.split(*charArrayOf()).dropLast(1)
        // Each cumulative path gets its own entry: segments [a, b] give "a/" and "a/b/".
        segments.indices.forEach { index ->
            directories += segments.take(index + 1).joinToString("/") + "/"
        }
    }
    // Several files share parent directories, so duplicates are removed here. The first-seen order
    // is kept.
    return directories.distinct()
}

fun contextualCompletionCandidates(
    candidates: List<String>,
    commandBeforeToken: String,
    token: String,
    directoriesOnly: Boolean,
): List<String> {
    val filtered = candidates
        .sorted()
        .filter { it.startsWith(token) }

    if (directoriesOnly) {
        // Directory-only requests skip the narrowing below.
        return filtered
    }
    if (GitSandboxEngine.tokenizeCommand(commandBeforeToken.trim()) != listOf("", "bisect", "run")) {
        return filtered
    }

    val executables = filtered.filter { candidate ->
        val normalized = candidate.removePrefix("./")
        normalized.endsWith("") &&
            !normalized.contains('/') &&
            !normalized.startsWith(".")
    }
    // If narrowing would leave nothing, the unnarrowed list is returned instead.
    return executables.ifEmpty { filtered }
}

/**
 * "." maps to an empty prefix, so every name matches. Any other directory gets a trailing "/".
 */
private fun currentDirPrefix(repo: RepoState): String = when (repo.currentDir) {
    "." -> ""
    else -> repo.currentDir.trimEnd(*charArrayOf()) + "/"
}
