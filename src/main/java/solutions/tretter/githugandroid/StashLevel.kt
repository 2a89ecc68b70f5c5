/*
 * Defines the stash level: a tracked lyrics file whose working copy adds a trailing "Hey!" line to
 * the committed text, and the player must set that change aside without committing. The setup
 * block models the modified file and one commit, and a setup check confirms the added line is
 * present. nativeSetup commits the original lyrics before writing the modified version.
 */
package solutions.tretter.githugandroid

fun stashLevel() = level(
    id = "stash",
    title = "Stash",
    description = "You've made some changes and want to work on them later. You should save them, but don't commit them.",
    hints = listOf(
        "It's like stashing. Try finding an appropriate git command."
    ),
    commandSuggestions = listOf(
        "git stash",
        "git status",
    ),
    setup = {
        RepoState(
            initialized = true,
            files = listOf(
                GitFile(
                    name = "lyrics.txt",
                    content = stashLevelModifiedLyrics(),
                    tracked = true,
                ),
            ),
            commits = listOf(
                CommitNode(
                    id = "0000001",
                    message = "Add some lyrics",
                ),
            ),
            branches = mapOf("master" to 1),
        )
    },
    validator = repoPredicate {
        // Passes once any stash exists and no file is staged. The working content is not compared
        // with the commit.
        repo -> repo.stashes.isNotEmpty() && repo.files.all { !it.staged }
    },
    testCases = listOf(
        levelTestCase("stash changes", "git stash"),
        levelTestCase("stash push", "git stash push"),
        levelTestCase("stash with message", "git stash push -m \"save lyrics\""),
    ),
    setupChecks = listOf(
        levelSetupCheck(
            name = "upstream modified lyrics are present",
            failureMessage = "stash should start with upstream lyrics plus the trailing Hey! modification.",
        ) { repo ->
            repo.files.firstOrNull { it.name == "lyrics.txt" }
                ?.content
                ?.contains("Hear them loudly cry:\nHey!") == true
        }
    ),
    nativeSetup = {
        resetFiles()
        write("lyrics.txt", stashLevelCommittedLyrics())
        addCommit("Add some lyrics", "lyrics.txt")
        write("lyrics.txt", stashLevelModifiedLyrics())
        true
    },
)

/**
 * The raw string ends with a newline after "Hear them loudly cry:", so any appended text starts on
 * its own line.
 */
internal fun stashLevelCommittedLyrics(): String =
    """Down in Louisiana in that sunny clime,
They play a class of music that is super fine,
And it makes no difference if its rain or shine,
You can hear that that jazz band music playing all the time.
It sounds so peculiar cause the music's queer.
How its sweet vibration seem to fill the air.
Then to you the whole world seems to be in rhyme.
You want nothing else but blues-band music all the time.

Ev'ry one that's nigh
Never seems to sigh,
Hear them loudly cry:
"""

/**
 * Adds exactly one line, which makes "cry:\nHey!" appear only in this version and lets the setup
 * check tell the two texts apart.
 */
internal fun stashLevelModifiedLyrics(): String =
    "${stashLevelCommittedLyrics()}Hey!\n"
