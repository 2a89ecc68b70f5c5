/*
 * Persists game progress in a Preferences DataStore and exposes it as a Flow of GameProgress
 * snapshots. Writes go through saveProgress and saveShowHelpOnStart, each editing its own keys, so
 * saving progress leaves the help flag untouched and the reverse. progressFlow decodes the stored
 * preferences into a fresh GameProgress each time the DataStore emits. Completed level ids are
 * kept as one comma-joined string and decoded back into a set.
 */
package solutions.tretter.githugandroid

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The property delegate gives one DataStore per process for this file name, and the store reads it
 * through applicationContext so every instance shares it.
 */
internal val Context.gameProgressDataStore by preferencesDataStore(name = "game_progress_preferences")

class GameProgressStore(
    private val context: Context,
) {
    init {
        AppLog.d("ProgressStore", "GameProgressStore initialized")
    }

    private val dataStore = context.applicationContext.gameProgressDataStore
    private val completedLevelsKey = stringPreferencesKey("completed_levels")
    private val activeLevelIdKey = stringPreferencesKey("active_level_id")
    private val showHelpOnStartKey = booleanPreferencesKey("show_help_on_start")

    val progressFlow: Flow<GameProgress> = dataStore.data
        .catch { error ->
            if (error is IOException) {
                AppLog.e("ProgressStore", "Failed reading progress preferences, using defaults", error)
                // Only IOException is absorbed here. Emitting empty preferences makes the map
                // below produce all defaults: no completed levels, no active level, help shown.
                // Any other error reaches the collector.
                emit(emptyPreferences())
                return@catch
            }
            throw error
        }
        .map { preferences ->
            val completedLevels =
                (preferences[completedLevelsKey]
                    ?.split(',')
                    ?.map { it.trim() }
                    ?.filter { it.isNotEmpty() }
                    ?.toSet()).orEmpty()
            // A blank stored id reads as null, matching saveProgress, which removes the key for a
            // null or blank id.
            val activeLevelId = preferences[activeLevelIdKey]?.takeIf { it.isNotBlank() }
            val showHelpOnStart = preferences[showHelpOnStartKey] ?: true
            AppLog.d(
                "ProgressStore",
                "Loaded progress completed=${completedLevels.sorted()} " +
                    "activeLevelId=$activeLevelId showHelpOnStart=$showHelpOnStart",
            )
            GameProgress(
                completedLevels = completedLevels,
                activeLevelId = activeLevelId,
                showHelpOnStart = showHelpOnStart,
            )
        }

    suspend fun saveProgress(
        completedLevels: Set<String>,
        activeLevelId: String?,
    ) {
        dataStore.edit { preferences ->
            preferences[completedLevelsKey] = completedLevels.joinToString(",")
            if (activeLevelId.isNullOrBlank()) {
                preferences.remove(activeLevelIdKey)
            } else {
                preferences[activeLevelIdKey] = activeLevelId
            }
        }
        AppLog.d("ProgressStore", "Saved progress completed=${completedLevels.sorted()} activeLevelId=$activeLevelId")
    }

    suspend fun saveShowHelpOnStart(showHelpOnStart: Boolean) {
        dataStore.edit { preferences ->
            preferences[showHelpOnStartKey] = showHelpOnStart
        }
        AppLog.d("ProgressStore", "Saved showHelpOnStart=$showHelpOnStart")
    }

    data class GameProgress(
        val completedLevels: Set<String> = emptySet(),
        val activeLevelId: String? = null,
        val showHelpOnStart: Boolean = true,
    )
}
