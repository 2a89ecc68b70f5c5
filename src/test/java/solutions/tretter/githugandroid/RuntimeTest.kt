/*
 * Drives GitRepositoryRuntime against a real git binary inside a temporary sandbox, one level per
 * test. start picks a level and keeps the RepoState returned by prepareLevel. run then passes one
 * command line to execute and stores the next state the runtime hands back, so every later command
 * and assertion sees the effect of the previous one. The editor, help and completion tests call
 * the runtime's other entry points directly and copy any returned repo back by hand. Because
 * current and repo are lateinit, start must run before run or sandboxFile.
 */
package solutions.tretter.githugandroid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** GitRepositoryRuntime driven with the host git, the way the terminal, editors and help viewer call it. */
@RunWith(RobolectricTestRunner::class)
class RuntimeTest {
    /**
     * A fresh folder is created for each test and deleted afterwards, so sandboxes and files never
     * carry over between tests.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * sandboxFile assumes each level's sandbox lives in a directory named after the level id under
     * this root.
     */
    private lateinit var sandboxes: File
    private lateinit var runtime: GitRepositoryRuntime
    private lateinit var current: Level
    /**
     * This is the latest state from the runtime. Tests also swap in copies with a hand-set
     * currentDir to see how a stored value is handled.
     */
    private lateinit var repo: RepoState

    @Before
    fun setUp() {
        sandboxes = tmp.newFolder("sandboxes")
        runtime = GitRepositoryRuntime(sandboxes, hostGitIn(tmp.newFolder("bin")))
    }

    private fun start(levelId: String) {
        // single throws when no level, or more than one, has the id, so a mistyped id fails the
        // test at once.
        current = allGithugLevels().single { it.id == levelId }
        repo = runtime.prepareLevel(current)
    }

    private fun run(command: String): List<String> {
        // Keeping only the output would leave repo stale, and the next execute would start from
        // the old state.
        val (next, output) = runtime.execute(current, repo, command)
        repo = next
        return output
    }

    /**
     * The path is resolved on the host file system without going through the runtime, so tests can
     * check the real file contents.
     */
    private fun sandboxFile(path: String) = File(File(sandboxes, current.id), path)

    @Test
    fun gitCommandsReturnGitOutputAndRefreshTheState() {
        start("add")
        assertTrue(repo.commits.isEmpty())

        assertEquals(emptyList<String>(), run("git add README"))
        val commit = run("git commit -m \"First commit\"")
        // The hash part is matched with \w+ because it differs on every run. The actual line is
        // passed as the message so a failure shows it.
        assertTrue(commit.first(), commit.first().matches(Regex("""\[master \(root-commit\) \w+] First commit""")))
        assertEquals(1, repo.commits.size)
        assertEquals(setOf("master"), repo.branches.keys)
        assertEquals(listOf("First commit"), run("git log --format=%s"))
        assertEquals(emptyList<String>(), run("git status --porcelain"))

        // config commands take the config-only refresh
        run("git config user.name Bob")
        // repo.config must show the value right after the command, without a separate refresh
        // call.
        assertEquals("Bob", repo.config["user.name"])
        run("git tag v1")
        assertEquals(listOf("v1"), repo.tags)
    }

    @Test
    fun shellBuiltinsWorkOnSandboxFiles() {
        start("add")
        assertEquals(emptyList<String>(), run("mkdir docs"))
        // A second mkdir on the same name gives an error line instead of succeeding silently.
        assertEquals(listOf("mkdir: docs: File exists"), run("mkdir docs"))
        run("cd docs")
        assertEquals("docs", repo.currentDir)
        assertEquals(listOf("/sandbox/docs"), run("pwd"))

        assertEquals(emptyList<String>(), run("echo hello > notes.txt"))
        run("echo big world >> notes.txt")
        assertEquals(listOf("hello", "big world"), run("cat notes.txt"))
        // On disk the two echoes are joined by a single newline with no trailing newline, while
        // cat returns them as two separate lines.
        assertEquals("hello\nbig world", sandboxFile("docs/notes.txt").readText())
        run("echo replaced > notes.txt")
        assertEquals(listOf("replaced"), run("cat notes.txt"))
        assertEquals(listOf("plain words"), run("echo plain words"))

        run("touch empty")
        // touch on an existing file reports it rather than doing nothing.
        assertEquals(listOf("empty already exists"), run("touch empty"))
        assertEquals(listOf("empty", "notes.txt"), run("ls"))
        run("rm empty")
        assertEquals(listOf("notes.txt"), run("ls"))
        assertEquals(listOf("cat: empty: No such file"), run("cat empty"))
        assertEquals(listOf("rm: empty: No such file or directory"), run("rm empty"))
        assertEquals(
            listOf("Command not supported in prototype runtime. Try a git command or helper command."),
            run("frobnicate"),
        )
    }

