package solutions.tretter.githugandroid

/** Identifies a pane of the workspace together with its display title. */
enum class PaneId(val title: String) { LEVELS("Levels"), VISUAL("Visual"), EXERCISE("Exercise"), TERMINAL("Terminal") }
