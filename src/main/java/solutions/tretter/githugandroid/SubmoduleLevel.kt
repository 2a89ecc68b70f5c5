/*
 * Builds the submodule level, which starts from an initialized repo with only a master branch and
 * passes once a submodule named githug-include-me has a URL and a tracked .gitmodules file names
 * it. The two test cases run the same config and add commands, with path or url set first, showing
 * that order does not matter. nativeSetup first creates a sibling repo called submodule-source
 * with one committed README, so the relative URL ../submodule-source resolves from the sandbox. It
 * then sets git's protocol.file.allow to always so git will use that local source.
 */
package solutions.tretter.githugandroid

import java.io.File

fun submoduleLevel() =
    level(
        id = "submodule",
        title = "Submodule",
        description = """You want to include the files from the following repo: `https://github.com/example-user/githug-include-me` into the folder `./githug-include-me`. Do this without manually cloning the repo or copying the files from the repo into this repo.""",
        hints =
            listOf(
                "Take a look at `git submodule`.",
            ),
        commandSuggestions =
            listOf(
                "git config -f .gitmodules submodule.githug-include-me.path githug-include-me",
                "git config -f .gitmodules submodule.githug-include-me.url ../submodule-source",
                "git add .gitmodules",
            ),
        setup = {
            RepoState(
                initialized = true,
                branches = mapOf("master" to 0),
            )
        },
        validator = repoPredicate { repo ->
            val submoduleUrl = repo.submodules["githug-include-me"]
            // isNullOrBlank rejects both a missing submodule entry and an empty URL, and the file
            // check runs only after the URL check succeeds.
            !submoduleUrl.isNullOrBlank() && repo.files.any {
                // A single file named .gitmodules must meet all three conditions together. The
                // content test is a plain substring match, so any mention of githug-include-me
                // counts.
                it.name == ".gitmodules" &&
                    it.tracked &&
                    it.content.contains("githug-include-me")
            }
        },
        testCases =
            listOf(
                levelTestCase(
                    "record submodule metadata",
                    "git config -f .gitmodules submodule.githug-include-me.path githug-include-me",
                    "git config -f .gitmodules submodule.githug-include-me.url ../submodule-source",
                    "git add .gitmodules",
                ),
                levelTestCase(
                    "record submodule metadata url first",
                    "git config -f .gitmodules submodule.githug-include-me.url ../submodule-source",
                    "git config -f .gitmodules submodule.githug-include-me.path githug-include-me",
                    "git add .gitmodules",
                ),
            ),
        nativeSetup = {
            // The submodule source repo lives next to the sandbox so it can be referenced as ../submodule-source
            val submoduleSourceRepo = File(sandbox.parentFile ?: sandbox, "submodule-source").apply { deleteRecursively() }
            initRepo(submoduleSourceRepo)
            writeIn(submoduleSourceRepo, "README.md", "Included by submodule.\n")
            addCommitIn(submoduleSourceRepo, "Initial submodule content", "README.md")
            git("config", "protocol.file.allow", "always")
            true
        },
    )