    @Test
    fun builtinsAreKeptInsideTheSandbox() {
        start("add")
        run("mkdir sub")
        run("cd sub")
        run("cd ..")
        // cd .. from a subdirectory comes back to the root, which is stored as ".". One more cd ..
        // from there is refused.
        assertEquals(".", repo.currentDir)
        assertEquals(listOf("cd: ..: Permission denied"), run("cd .."))
        // The form without a space must be refused the same way as cd ..
        assertEquals(listOf("cd: ..: Permission denied"), run("cd.."))
        assertEquals(".", repo.currentDir)
        assertEquals(listOf("cd: nope: does not exist"), run("cd nope"))
        assertEquals(listOf("cd: README: Not a directory"), run("cd README"))

        // files next to the sandbox, in a sibling named like it too, are neither changed nor read
        val outside = File(sandboxes, "add-notes.txt").apply { writeText("keep") }
        // The sibling's name begins with the level id "add". A check that only compares path
        // strings by prefix would let it through, so each builtin here must still be denied.
        assertEquals(listOf("rm: ../add-notes.txt: Permission denied"), run("rm ../add-notes.txt"))
        assertEquals(listOf("echo: ../add-notes.txt: Permission denied"), run("echo lost > ../add-notes.txt"))
        assertEquals(listOf("cat: ../add-notes.txt: Permission denied"), run("cat ../add-notes.txt"))
        assertEquals(listOf("touch: ../new: Permission denied"), run("touch ../new"))
        assertEquals(listOf("mkdir: ../new: Permission denied"), run("mkdir ../new"))
        // After all the denied commands, the outside file still holds "keep" and no "new" entry
        // was created.
        assertEquals("keep", outside.readText())
        assertFalse(File(sandboxes, "new").exists())

        // a stored directory outside the sandbox falls back to the sandbox root
        repo = repo.copy(currentDir = "../..")
        // A stored currentDir that resolves above the sandbox is treated as the root, so pwd and
        // ls both answer for the root itself.
        assertEquals(listOf("/sandbox"), run("pwd"))
        assertEquals(listOf(".git", "README", "sub"), run("ls"))
    }

    @Test
    fun scriptsRunWithShAndAsExecutablesAndRefreshTheState() {
        start("checkout")
        // The single quotes keep $1 in the written script, and \$ stops Kotlin from treating it as
        // a template.
        run("echo 'echo ran \$1' > hi.sh")
        assertEquals(listOf("ran a"), run("sh hi.sh a"))
        // The same script also runs by path as an executable, taking b as its first argument.
        assertEquals(listOf("ran b"), run("./hi.sh b"))

        run("echo git branch from_script > branch.sh")
        run("./branch.sh")
        // A git command run inside a script must appear in the refreshed state, not only commands
        // typed directly.
        assertTrue(repo.branches.keys.toString(), "from_script" in repo.branches)

        assertEquals(listOf("sh: ../hi.sh: Permission denied"), run("sh ../hi.sh"))
        assertEquals(listOf("sh: gone.sh: No such file"), run("sh gone.sh"))
        assertEquals(listOf("usage: sh <script>"), run("sh"))
    }

