/*
 * Builds the cherry-pick level, where the commit that fills in README.md must be copied from
 * new-feature onto master. setup describes master with four commits, newest first. The validator
 * wants README.md tracked, master as the head branch, and the README commit's message directly
 * above "Added fancy branded output". nativeSetup builds the real history: the initial commit,
 * three more commits on master, then new-feature branched from HEAD~3 with four commits of its
 * own, and finally a checkout of master. setupChecks confirm the starting README.md and
 * hardcore-math.js content and that the new-feature branch exists.
 */
package solutions.tretter.githugandroid

/**
 * Because commits are listed newest first, take(2) compares only the two newest messages. Exactly
 * one commit must be added above "Added fancy branded output", and it must carry the README
 * commit's message. A different commit, or an extra one, fails the comparison.
 */
fun cherryPickLevel(): Level {
    // The test case uses new-feature~2. nativeSetup adds these commits to new-feature, oldest
    // first: the stub, the README fill-in, "Fixed feature" and "some small fixes". Counting back
    // from the tip, ~0 is "some small fixes", ~1 is "Fixed feature" and ~2 is the README commit.
    return level(
        id = "cherry-pick",
        title = "Cherry Pick",
        description = "Your new feature isn't worth the time and you're going to delete it. But it has one commit that fills in `README` file, and you want this commit to be on the master as well.",
        hints = listOf("Sneak a peek at the `git help cherry-pick` command."),
        commandSuggestions = listOf("git log --oneline new-feature", "git cherry-pick <commit>"),
        setup = {
            RepoState(
                initialized = true,
                files = listOf(
                    GitFile("README.md", "I'll fill in the file some time later..\n", tracked = true),
                    GitFile("hardcore-math.js", cherryPickLevelHardcoreMathJs(), tracked = true),
                    GitFile("nokia.js", "console.log(\"[NOKIA] Connecting people\");\n", tracked = true)
                ),
                commits = listOf(
                    CommitNode("0000001", "Added fancy branded output"),
                    CommitNode("0000002", "Renamed project.js -> herdcore-math.js"),
                    CommitNode("0000003", "Added a hardcore math module"),
                    CommitNode("0000004", "Initial commit")
                ),
                branches = mapOf("master" to 4, "new-feature" to 5)
            )
        },
        validator = repoPredicate { repo ->
            repo.files.any { it.name == "README.md" && it.tracked } &&
                repo.headBranch == "master" &&
                repo.commits.take(2).map(CommitNode::message) == listOf(
                    "Filled in README.md with proper input",
                    "Added fancy branded output"
                )
        },
        testCases = listOf(
            levelTestCase("cherry pick README commit", "git cherry-pick new-feature~2")
        ),
        setupChecks = listOf(
            levelSetupCheck("upstream cherry-pick files and branch are present", "cherry-pick should start with upstream README.md, hardcore-math.js, and new-feature branch.") { repo ->
                repo.files.firstOrNull { it.name == "README.md" }?.content?.contains("I'll fill in the file some time later..") == true &&
                    repo.files.firstOrNull { it.name == "hardcore-math.js" }?.content?.contains("console.log(42 * i);") == true &&
                    repo.branches.containsKey("new-feature")
            }
        ),
        nativeSetup = {
            resetFiles()
            write("README.md", "I'll fill in the file some time later..\n")
            addCommit("Initial commit", "README.md")
            write("project.js", "for(var i = 0; i < 10; i++) {\n    console.log(42 * i);\n}\n")
            addCommit("Added a hardcore math module", "project.js")
            git("mv", "project.js", "hardcore-math.js")
            commit("Renamed project.js -> herdcore-math.js")
            write("nokia.js", "console.log(\"[NOKIA] Connecting people\");\n")
            addCommit("Added fancy branded output", "nokia.js")
            git("branch", "new-feature", "HEAD~3")
            checkout("new-feature")
            write("feature.js", "function connect() {\n}\n")
            addCommit("Added a stub for the feature", "feature.js")
            write("README.md", "This project now documents its proper input.\n")
            addCommit("Filled in README.md with proper input", "README.md")
            append("feature.js", "connect();\n")
            addCommit("Fixed feature", "feature.js")
            append("feature.js", "console.log('done');\n")
            addCommit("some small fixes", "feature.js")
            checkout("master")
            true
        }
    )
}

/**
 * trimIndent drops the blank first and last lines of the raw string, so the trailing newline is
 * added back. The result matches the text nativeSetup writes to project.js before renaming it.
 */
private fun cherryPickLevelHardcoreMathJs(): String = """
for(var i = 0; i < 10; i++) {
    console.log(42 * i);
}
""".trimIndent() + "\n"
