/*
 * Lists two play modes, each paired with a fixed label string.
 */
package solutions.tretter.githugandroid

enum class PlayMode(val label: String) {
    CLI_ONLY(""),
    VISUAL("VISUAL"),
}
