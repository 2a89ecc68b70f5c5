/*
 * Builds the ordered catalogue of game levels and the helpers that assemble them. Every level's
 * validator takes the repository state and the typed command and returns whether the level is
 * passed. `level` wraps each validator in logging before storing it. `commandAnswer`,
 * `commitHashAnswer` and `repoPredicate` produce validators that check the command text, a commit
 * id or the repository alone.
 */
package solutions.tretter.githugandroid

/**
 * Each call runs every builder again, and the list keeps the order written here.
 */
fun allGithugLevels(): List<Level> = listOf(
    initLevel(),
    configLevel(),
    addLevel(),
    commitLevel(),
    cloneLevel(),
    cloneToFolderLevel(),
    ignoreLevel(),
    includeLevel(),
    statusLevel(),
    numberOfFilesCommittedLevel(),
    rmLevel(),
    rmCachedLevel(),
    stashLevel(),
    renameLevel(),
    restructureLevel(),
    logLevel(),
    tagLevel(),
    pushTagsLevel(),
    commitAmendLevel(),
    commitInFutureLevel(),
    resetLevel(),
    resetSoftLevel(),
    checkoutFileLevel(),
    remoteLevel(),
    remoteUrlLevel(),
    pullLevel(),
    remoteAddLevel(),
    pushLevel(),
    diffLevel(),
    blameLevel(),
    branchLevel(),
    checkoutLevel(),
    checkoutTagLevel(),
    checkoutTagOverBranchLevel(),
    branchAtLevel(),
    deleteBranchLevel(),
    pushBranchLevel(),
    mergeLevel(),
    fetchLevel(),
    rebaseLevel(),
    rebaseOntoLevel(),
    repackLevel(),
    cherryPickLevel(),
    grepLevel(),
    renameCommitLevel(),
    squashLevel(),
    mergeSquashLevel(),
    reorderLevel(),
    bisectLevel(),
    stageLinesLevel(),
    findOldBranchLevel(),
    revertLevel(),
    restoreLevel(),
    conflictLevel(),
    submoduleLevel(),
)

/**
 * The default title turns dashes and underscores into spaces and capitalises the first character,
 * so "rm-cached" becomes "Rm cached". Because the validator is wrapped by loggingValidator, every
 * level built here logs each evaluation.
 */
internal fun level(
    id: String,
    title: String = id.replace('-', ' ').replace('_', ' ').replaceFirstChar { it.uppercase() },
    description: String,
    hints: List<String>,
    commandSuggestions: List<String> = listOf("git status", "git log", "git help"),
    setup: () -> RepoState,
    validator: (RepoState, String) -> Boolean,
    testCases: List<LevelTestCase> = emptyList(),
    negativeTestCases: List<LevelTestCase> = emptyList(),
    setupChecks: List<LevelSetupCheck> = emptyList(),
    nativeSetup: (NativeLevelSetup.() -> Boolean)? = null,
): Level = Level(
    id = id,
    title = title,
    description = description,
    hints = hints,
    commandSuggestions = commandSuggestions,
    validator = loggingValidator(id, title, validator),
    setup = setup,
    nativeSetup = nativeSetup,
    testCases = testCases,
    negativeTestCases = negativeTestCases,
    setupChecks = setupChecks,
)

internal fun levelTestCase(name: String, vararg commands: String): LevelTestCase =
    LevelTestCase(name = name, commands = commands.toList())

internal fun levelSetupCheck(
    name: String,
    failureMessage: String,
    predicate: (RepoState) -> Boolean,
): LevelSetupCheck = LevelSetupCheck(name = name, failureMessage = failureMessage, predicate = predicate)

/**
 * Only leading and trailing whitespace is trimmed, and the comparison ignores case, so "  GIT Init
 * " matches "git init" but "git  init" does not. With no answers the validator always fails.
 */
internal fun commandAnswer(vararg answers: String): (RepoState, String) -> Boolean = { _, command ->
    val normalized = command.trim()
    val matched = answers.firstOrNull { it.equals(normalized, ignoreCase = true) }
    AppLog.d("Validation", "commandAnswer normalized='$normalized' expected=${answers.toList()} matched=${matched != null}")
    matched != null
}

/**
 * If there are no commits, the fallback is used as the latest hash. Prefixes work both ways: with
 * latest "a1b2c3d", both "a1b2" and "a1b2c3d9f" pass. The blank check is needed because every hash
 * starts with the empty string.
 */
internal fun commitHashAnswer(fallbackHash: String): (RepoState, String) -> Boolean = { repo, command ->
    val normalized = command.trim()
    val latestHash = repo.commits.firstOrNull()?.id ?: fallbackHash
    val matched = normalized.equals(fallbackHash, ignoreCase = true) ||
        latestHash.startsWith(normalized, ignoreCase = true) ||
        normalized.startsWith(latestHash, ignoreCase = true)
    AppLog.d(
        "Validation",
        "commitHashAnswer normalized='$normalized' fallback=$fallbackHash latest=$latestHash matched=$matched",
    )
    normalized.isNotBlank() && matched
}

/**
 * Ignores the command text entirely.
 */
internal fun repoPredicate(block: (RepoState) -> Boolean): (RepoState, String) -> Boolean = { repo, _ ->
    block(repo)
}

/**
 * The snapshot is taken before the validator runs, so the log shows the state it saw. If the
 * validator throws, no result line is logged.
 */
private fun loggingValidator(
    levelId: String,
    levelTitle: String,
    validator: (RepoState, String) -> Boolean,
): (RepoState, String) -> Boolean = { repo, command ->
    val startedAt = System.nanoTime()
    val before = repo.diagnosticSnapshot()
    AppLog.d("Validation", "Evaluating level=$levelId title=$levelTitle command='$command' repo=$before")
    val result = validator(repo, command)
    AppLog.d("Validation", "Result level=$levelId passed=$result durationMs=${elapsedMillisSince(startedAt)}")
    result
}
