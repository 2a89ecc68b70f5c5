/*
 * Records one match in man page text: start, end, line and column.
 */
package solutions.tretter.githugandroid

data class ManPageMatch(
    val start: Int,
    val end: Int,
    val lineIndex: Int,
    val columnIndex: Int
)
