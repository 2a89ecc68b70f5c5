/*
 * Defines the fetch puzzle twice: once as a modeled RepoState for the simulated repository, and
 * once as a nativeSetup script of real git commands. A validator checks the result, and sample
 * commands should satisfy it. The validator passes only after a further fetch brings in
 * origin/new_branch. Master must stay the only local branch and file1 must stay untracked, so
 * creating a local branch or merging file1 fails it.
 */
package solutions.tretter.githugandroid

import java.io.File

/**
 * nativeSetup pushes master to the sibling repo through a temporary remote, then commits file1 on
 * new_branch there. The final fetch of master alone leaves origin/new_branch for the player and
 * gives master an upstream.
 */
fun fetchLevel(): Level = level(
    id = "fetch",
    title = "Fetch",
    description = "Looks like a new branch was pushed into our remote repository. Get the changes without merging them with the local repository",
    hints = listOf("Look up the 'git fetch' command"),
    commandSuggestions = listOf("git fetch origin"),
    setup = {
        RepoState(
            initialized = true,
            branches = mapOf("master" to 1),
            remotes = mapOf("origin" to SyntheticRemoteUrl),
            fetchedBranches = setOf("origin/master"),
            fetchHeadCount = 1,
        )
    },
    validator = repoPredicate { repo ->
        repo.branches.keys == setOf("master") &&
            repo.fetchHeadCount >= 2 &&
            repo.fetchedBranches.contains("origin/new_branch") &&
            repo.files.none { it.name == "file1" && it.tracked }
    },
    testCases = listOf(
        levelTestCase("fetch origin", "git fetch origin"),
        levelTestCase("fetch default", "git fetch"),
        levelTestCase("fetch all remotes", "git fetch --all"),
    ),
    nativeSetup = {
        resetFiles()
        write("master_file")
        addCommit("Commits master_file", "master_file")
        val secondRepo = siblingRepo("origin")
        git("remote", "add", "fetch-setup-origin", File(secondRepo, ".git").absolutePath)
        git("push", "fetch-setup-origin", "master")
        git("remote", "remove", "fetch-setup-origin")
        git(secondRepo, "checkout", "-f", "master")
        git(secondRepo, "checkout", "-b", "new_branch")
        writeIn(secondRepo, "file1")
        addCommitIn(secondRepo, "Commits file 1", "file1")
        git("remote", "add", "origin", File(secondRepo, ".git").absolutePath)
        // Only master is fetched: origin/master exists for the upstream, new_branch is left to fetch.
        git("fetch", "origin", "master")
        git("branch", "--set-upstream-to=origin/master", "master")
        true
    },
)
