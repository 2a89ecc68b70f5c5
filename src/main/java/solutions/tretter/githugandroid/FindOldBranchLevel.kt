/*
 * Defines the find-old-branch puzzle: the player starts on master and must make solve_world_hunger
 * the head branch, for example by finding it through the reflog. setup models the starting state
 * directly, nativeSetup builds it with real commits, and setupChecks confirms the head and the
 * exact set of branch names.
 */
package solutions.tretter.githugandroid

fun findOldBranchLevel(): Level = level(
    id = "find_old_branch",
    title = "Find Old Branch",
    description = "You have been working on a branch but got distracted by a major issue. Switch back to that branch even though you forgot the name of it.",
    hints = listOf("Ever played with the `git reflog` command?"),
    commandSuggestions = listOf("git checkout solve_world_hunger"),
    setup = {
        RepoState(
            initialized = true,
            headBranch = "master",
            branches = mapOf(
                "blowup_sun_for_ransom" to 1,
                "cure_common_cold" to 1,
                "master" to 2,
                "solve_world_hunger" to 2,
            ),
            files = listOf(
                GitFile(name = "myfile.txt", content = "THIS TEXT DOESN'T MATTER\n", tracked = true),
                GitFile(name = "TODO", content = "FIND THE JOKER\n", tracked = true),
            ),
        )
    },
    validator = repoPredicate { it.headBranch == "solve_world_hunger" },
    testCases = listOf(
        levelTestCase(name = "checkout old branch", "git checkout solve_world_hunger"),
        levelTestCase(name = "switch old branch", "git switch solve_world_hunger"),
    ),
    setupChecks = listOf(
        levelSetupCheck(
            name = "upstream branch puzzle shape is present",
            failureMessage = "find_old_branch should start on master with upstream distractor branches and solve_world_hunger.",
        ) { repo ->
            repo.headBranch == "master" &&
                repo.branches.keys == setOf("blowup_sun_for_ransom", "cure_common_cold", "master", "solve_world_hunger")
        },
    ),
    nativeSetup = {
        resetFiles()
        write("myfile.txt", "THIS TEXT DOESN'T MATTER\n")
        addCommit("initial commit", "myfile.txt")
        git("branch", "blowup_sun_for_ransom")
        git("branch", "cure_common_cold")
        checkoutNew("solve_world_hunger")
        write("TODO", "FIX WORLD HUNGER\n")
        addCommit("commit todo", "TODO")
        checkout("master")
        write("TODO", "FIND THE JOKER\n")
        addCommit("commit another todo", "TODO")
        true
    },
)
