/*
 * Holds an ordered list of commands under a test case name.
 */
package solutions.tretter.githugandroid

data class LevelTestCase(
    val name: String,
    val commands: List<String>,
)
