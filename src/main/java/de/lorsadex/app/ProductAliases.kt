/*
 * Keeps a map from variant keys to canonical product names as one JSON object string in shared
 * preferences, and mirrors it in a StateFlow. Save, remove and replace each run under a lock
 * shared by all instances: they reread the stored map, validate the merged result, write it and
 * publish it at once. A change listener also rereads the stored value whenever that key changes,
 * so close must be called to unregister it. The companion functions validate a map and resolve a
 * name through it without touching storage.
 */
package de.lorsadex.app

import android.content.Context
import android.content.SharedPreferences
import de.lorsadex.app.domain.Categorization
import java.util.Collections
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Local, explicit product variant mapping, stored in shared preferences. Stored data that does
 * not validate is read as an empty mapping.
 */
class ProductAliases(context: Context) : AutoCloseable {
    companion object {
        const val PREFERENCES_NAME = "belegbox_product_aliases"
        const val ALIASES_KEY = "aliases"
        /**
         * Lives in the companion, so two instances in one process never interleave their
         * read-modify-write cycles.
         */
        private val writeLock = Any()

        /**
         * Returns a read-only copy sorted by key, whose keys are Categorization.key of each
         * variant and whose values are trimmed targets with whitespace runs collapsed to one
         * space; throws IllegalArgumentException on blank names, a self-mapping, conflicting
         * targets or a loop.
         */
        fun validated(map: Map<String, String>): Map<String, String> {
            val normalized = sortedMapOf<String, String>()
            map.forEach { (variantName, canonicalName) ->
                val variantKey = Categorization.key(variantName)
                val targetName = canonicalName.trim().replace(Regex("\\s+"), " ")
                val targetKey = Categorization.key(targetName)
                require(variantKey.isNotBlank() && targetKey.isNotBlank()) {
                    "Artikelname und Zielname dürfen nicht leer sein."
                }
                // Compared by key, not by raw text, so a target whose key equals the variant's key
                // is refused.
                require(variantKey != targetKey) { "Variante und Zielname müssen verschieden sein." }
                val previous = normalized[variantKey]
                // Two raw variant names may yield one key; that is accepted only when their
                // normalized targets are equal.
                require(previous == null || previous == targetName) {
                    "Eine Artikelvariante hat mehrere unterschiedliche Ziele."
                }
                normalized[variantKey] = targetName
            }
            // Follows target keys from each start until a key has no entry; a repeated key is a
            // cycle, e.g. a→b, b→a fails when a is seen again.
            normalized.keys.forEach { startKey ->
                val visited = mutableSetOf<String>()
                var currentKey = startKey
                while (normalized.containsKey(currentKey)) {
                    require(visited.add(currentKey)) { "Diese Artikelzuordnung würde einen Kreis erzeugen." }
                    currentKey = Categorization.key(normalized.getValue(currentKey))
                }
            }
            // The LinkedHashMap copy keeps the sorted key order.
            return Collections.unmodifiableMap(LinkedHashMap(normalized))
        }

        /** Follows the alias chain for [name]; falls back to [name] itself on a cycle or blank target. */
        fun resolve(name: String, map: Map<String, String>): String {
            var displayName = name
            var currentKey = Categorization.key(name)
            if (currentKey.isBlank()) return name
            val visited = mutableSetOf<String>()
            // Tries a direct lookup first, then compares the key of each raw map key, so maps that
            // did not pass through validated still resolve. A missing entry returns the last name
            // reached.
            while (visited.add(currentKey)) {
                val nextName = map[currentKey]
                    ?: map.entries.firstOrNull { Categorization.key(it.key) == currentKey }?.value
                    ?: return displayName
                if (Categorization.key(nextName).isBlank()) return name
                displayName = nextName.trim().replace(Regex("\\s+"), " ")
                currentKey = Categorization.key(displayName)
            }
            return name
        }
    }

    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * read() runs before the listener is registered and yields an empty map for stored data that
     * fails validation.
     */
    private val mutableAliases = MutableStateFlow(read())
    val aliases: StateFlow<Map<String, String>> = mutableAliases.asStateFlow()
    /**
     * A null key is also accepted, so a notification without a key name triggers a reread as well.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key == ALIASES_KEY) mutableAliases.value = read()
    }

    init {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun save(variantName: String, canonicalName: String) {
        synchronized(writeLock) {
            val fromKey = Categorization.key(variantName)
            require(fromKey.isNotBlank()) { "Bitte einen Artikelnamen für die Variante angeben." }
            // The merged map is validated before writing, so a cycle, conflict or blank target
            // throws and nothing is stored.
            write(validated(read() + (fromKey to canonicalName)))
        }
    }

    fun remove(variantName: String) {
        synchronized(writeLock) {
            val fromKey = Categorization.key(variantName)
            require(fromKey.isNotBlank()) { "Bitte einen Artikelnamen für die Variante angeben." }
            val current = read()
            // An absent key writes nothing and publishes nothing.
            if (current.containsKey(fromKey)) write(current - fromKey)
        }
    }

    fun replace(map: Map<String, String>) {
        synchronized(writeLock) { write(validated(map)) }
    }

    override fun close() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    private fun read(): Map<String, String> = try {
        val root = JSONObject(preferences.getString(ALIASES_KEY, "{}") ?: "{}")
        // A non-string JSON value throws inside the mapping, so the whole stored map is dropped
        // rather than partly kept.
        validated(root.keys().asSequence().associateWith { key ->
            root.get(key) as? String
                ?: throw IllegalArgumentException("Eine Artikelzuordnung enthält keinen gültigen Zielnamen.")
        })
    } catch (_: Throwable) {
        emptyMap()
    }

    private fun write(aliases: Map<String, String>) {
        // Validated again even when the caller already did so, so the stored JSON always holds
        // normalized keys.
        val normalized = validated(aliases)
        val root = JSONObject()
        normalized.forEach { (fromKey, toName) -> root.put(fromKey, toName) }
        // apply() persists asynchronously while the flow updates right away; the listener's later
        // reread yields the same map.
        preferences.edit().putString(ALIASES_KEY, root.toString()).apply()
        mutableAliases.value = normalized
    }
}
