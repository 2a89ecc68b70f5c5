/*
 * Tests levels against the host's git, which is symlinked into a temporary bin folder, with a new
 * runtime and sandbox root for every test. play folds commands through execute and keeps only the
 * state, output keeps only the trimmed output lines, and assertCasesPass replays each test case on
 * a fresh preparation and asks the validator about the result. Individual tests check the files,
 * logs and remotes that each setup path produces.
 */
package solutions.tretter.githugandroid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Levels prepared through GitRepositoryRuntime.prepareLevel and played with their own test cases.
 * GitRepositoryInspector keeps its emptied literals, so the inspected state has no files, empty
 * commit messages, zero branch counts and no remotes; levels judged on those are checked through
 * git's own output instead of their validator.
 */
@RunWith(RobolectricTestRunner::class)
class LevelsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Both are set in setUp before every test, so no test sees another's sandboxes.
     */
    private lateinit var sandboxes: File
    private lateinit var runtime: GitRepositoryRuntime

    @Before
    fun setUp() {
        sandboxes = tmp.newFolder("sandboxes")
        // Sandboxes are made under the sandboxes folder, and git is run from the symlink in bin.
        runtime = GitRepositoryRuntime(sandboxes, hostGitIn(tmp.newFolder("bin")))
    }

    /**
     * single() throws if the id is missing or appears more than once.
     */
    private fun levelById(id: String) = allGithugLevels().single { it.id == id }

    /**
     * Each command runs on the state the previous one returned; outputs are dropped.
     */
    private fun play(level: Level, repo: RepoState, commands: List<String>): RepoState =
        commands.fold(repo) { state, command -> runtime.execute(level, state, command).first }

    /**
     * Only the output is returned; the resulting state is discarded, though the command still runs
     * in the sandbox on disk.
     */
    private fun output(level: Level, repo: RepoState, command: String): List<String> =
        runtime.execute(level, repo, command).second.map { it.trim() }

    /**
     * Requires at least one case. case.commands.last() throws on a case with no commands, and the
     * validator is given that last command.
     */
    private fun assertCasesPass(level: Level) {
        assertTrue(level.testCases.isNotEmpty())
        level.testCases.forEach { case ->
            val repo = play(level, runtime.prepareLevel(level), case.commands)
            assertTrue("${level.id}: ${case.name}", level.validator(repo, case.commands.last()))
        }
    }

    @Test
    fun genericMaterializerBuildsTheDeclaredRepoAndItsCasesPass() {
        val checkout = levelById("checkout")
        // With no native setup, checkout is built from its declared state.
        assertNull(checkout.nativeSetup)
        val start = runtime.prepareLevel(checkout)
        assertFalse("unsolved at start", checkout.validator(start, ""))
        assertEquals(listOf("initial commit"), output(checkout, start, "git log --format=%s"))
        assertEquals(listOf("README"), output(checkout, start, "git ls-files"))
        assertEquals("master", start.headBranch)
        assertCasesPass(checkout)

        // a branch declared with fewer commits than the head starts that many commits back
        val branched = checkout.copy(id = "branched", setup = { checkout.setup().copy(branches = mapOf("master" to 2, "older" to 1)) })
        // master is declared with 2 commits and older with 1, so older points at the first commit
        // and its log lists only "initial commit".
        val branchedStart = runtime.prepareLevel(branched)
        assertEquals(listOf("initial commit"), output(branched, branchedStart, "git log --format=%s older"))

        // declared tags get a setup commit; staged files are added after the commits
        val tag = levelById("tag")
        val tagStart = runtime.prepareLevel(tag)
        assertEquals(listOf("Added some file to the repo"), output(tag, tagStart, "git log --format=%s"))
        // "A " in porcelain output means the file is staged as added but not yet committed.
        assertEquals(listOf("A  somefile.txt"), output(tag, tagStart, "git status --porcelain"))
        assertCasesPass(tag)
    }

    @Test
    fun levelWithoutGitStateStartsAsPlainDirectoryInItsCurrentDir() {
        val init = levelById("init")
        val start = runtime.prepareLevel(init)
        val sandbox = File(sandboxes, "init")
        // The player starts in git_hug inside the sandbox, which has no .git at its root.
        assertEquals("git_hug", start.currentDir)
        assertTrue(File(sandbox, "git_hug").isDirectory)
        assertFalse(File(sandbox, ".git").exists())
        // Outside a repository, git status fails with git's usual fatal message.
        assertTrue(output(init, start, "git status").single().startsWith("fatal: not a git repository"))

        init.testCases.forEach { case ->
            play(init, runtime.prepareLevel(init), case.commands)
            // Each case must create the repository inside git_hug and never at the sandbox root.
            assertTrue(case.name, File(sandbox, "git_hug/.git").isDirectory)
            assertFalse(case.name, File(sandbox, ".git").exists())
        }
    }

    @Test
    fun nativeSetupLevelPassesItsCasesAndRefusesItsNegativeCase() {
        val squash = levelById("squash")
        val start = runtime.prepareLevel(squash)
        // Squash's native setup leaves five commits; the last two subjects are the oldest ones.
        assertEquals(5, start.commits.size)
        assertEquals(
            listOf("Adding README", "Initial Commit"),
            output(squash, start, "git log --format=%s").takeLast(2),
        )
        assertFalse("unsolved at start", squash.validator(start, ""))
        assertCasesPass(squash)

        assertTrue(squash.negativeTestCases.isNotEmpty())
        // Each negative case, played on a fresh preparation, must leave the level unsolved.
        squash.negativeTestCases.forEach { case ->
            val repo = play(squash, runtime.prepareLevel(squash), case.commands)
            assertFalse(case.name, squash.validator(repo, case.commands.last()))
        }
    }

    @Test
    fun siblingRemoteLevelsFetchFromAndPushToTheRepoNextToTheSandbox() {
        // fetch: validator needs fetchedBranches, which the inspector leaves empty
        val fetch = levelById("fetch")
        fetch.testCases.forEach { case ->
            val start = runtime.prepareLevel(fetch)
            // The remote repo sits beside the sandbox, in a folder named after the level id with
            // "-origin".
            assertTrue(File(sandboxes, "fetch-origin/.git").isDirectory)
            assertEquals("fresh sandbox per case", listOf("origin/master"), output(fetch, start, "git branch -r"))
            // The local master already tracks origin/master before any command runs.
            assertEquals(listOf("origin/master"), output(fetch, start, "git rev-parse --abbrev-ref master@{upstream}"))
            // One FETCH_HEAD entry at the start; after the case's fetch it should be two.
            assertEquals(1, start.fetchHeadCount)
            val repo = play(fetch, start, case.commands)
            assertEquals(case.name, listOf("origin/master", "origin/new_branch"), output(fetch, repo, "git branch -r"))
            assertEquals(case.name, 2, repo.fetchHeadCount)
            // Fetching adds only a remote branch; the local branches stay exactly {master}.
            assertEquals(case.name, setOf("master"), repo.branches.keys)
            // file1 is not tracked on master after the fetch, so ls-files prints nothing.
            assertEquals(case.name, emptyList<String>(), output(fetch, repo, "git ls-files file1"))
        }

        // push_branch: validator needs pushedBranches, which the inspector leaves empty
        val pushBranch = levelById("push_branch")
        pushBranch.testCases.forEach { case ->
            val start = runtime.prepareLevel(pushBranch)
            assertTrue(File(sandboxes, "push_branch-origin/.git").isDirectory)
            fun remoteHeads(repo: RepoState) =
                output(pushBranch, repo, "git ls-remote --heads origin").map { it.substringAfter("refs/heads/") }
            assertEquals(listOf("master"), remoteHeads(start))
            val repo = play(pushBranch, start, case.commands)
            // After the case, the remote holds test_branch next to master.
            assertEquals(case.name, listOf("master", "test_branch"), remoteHeads(repo))
        }
    }
}
