/*
 * Defines the blame level. The in-memory RepoState and the native setup both end with the
 * config.rb text from blameLevelFinalConfigRb. The native setup also replays five commits by three
 * authors, so `git blame config.rb` has real history to attribute. The answer is checked as typed
 * text against the author of the line that sets a default password. A setup check looks for that
 * line in the repo.
 */
package solutions.tretter.githugandroid

fun blameLevel(): Level =
    level(
        id = "blame",
        title = "Blame",
        description = "Identify who put a password inside the file `config.rb`.",
        hints = listOf(
            "You want to research the `git blame` command.",
        ),
        commandSuggestions = listOf("git blame config.rb"),
        setup = {
            RepoState(
                initialized = true,
                commits = listOf(
                    CommitNode("0000001", "added more options (no really)"),
                    CommitNode("0000002", "added more options"),
                    CommitNode("0000003", "added password"),
                    CommitNode("0000004", "added options"),
                    CommitNode("0000005", "added config with name"),
                ),
                branches = mapOf("master" to 5),
                files = listOf(
                    GitFile(
                        "config.rb",
                        blameLevelFinalConfigRb(),
                        tracked = true,
                    ),
                ),
            )
        },
        validator = commandAnswer("Spider Man"),
        testCases = listOf(
            levelTestCase("answer author", "Spider Man"),
        ),
        nativeSetup = {
            resetFiles()
            write(
                "config.rb",
                "class Config\n" +
                    "  def initialize(name)\n" +
                    "    @name = name\n" +
                    "  end\n" +
                    "end\n",
            )
            addCommit(
                "added config with name",
                "config.rb",
                author = "Sam Carter <sam@repo.example>",
            )
            write(
                "config.rb",
                "class Config\n" +
                    "  def initialize(name, options = {})\n" +
                    "    @name = name\n" +
                    "\n" +
                    "    if options[:downcase]\n" +
                    "      @name.downcase!\n" +
                    "    end\n" +
                    "\n" +
                    "  end\n" +
                    "end\n",
            )
            addCommit(
                "added options",
                "config.rb",
                author = "Spider Man <spidey-sense@tingling.example>",
            )
            write(
                "config.rb",
                "class Config\n" +
                    "  attr_accessor :name, :password\n" +
                    "  def initialize(name, password = nil, options = {})\n" +
                    "    @name = name\n" +
                    "\n" +
                    "    if options[:downcase]\n" +
                    "      @name.downcase!\n" +
                    "    end\n" +
                    "\n" +
                    "  end\n" +
                    "end\n",
            )
            addCommit(
                "added password",
                "config.rb",
                author = "Bruce Banner <hulk@smash.example>",
            )
            write(
                "config.rb",
                "class Config\n" +
                    "  attr_accessor :name, :password\n" +
                    "  def initialize(name, password = nil, options = {})\n" +
                    "    @name = name\n" +
                    "    @password = password || \"i<3evil\"\n" +
                    "\n" +
                    "    if options[:downcase]\n" +
                    "      @name.downcase!\n" +
                    "    end\n" +
                    "\n" +
                    "  end\n" +
                    "end\n",
            )
            addCommit(
                "added more options",
                "config.rb",
                author = "Spider Man <spidey-sense@tingling.example>",
            )
            write("config.rb", blameLevelFinalConfigRb())
            addCommit(
                "added more options (no really)",
                "config.rb",
                author = "Sam Carter <sam@repo.example>",
            )
            true
        },
        setupChecks = listOf(
            levelSetupCheck(
                name = "upstream password line is present",
                failureMessage = "blame should start with upstream config.rb password line.",
            ) { repo ->
                repo.files.firstOrNull { file -> file.name == "config.rb" }
                    ?.content
                    ?.contains("@password = password || \"i<3evil\"")
                    ?: false
            },
        ),
    )

/**
 * Both the in-memory file and the final native commit use this text, so the two setups agree. It
 * differs from the previous commit's version only by the `options[:upcase]` block.
 */
private fun blameLevelFinalConfigRb(): String =
    "class Config\n" +
        "  attr_accessor :name, :password\n" +
        "  def initialize(name, password = nil, options = {})\n" +
        "    @name = name\n" +
        "    @password = password || \"i<3evil\"\n" +
        "\n" +
        "    if options[:downcase]\n" +
        "      @name.downcase!\n" +
        "    end\n" +
        "\n" +
        "    if options[:upcase]\n" +
        "      @name.upcase!\n" +
        "    end\n" +
        "\n" +
        "  end\n" +
        "end\n"
