/*
 * Splits a command line into shell-like tokens and expands unquoted glob patterns against the
 * simulated repository's files. tokenizeShellCommand makes one pass over the string, tracking
 * quote and escape state, and records on each ShellToken whether it was quoted.
 * expandPathspecTokens uses that flag to leave quoted arguments literal. The String-based wrappers
 * lose the flag, so expandPathspecs treats every argument as unquoted.
 */
package solutions.tretter.githugandroid

import solutions.tretter.githugandroid.GitSandboxEngine.ShellToken

object SandboxShell {
    fun tokenizeCommand(command: String): List<String> {
        return tokenizeShellCommand(command).map { it.value }
    }

    fun tokenizeShellCommand(command: String): List<ShellToken> {
        val tokens = mutableListOf<ShellToken>()
        val current = StringBuilder()
        var quote: Char? = null
        var quotedToken = false
        var escaping = false
        var index = 0

        fun emitCurrent(force: Boolean = false) {
            // A quoted empty argument such as "" is kept only when forced, as it is at whitespace
            // and at the end of the command.
            if (current.isNotEmpty() || (force && quotedToken)) {
                tokens += ShellToken(current.toString(), quoted = quotedToken)
                current.clear()
                quotedToken = false
            }
        }

        while (index < command.length) {
            val ch = command[index]
            when {
                escaping -> {
                    current.append(ch)
                    escaping = false
                }
                // Outside single quotes, a backslash escapes the next character, even inside
                // double quotes. Within single quotes, the backslash falls through to the quoted
                // branch and is kept literally.
                ch == '\\' && quote != '\'' -> escaping = true
                // Inside quotes, only the matching quote ends quoting, so whitespace and '>'
                // become part of the token. The token carries on after the closing quote, e.g. a"b
                // c"d yields the single token ab cd.
                quote != null -> {
                    when (ch) {
                        quote -> quote = null
                        else -> current.append(ch)
                    }
                }
                ch == '"' || ch == '\'' -> {
                    quote = ch
                    quotedToken = true
                }
                // Forcing the emit lets a lone "" survive as an empty argument. Repeated spaces
                // add nothing, because current is empty and the quoted flag is false.
                ch.isWhitespace() -> emitCurrent(force = true)
                ch == '>' -> {
                    emitCurrent()
                    // ">>" consumes the next character; a '>' directly after another '>' adds no token
                    if (command.getOrNull(index + 1) == '>') {
                        tokens += ShellToken(">>")
                        index++
                    } else if (command.getOrNull(index - 1) != '>') {
                        tokens += ShellToken(">")
                    }
                }
                else -> current.append(ch)
            }
            index++
        }

        // A trailing backslash with nothing to escape is kept as a literal character.
        if (escaping) {
            current.append('\\')
        }
        emitCurrent(force = true)
        return tokens
    }

    fun expandPathspecs(repo: RepoState, arguments: List<String>): List<String> {
        return expandPathspecTokens(repo, arguments.map { ShellToken(it) })
    }

    fun expandPathspecTokens(repo: RepoState, arguments: List<ShellToken>): List<String> {
        return arguments.flatMap { token ->
            if (token.quoted || !hasGlob(token.value)) {
                listOf(token.value)
            } else {
                // Each glob is matched against the names of files not marked deleted, and the
                // results are sorted. With no match, the pattern itself is passed on unchanged.
                // For example, *.rb over deleteme.rb and .gitignore gives [deleteme.rb].
                val pattern = globToRegex(token.value)
                repo.files
                    .filterNot(GitFile::deleted)
                    .map(GitFile::name)
                    .filter { pattern.matches(it) }
                    .sorted()
                    .ifEmpty { listOf(token.value) }
            }
        }
    }

    private fun hasGlob(value: String): Boolean {
        return value.any { it == '*' || it == '?' }
    }

    /**
     * Produces an anchored regex in which * and ? never cross a '/', and characters special to
     * regex are backslash-escaped. For example, a?.txt becomes ^a[^/]\.txt$.
     */
    private fun globToRegex(value: String): Regex {
        val pattern = buildString {
            append('^')
            value.forEach { ch ->
                when (ch) {
                    '*' -> append("[^/]*")
                    '?' -> append("[^/]")
                    '.', '(', ')', '+', '|', '^', '$', '@', '%', '{', '}', '[', ']', '\\' -> {
                        append('\\')
                        append(ch)
                    }
                    else -> append(ch)
                }
            }
            append('$')
        }
        return Regex(pattern)
    }

}
