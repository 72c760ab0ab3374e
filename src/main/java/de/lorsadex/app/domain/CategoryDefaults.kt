/*
 * Defines the built-in category tree and turns an id into a breadcrumb label by following parent
 * links up to the root.
 */
package de.lorsadex.app.domain

object CategoryDefaults {
    val all = listOf(
        Category("food", "Lebensmittel"),
        Category("sweets", "Süßigkeiten und Kalorienbomben", "food"),
        Category("cleaning", "Waschen und Reinigen"),
        Category("stationery", "Schreibwaren"),
        Category("fuel", "Treibstoff"),
        Category("house", "Haus"),
        Category("energy", "Energie", "house"),
        Category("heating_oil", "Heizöl", "energy"),
        Category("gas", "Gas", "energy"),
        Category("electricity", "Strom", "energy"),
        Category("other", "Sonstiges"),
    )

    /**
     * For example, "gas" walks gas → energy → house, collects the names Gas, Energie and Haus, and
     * reverses them into "Haus › Energie › Gas". A null or unknown id yields the "other" name, or
     * "Sonstiges" if there is none. A parentId missing from the list ends the walk.
     */
    fun label(id: String?, categories: List<Category> = all): String {
        val byId = categories.associateBy { it.id }
        val category = byId[id] ?: return byId["other"]?.name ?: "Sonstiges"
        val parts = mutableListOf<String>()
        // Tracks visited ids so a parent cycle cannot loop forever.
        val seen = mutableSetOf<String>()
        var current: Category? = category
        while (current != null && seen.add(current.id)) {
            parts += current.name.ifBlank { current.id }
            current = current.parentId?.let(byId::get)
        }
        return parts.asReversed().joinToString(" › ")
    }
}
