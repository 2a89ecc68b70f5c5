package solutions.tretter.githugandroid

fun grepLevel(): Level = level(
    id = "grep",
    title = "Grep",
    description = "Your project's deadline approaches, you should evaluate how many TODOs are left in your code",
    hints = listOf("You want to research the `git grep` command."),
    commandSuggestions = listOf("git grep TODO"),
    setup = {
        RepoState(
            initialized = true,
            files = listOf(
                GitFile(name = "app.rb", content = grepLevelAppRb(), tracked = true),
                GitFile(name = "config.rb", content = grepLevelConfigRb(), tracked = true),
            ),
            commits = listOf(CommitNode("0000001", "Add application files.")),
            branches = mapOf("master" to 1),
        )
    },
    validator = commandAnswer("4"),
    testCases = listOf(levelTestCase("answer todo count", "4")),
    setupChecks = listOf(
        levelSetupCheck(
            name = "upstream TODO files are present",
            failureMessage = "grep should start with upstream app.rb and config.rb TODO entries.",
            predicate = { repo ->
                repo.files
                    .firstOrNull { it.name == "app.rb" }
                    ?.content
                    ?.contains("# TODO Make site url variable.") == true &&
                    repo.files
                        .firstOrNull { it.name == "config.rb" }
                        ?.content
                        ?.contains("# TODO Move password to a configuration file.") == true
            },
        ),
    ),
    nativeSetup = {
        resetFiles()
        write("app.rb", grepLevelAppRb())
        write("config.rb", grepLevelConfigRb())
        addCommit("Add application files.", "app.rb", "config.rb")
        true
    },
)

private fun grepLevelAppRb(): String =
    "require 'sinatra'\nrequire 'oauth2'\nrequire 'json'\nenable :sessions\n\n# TODO Make site url variable.\ndef client\n  OAuth2::Client.new(\"YOUR_CLIENT_ID\", \"YOUR_CLIENT_SECRET\", :site => \"http://localhost:3000\")\nend\n\nget \"/auth/test\" do\n  redirect client.auth_code.authorize_url(:redirect_uri => redirect_uri)\nend\n\nget '/auth/test/callback' do\n  access_token = client.auth_code.get_token(params[:code], :redirect_uri => redirect_uri)\n  session[:access_token] = access_token.token\n  @message = \"Successfully authenticated with the server\"\n  erb :success\nend\n\nget '/yet_another' do\n  @message = get_response('data.json')\n  erb :success\nend\n\nget '/another_page' do\n  @message = get_response('server.json')\n  erb :another\nend\n\n# TODO Make API version variable.\ndef get_response(url)\n  access_token = OAuth2::AccessToken.new(client, session[:access_token])\n  JSON.parse(access_token.get(\"/api/v1/#{url}\").body)\nend\n\n# TODO Redirecting queries could be useful.\ndef redirect_uri\n  uri = URI.parse(request.url)\n  uri.path = '/auth/test/callback'\n  uri.query = nil\n  uri.to_s\nend\n"

private fun grepLevelConfigRb(): String =
    "class Config\n  attr_accessor :name, :password\n  def initialize(name, password = nil, options = {})\n    @name = name\n    # TODO Move password to a configuration file.\n    @password = password || \"changeme\"\n\n    if options[:downcase]\n      @name.downcase!\n    end\n\n    if options[:upcase]\n      @name.upcase!\n    end\n\n  end\nend\n"
