/*
 * Builds the diff exercise, where the answer is the number of the one changed line in app.rb.
 * setup describes the resulting repository as data. nativeSetup produces it step by step: it
 * writes the baseline, commits it, then overwrites it with the modified text, so the change stays
 * uncommitted for git diff to show. Both paths take the modified file from the same function.
 */
package solutions.tretter.githugandroid

internal fun diffLevel(): Level =
    level(
        id = "diff",
        title = "Diff",
        description =
            "Since your last commit, file `app.rb` was modified. Find out which line has changed.",
        hints = listOf("You are looking for the difference since your last commit."),
        commandSuggestions = listOf("git diff"),
        setup = {
            RepoState(
                initialized = true,
                files = listOf(
                    GitFile(
                        name = "app.rb",
                        content = diffLevelModifiedAppRb(),
                        tracked = true,
                    ),
                ),
                commits = listOf(
                    CommitNode(
                        id = "0000001",
                        message = "added app.rb",
                    ),
                ),
                branches = mapOf("master" to 1),
            )
        },
        validator = commandAnswer("26"),
        testCases = listOf(levelTestCase("answer changed line", "26")),
        setupChecks = listOf(
            levelSetupCheck(
                name = "upstream changed line is present",
                failureMessage = "diff should start with app.rb modified to use server.json on the changed line.",
                predicate = { repo ->
                    repo.files.firstOrNull { it.name == "app.rb" }?.content
                        ?.contains("@message = get_response('server.json')") == true
                },
            ),
        ),
        nativeSetup = {
            resetFiles()
            write("app.rb", diffLevelBaselineAppRb())
            addCommit("added app.rb", "app.rb")
            write("app.rb", diffLevelModifiedAppRb())
            true
        },
    )

/**
 * trimIndent drops the shared indentation and the blank first and last lines, so the appended
 * newline leaves the file with exactly one trailing line break.
 */
internal fun diffLevelBaselineAppRb(): String =
    """
    require 'sinatra'
    require 'oauth2'
    require 'json'
    enable :sessions

    def client
      OAuth2::Client.new("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", :site => "http://localhost:3000")
    end

    get "/auth/test" do
      redirect client.auth_code.authorize_url(:redirect_uri => redirect_uri)
    end

    get '/auth/test/callback' do
      access_token = client.auth_code.get_token(params[:code], :redirect_uri => redirect_uri)
      session[:access_token] = access_token.token
      @message = "Successfully authenticated with the server"
      erb :success
    end

    get '/yet_another' do
      @message = get_response('data.json')
      erb :success
    end
    get '/another_page' do
      @message = get_response('data.json')
      erb :another
    end

    def get_response(url)
      access_token = OAuth2::AccessToken.new(client, session[:access_token])
      JSON.parse(access_token.get("/api/v1/#{url}").body)
    end


    def redirect_uri
      uri = URI.parse(request.url)
      uri.path = '/auth/test/callback'
      uri.query = nil
      uri.to_s
    end
    """.trimIndent() + "\n"

/**
 * The old value includes the '/another_page' route line, so only that route's data.json call
 * changes and the identical call under '/yet_another' stays. If the baseline is edited so this
 * text no longer matches, replace returns the text unchanged and the setup check fails.
 */
internal fun diffLevelModifiedAppRb(): String =
    diffLevelBaselineAppRb().replace(
        oldValue =
            """
            get '/another_page' do
              @message = get_response('data.json')
            """.trimIndent(),
        newValue =
            """
            get '/another_page' do
              @message = get_response('server.json')
            """.trimIndent(),
    )
