/*
 * Defines the push-tags level, where a local tag has not reached the remote and the level is
 * solved once tag_to_be_pushed appears among the pushed tags. The simulated state and the native
 * setup build the same layout: two commits on master, with the tag on the first commit. The test
 * cases cover pushing all tags, pushing all tags to origin, and pushing the single named tag.
 */
package solutions.tretter.githugandroid

import java.io.File

/**
 * Native setup pushes only master through a temporary remote name, so origin receives both commits
 * but not the tag. It then drops that name and adds origin pointing at the same .git directory.
 */
internal fun pushTagsLevel(): Level =
    level(
        id = "push_tags",
        title = "Push Tags",
        description = ""
            + "A tag in the local repository isn't pushed into remote repository. "
            + "Push it now.",
        hints = listOf(
            "Take a look at `--tags` flag of `git push`",
        ),
        commandSuggestions = listOf("git push --tags"),
        setup = {
            RepoState(
                true,
                tags = listOf("tag_to_be_pushed"),
                branches = mapOf("master" to 2),
                remotes = mapOf("origin" to SyntheticRemoteUrl),
            )
        },
        validator = repoPredicate { it.pushedTags.contains("tag_to_be_pushed") },
        testCases = listOf(
            levelTestCase("push all tags", "git push --tags"),
            levelTestCase("push tags to origin", "git push origin --tags"),
            levelTestCase("push named tag", "git push origin tag tag_to_be_pushed"),
        ),
        nativeSetup = {
            resetFiles()
            write("file1")
            addCommit("First commit", "file1")
            tag("tag_to_be_pushed")
            write("file2")
            addCommit("Second commit", "file2")
            val originRepo = siblingRepo("origin")
            val gitDir = File(originRepo, ".git").absolutePath
            git("remote", "add", "push-tags-setup-origin", gitDir)
            git("push", "push-tags-setup-origin", "master")
            git("remote", "remove", "push-tags-setup-origin")
            git(originRepo, "checkout", "-f", "master")
            git("remote", "add", "origin", File(originRepo, ".git").absolutePath)
            true
        },
    )
