/*
 * Persists a PaneLayout in a preferences DataStore as three delimited strings and exposes it as a
 * stream of decoded layouts. save writes pane order and collapsed panes as comma-joined names, and
 * weights as semicolon-separated name:weight pairs. layoutFlow decodes each snapshot, skipping
 * unknown names and filling gaps from defaultPaneLayout().
 */
package solutions.tretter.githugandroid

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import java.io.IOException

private val Context.paneLayoutDataStore: DataStore<Preferences> by preferencesDataStore(name = "pane_layout_preferences")

class PaneLayoutStore(private val context: Context) {
    private val dataStore = context.applicationContext.paneLayoutDataStore

    private val orderKey = stringPreferencesKey("pane_order")
    private val collapsedKey = stringPreferencesKey("pane_collapsed")
    private val weightsKey = stringPreferencesKey("pane_weights")

    val layoutFlow: Flow<PaneLayout> = dataStore.data
        .catch { error ->
            // Unreadable storage falls back to empty preferences; other errors propagate.
            if (error is IOException) {
                emit(emptyPreferences())
            } else {
                throw error
            }
        }
        .map(::decodeLayout)

    suspend fun save(layout: PaneLayout) {
        dataStore.edit { preferences ->
            preferences[orderKey] = layout.order.joinToString(",") { it.name }
            preferences[collapsedKey] = layout.collapsed.joinToString(",") { it.name }
            // Weights follow the order list, and a pane with no weight is stored as 1; for
            // example, order [X, Y] with only X at 2 gives "X:2.0;Y:1.0".
            preferences[weightsKey] = layout.order.joinToString(";") { paneId ->
                "${paneId.name}:${layout.weights[paneId] ?: 1f}"
            }
        }
    }

    private fun decodeLayout(preferences: Preferences): PaneLayout {
        val defaultLayout = defaultPaneLayout()
        // Saved names come first in their stored sequence, then every PaneId not among them in
        // declaration order. Names that match no PaneId are dropped.
        val order = preferences[orderKey]
            ?.split(',')
            ?.mapNotNull { name -> PaneId.entries.firstOrNull { it.name == name } }
            ?.let { saved -> saved + PaneId.entries.filterNot { it in saved } }
            ?.ifEmpty { defaultLayout.order }
            ?: defaultLayout.order

        // Unknown names are skipped, and a missing key means no pane is collapsed.
        val collapsed = preferences[collapsedKey]
            ?.split(',')
            ?.mapNotNull { name -> PaneId.entries.firstOrNull { it.name == name } }
            ?.toSet()
            ?: emptySet()

        val weights = preferences[weightsKey]
            ?.split(';')
            ?.mapNotNull { entry ->
                val parts = entry.split(':', limit = 2)
                val paneId = PaneId.entries.firstOrNull { it.name == parts.getOrNull(0) }
                val weight = parts.getOrNull(1)?.toFloatOrNull()
                if (paneId == null || weight == null) {
                    null
                } else {
                    // Entries without a known pane or a parsable number are skipped, and small
                    // weights are raised to 0.6, so a stored 0.2 decodes as 0.6.
                    paneId to weight.coerceAtLeast(0.6f)
                }
            }
            ?.toMap()
            ?: emptyMap()

        return PaneLayout(
            order = order,
            collapsed = collapsed,
            weights = PaneId.entries.associateWith { paneId ->
                weights[paneId] ?: defaultLayout.weights.getValue(paneId)
            },
        )
    }
}
