package solutions.tretter.githugandroid

fun findOldBranchLevel(): Level = level(
    id = "find_old_branch",
    name = "Find Old Branch",
    hint = "You have been working on a branch but got distracted by a major issue. Switch back to that branch even though you forgot the name of it.",
    goals = listOf("Ever played with the `git reflog` command?"),
    solution = listOf("git checkout solve_world_hunger"),
    initialState = {
        RepoState(
            hasRepo = true,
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
    targetState = repoPredicate { it.headBranch == "solve_world_hunger" },
    testCases = listOf(
        levelTestCase(name = "checkout old branch", command = "git checkout solve_world_hunger"),
        levelTestCase(name = "switch old branch", command = "git switch solve_world_hunger"),
    ),
    setupChecks = listOf(
        levelSetupCheck(
            name = "upstream branch puzzle shape is present",
            message = "find_old_branch should start on master with upstream distractor branches and solve_world_hunger.",
        ) { repo ->
            repo.headBranch == "master" &&
                repo.branches.keys == setOf("blowup_sun_for_ransom", "cure_common_cold", "master", "solve_world_hunger")
        },
    ),
    setup = {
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
