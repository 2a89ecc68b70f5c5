/*
 * Defines the push-branch exercise, in which three local branches exist and only test_branch may
 * reach origin. nativeSetup builds real repositories for this, the setup lambda gives a matching
 * simulated RepoState, and the validator looks only at which branch refs ended up pushed.
 */
package solutions.tretter.githugandroid

import java.io.File

/**
 * In nativeSetup, origin receives only the first master commit, through a temporary remote. master
 * then gains a second commit, other_branch is cut from it with a third, and test_branch is cut
 * from other_branch with a fourth. Those totals of 2, 3 and 4 commits match the numbers in the
 * branches map. Setup finishes back on master with origin fetched and master tracking
 * origin/master, so the player must name test_branch explicitly.
 */
fun pushBranchLevel() =
    level(
        id = "push_branch",
        title = "Push Branch",
        description =
            "You've made some changes to a local branch and want to share it, but aren't yet ready to merge " +
                "it with the 'master' branch. Push only 'test_branch' to the remote repository",
        hints = listOf("Investigate the options in `git push` using `git push --help`"),
        commandSuggestions = listOf("git push origin test_branch"),
        validator =
            repoPredicate {
                // test_branch's history contains other_branch's commit, but this check tests only
                // for the ref origin/other_branch. Pushing test_branch alone passes, while `git
                // push --all` would fail.
                it.pushedBranches.contains("origin/test_branch") &&
                    !it.pushedBranches.contains("origin/other_branch")
            },
        testCases =
            listOf(
                levelTestCase("push named branch", "git push origin test_branch"),
                levelTestCase("push current branch refspec", "git push origin test_branch:test_branch"),
                levelTestCase("push fully qualified branch refspec", "git push origin refs/heads/test_branch:refs/heads/test_branch"),
            ),
        setup = {
            RepoState(
                initialized = true,
                headBranch = "master",
                branches = mapOf("master" to 2, "other_branch" to 3, "test_branch" to 4),
                remotes = mapOf("origin" to SyntheticRemoteUrl),
            )
        },
        nativeSetup = {
            resetFiles()
            write("file1")
            addCommit("committed changes on master", "file1")

            val remote = siblingRepo("origin")
            git("remote", "add", "push-branch-setup-origin", File(remote, ".git").absolutePath)
            git("push", "push-branch-setup-origin", "master")
            git("remote", "remove", "push-branch-setup-origin")
            git(remote, "checkout", "-f", "master")

            write("file2")
            addCommit("If this commit gets pushed to repo, then you have lost the level :( ", "file2")
            checkoutNew("other_branch")
            write("file3")
            addCommit("If this commit gets pushed to repo, then you have lost the level :( ", "file3")
            checkoutNew("test_branch")
            write("file4")
            addCommit("committed change on test_branch", "file4")

            git("remote", "add", "origin", File(remote, ".git").absolutePath)
            git("fetch", "origin", "master")
            git("branch", "--set-upstream-to=origin/master", "master")
            checkout("master")
            true
        },
    )
