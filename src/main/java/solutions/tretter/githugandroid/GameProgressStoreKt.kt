@file:JvmName("GameProgressStoreKt")

package solutions.tretter.githugandroid

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Process-wide delegate backing GameProgressStore; the file name must stay stable or saved
 * progress is lost.
 */
internal val Context.gameProgressDataStore by preferencesDataStore(name = "game_progress_preferences")