    @Test
    fun environmentPrefixAppliesToThatGitCommandOnly() {
        start("checkout")
        // The variable applies only to this commit. The next commit, made without it, goes back to
        // the default author.
        run("GIT_AUTHOR_NAME=\"Ada Lovelace\" git commit --allow-empty -m by-ada")
        run("git commit --allow-empty -m by-default")
        // log lists newest first, so the default author comes before Ada.
        assertEquals(listOf("GitHug", "Ada Lovelace"), run("git log -2 --format=%an"))
        // The two empty commits plus the level's own history give 3, so the checkout level starts
        // with one commit.
        assertEquals(3, repo.commits.size)
        // assignments alone run nothing
        assertEquals(emptyList<String>(), run("GIT_AUTHOR_NAME=Nobody"))
        assertEquals(listOf("GitHug"), run("git log -1 --format=%an"))
    }

    @Test
    fun interactiveAddIsAnsweredLineByLine() {
        start("stage_lines")
        // An interactive add leaves a session in repo.nativeGitSession, and every later run line
        // is sent to it as an answer.
        val prompt = run("git add -p feature.rb")
        assertNotNull(repo.nativeGitSession)
        assertTrue(prompt.toString(), prompt.joinToString("\n").contains("Stage this hunk"))

        val help = run("?")
        assertNotNull("a help answer keeps the session open", repo.nativeGitSession)
        assertTrue(help.toString(), help.any { it.startsWith("y - stage this hunk") })

        // a blank line is an answer too: git asks again
        run("")
        assertNotNull("a blank line keeps the session open", repo.nativeGitSession)

        run("y")
        // Answering y to the only hunk ends the session and stages just that hunk.
        assertNull(repo.nativeGitSession)
        assertTrue(run("git diff --cached").contains("+This change belongs to the second feature"))
    }

    @Test
    fun commitMessageEditorCommitsTheEditedMessage() {
        start("commit")
        // With -m no editor is needed, so parsing yields null.
        assertNull(parseGitEditorInvocation("git commit -m done"))
        val invocation = parseGitEditorInvocation("git commit")!!
        assertEquals(GitEditorCommandKind.COMMIT_MESSAGE, invocation.kind)

        val template = runtime.gitEditorInitialContent(current, repo, invocation)
        assertTrue(template, template.contains("Please enter the commit message"))
        // reading the template must not commit anything
        assertEquals(listOf("A  README"), run("git status --porcelain"))

        // The template is appended below the new text. Git drops its comment lines, so only the
        // first line becomes the message.
        val result = runtime.executeGitEditorCommandWithResult(current, repo, invocation, "Written in editor\n$template")
        assertNull(result.nextEditor)
        assertEquals(1, result.repo.commits.size)
        repo = result.repo
        assertEquals(listOf("Written in editor"), run("git log --format=%s"))
        // The temporary message file is removed once the commit is done.
        assertFalse(sandboxFile(".git/GITHUG_ANDROID_EDITMSG").exists())
    }

    @Test
    fun rebaseTodoWithRewordsChainsToOneMessageEditorPerCommit() {
        start("rename_commit")
        val invocation = parseGitEditorInvocation("git rebase -i HEAD~2")!!
        assertEquals(GitEditorCommandKind.REBASE_TODO, invocation.kind)
        val todo = runtime.gitEditorInitialContent(current, repo, invocation)
        assertTrue(todo, todo.startsWith("pick ") && todo.lines()[1].endsWith("Second commit"))
        assertFalse("capturing the todo must not leave a rebase running", sandboxFile(".git/rebase-merge").exists())

        // Turning every pick into reword makes the runtime return a message editor for each commit
        // in turn, starting with the oldest.
        val first = runtime.executeGitEditorCommandWithResult(current, repo, invocation, todo.replace("pick ", "reword "))
        val firstEditor = first.nextEditor!!
        assertEquals(GitEditorCommandKind.COMMIT_MESSAGE, firstEditor.invocation.kind)
        assertEquals("git commit --amend", firstEditor.invocation.command)
        // The editor opens with that commit's current message as its starting text.
        assertTrue(firstEditor.content, firstEditor.content.startsWith("First coommit"))

        // Each answer is given the repo from the previous step, and the chain goes on until
        // nextEditor is null.
        val second = runtime.executeGitEditorCommandWithResult(current, first.repo, firstEditor.invocation, "First commit\n")
        val secondEditor = second.nextEditor!!
        assertTrue(secondEditor.content, secondEditor.content.startsWith("Second commit"))

        val last = runtime.executeGitEditorCommandWithResult(current, second.repo, secondEditor.invocation, "Second commit, reworded\n")
        assertNull(last.nextEditor)
        repo = last.repo
        assertEquals(listOf("Second commit, reworded", "First commit", "Initial commit"), run("git log --format=%s"))
        assertFalse(sandboxFile(".git/rebase-merge").exists())
        // Once the rebase finishes, HEAD is back on master and the rebase-merge directory is gone.
        assertEquals("master", repo.headBranch)
    }

