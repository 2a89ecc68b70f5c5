/*
 * sampleLevels returns the full level list from allGithugLevels unchanged.
 */
package solutions.tretter.githugandroid

fun sampleLevels(): List<Level> = allGithugLevels()
