/*
 * Defines the diverged-push exercise, in which local master and origin/master each hold a commit
 * the other lacks. nativeSetup creates a bare origin next to the sandbox, and the setup lambda
 * mirrors the local side before the rebase. The player must rebase onto origin/master and push,
 * and the validator checks both the pushed ref and the combined file set.
 */
package solutions.tretter.githugandroid

import java.io.File

/**
 * History after nativeSetup: both sides share First and Second. Origin adds Fourth (file4) and
 * local adds Third (file3), so they diverge. Both sibling directories are deleted before they are
 * created, so a rerun starts from empty. If sandbox has no parent, they are placed inside sandbox
 * itself. rebase.autoStash is enabled because the uncommitted change appended to file3 would
 * otherwise stop the rebase.
 */
fun pushLevel() =
    level(
        id = "push",
        title = "Push",
        description =
            "Your local master branch has diverged from the remote origin/master branch. " +
                "Rebase your branch onto origin/master and push it to remote.",
        hints = listOf("Take a look at `git fetch`, `git pull`, and `git push`."),
        commandSuggestions = listOf("git pull --rebase origin master", "git push origin master"),
        validator =
            repoPredicate {
                // After a rebase, local history is First, Second, Fourth and the replayed Third,
                // which gives the four commits. Before any fetch-and-rebase, file4 exists only in
                // origin, so the all() over four names fails.
                it.pushedBranches.contains("origin/master") &&
                    it.commits.size >= 4 &&
                    listOf("file1", "file2", "file3", "file4").all { name ->
                        it.files.any { file -> file.name == name && file.tracked && !file.deleted }
                    }
            },
        testCases =
            listOf(
                levelTestCase("pull rebase then push", "git pull --rebase origin master", "git push origin master"),
                levelTestCase("fetch rebase push", "git fetch origin", "git rebase origin/master", "git push origin master"),
                levelTestCase("fetch rebase upstream push", "git fetch", "git rebase origin/master", "git push"),
            ),
        setup = {
            RepoState(
                initialized = true,
                files =
                    listOf(
                        GitFile("file1", tracked = true),
                        GitFile("file2", tracked = true),
                        GitFile("file3", tracked = true),
                    ),
                commits =
                    listOf(
                        CommitNode("0000001", "First commit"),
                        CommitNode("0000002", "Second commit"),
                        CommitNode("0000003", "Third commit"),
                    ),
                branches = mapOf("master" to 3),
                remotes = mapOf("origin" to SyntheticRemoteUrl),
                pushedBranches = setOf("origin/master"),
            )
        },
        nativeSetup = {
            resetFiles()
            write("file1", "file1\n")
            addCommit("First commit", "file1")
            write("file2", "file2\n")
            addCommit("Second commit", "file2")

            val parentDir = sandbox.parentFile ?: sandbox
            val remote = File(parentDir, "${sandbox.name}-origin.git")
            val remoteWork = File(parentDir, "${sandbox.name}-origin-work")
            remote.deleteRecursively()
            remoteWork.deleteRecursively()
            remote.mkdirs()
            remoteWork.mkdirs()
            git(remote, "init", "--bare", "-b", "master")

            git("remote", "add", "push-setup-origin", remote.absolutePath)
            git("push", "push-setup-origin", "master")
            git("remote", "remove", "push-setup-origin")

            // Runs git against the bare origin using a separate work tree.
            fun remoteGit(vararg args: String) {
                // A bare repository has no work tree, so origin's commits are made by pairing its
                // git dir with the separate remoteWork directory. The first checkout -f fills
                // remoteWork from the pushed master before file4 is added.
                git("--git-dir", remote.absolutePath, "--work-tree", remoteWork.absolutePath, *args)
            }

            remoteGit("checkout", "-f", "master")
            File(remoteWork, "file4").writeText("file4\n")
            remoteGit("add", "file4")
            remoteGit("commit", "-m", "Fourth commit")

            write("file3", "file3\n")
            addCommit("Third commit", "file3")

            git("remote", "add", "origin", remote.absolutePath)
            git("fetch", "origin")
            git("branch", "--set-upstream-to=origin/master", "master")
            git("config", "rebase.autoStash", "true")
            append("file3", "local worktree change\n")
            true
        },
    )