    @Test
    fun visualEditorReadsAndWritesOnlyInsideTheSandbox() {
        start("add")
        val path = parseVisualEditorInvocation("vim notes/todo.txt")!!.path!!
        val (saved, output) = runtime.writeEditorFile(current, repo, path, "line\n")
        assertEquals(listOf("Saved notes/todo.txt"), output)
        assertEquals("line\n", sandboxFile("notes/todo.txt").readText())
        // Both editor calls return a pair of file text and error lines, and an empty list means
        // success.
        assertEquals("line\n" to emptyList<String>(), runtime.readEditorFile(current, saved, path))
        // paths resolve against the current directory
        assertEquals("line\n" to emptyList<String>(), runtime.readEditorFile(current, repo.copy(currentDir = "notes"), "todo.txt"))

        // A file that does not exist reads as empty text with no error, so the editor can create
        // it.
        assertEquals("" to emptyList<String>(), runtime.readEditorFile(current, repo, "new.txt"))
        assertEquals(listOf("editor: notes: Is a directory"), runtime.readEditorFile(current, repo, "notes").second)
        assertEquals(listOf("editor: notes: Is a directory"), runtime.writeEditorFile(current, repo, "notes", "x").second)
        assertEquals(listOf("editor: ../x: Permission denied"), runtime.readEditorFile(current, repo, "../x").second)
        assertEquals(listOf("editor: ../x: Permission denied"), runtime.writeEditorFile(current, repo, "../x", "x").second)
        assertFalse(File(sandboxes, "x").exists())
    }

    @Test
    fun gitHelpShowsTheCommandsUsageText() {
        start("add")
        val topic = parseGitHelpInvocation("git help log")!!.topic
        // "git help log" and "git log --help" must give the same topic, so both open the same
        // page.
        assertEquals(topic, parseGitHelpInvocation("git log --help")!!.topic)
        val page = runtime.gitManPage(current, repo, topic)
        assertTrue(page, page.startsWith("usage: git log"))
        assertTrue(page, page.contains("--use-mailmap"))
    }

    @Test
    fun tabCompletionOffersPathsFromTheCurrentDirectory() {
        start("add")
        run("mkdir docs")
        run("touch docs/guide.md")
        val all = runtime.completionCandidates(current, repo, directoriesOnly = false)
        // The runtime's candidate list is then narrowed by the typed command and the word being
        // completed.
        assertEquals(listOf("README"), contextualCompletionCandidates(all, "git add ", "RE", false))
        // A word typed with ./ keeps that prefix and can reach files in subdirectories.
        assertEquals(listOf("./docs/guide.md"), contextualCompletionCandidates(all, "cat ", "./docs/g", false))

        val dirs = runtime.completionCandidates(current, repo, directoriesOnly = true)
        // With directoriesOnly, every candidate ends with a slash.
        assertTrue(dirs.toString(), dirs.all { it.endsWith("/") })
        assertEquals(listOf("docs/"), contextualCompletionCandidates(dirs, "cd ", "d", true))

        run("cd docs")
        // After cd, candidates are relative to docs, and each is offered both bare and with ./ in
        // front.
        assertEquals(listOf("guide.md", "./guide.md"), runtime.completionCandidates(current, repo, directoriesOnly = false))
    }
}
