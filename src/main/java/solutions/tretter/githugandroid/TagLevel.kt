/*
 * Builds the tag level, which starts from an initialized repo with one staged file and one commit
 * on master and asks the player to create the tag new_tag.
 */
package solutions.tretter.githugandroid

/**
 * The validator checks only that a tag named new_tag exists, not which commit it points to or
 * whether it is annotated. So the plain, HEAD-targeted and annotated commands in the test cases
 * all pass.
 */
fun tagLevel() =
    level(
        id = "tag",
        title = "Tag",
        description = """We have a git repo and we want to tag the current commit with `new_tag`.""",
        hints =
            listOf(
                "Take a look at `git tag`.",
            ),
        commandSuggestions =
            listOf(
                "git tag new_tag",
                "git tag",
            ),
        setup = {
            RepoState(
                initialized = true,
                files =
                    listOf(
                        GitFile(
                            name = "somefile.txt",
                            staged = true,
                        ),
                    ),
                commits =
                    listOf(
                        CommitNode(
                            id = "0000001",
                            message = "Added some file to the repo",
                        ),
                    ),
                branches = mapOf("master" to 1),
            )
        },
        validator = repoPredicate { repo ->
            repo.tags.contains("new_tag")
        },
        testCases =
            listOf(
                levelTestCase("create tag", "git tag new_tag"),
                levelTestCase("create tag at head", "git tag new_tag HEAD"),
                levelTestCase("create annotated tag", "git tag -a new_tag -m \"New tag\""),
            ),
    )
