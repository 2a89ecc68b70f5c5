/*
 * Defines the pull exercise, in which local master is one commit behind origin and the player must
 * bring that commit in. The setup lambda gives a simulated RepoState, and nativeSetup builds real
 * repositories for the same scenario.
 */
package solutions.tretter.githugandroid

import java.io.File

/**
 * nativeSetup first pushes master to origin through a throwaway remote name, then commits
 * remote_file in origin only. It then sets branch.master.remote and branch.master.merge so the
 * bare `git pull` test case has an upstream to use.
 */
fun pullLevel() =
    level(
        id = "pull",
        title = "Pull",
        description = "You need to pull changes from your origin repository.",
        hints = listOf("Check out the remote repositories and research `git pull`."),
        commandSuggestions = listOf("git pull origin master"),
        validator =
            repoPredicate {
                // All three checks must hold. Two commits means the local initial commit plus the
                // one that came from origin.
                it.fetchedBranches.contains("origin/master") &&
                    it.files.any { file -> file.name == "remote_file" && file.tracked } &&
                    it.commits.size >= 2
            },
        testCases =
            listOf(
                levelTestCase("pull explicit remote branch", "git pull origin master"),
                levelTestCase("pull default origin", "git pull"),
                levelTestCase("fetch then merge", "git fetch origin", "git merge origin/master"),
            ),
        setup = {
            RepoState(
                initialized = true,
                branches = mapOf("master" to 1),
                remotes = mapOf("origin" to SyntheticRemoteUrl),
            )
        },
        nativeSetup = {
            resetFiles()
            write("local_file")
            addCommit("Initial local commit", "local_file")

            val remote = siblingRepo("origin")
            git("remote", "add", "pull-setup-origin", File(remote, ".git").absolutePath)
            git("push", "pull-setup-origin", "master")
            git("remote", "remove", "pull-setup-origin")
            git(remote, "checkout", "-f", "master")
            writeIn(remote, "remote_file", "pulled from origin\n")
            addCommitIn(remote, "Pulled commit", "remote_file")
            git("remote", "add", "origin", File(remote, ".git").absolutePath)
            git("config", "branch.master.remote", "origin")
            git("config", "branch.master.merge", "refs/heads/master")
            true
        },
    )
