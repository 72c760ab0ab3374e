/*
 * Assigns a category id to each receipt line by reducing its name to a comparison key, then trying
 * remembered rules, fuel lines and keyword patterns in turn. The same key function normalizes rule
 * names and line names, so both compare in one form. Every id that apply writes is one of the
 * given categories or null.
 */
package de.lorsadex.app.domain

import java.text.Normalizer
import java.util.Locale

object Categorization {
    /**
     * NFKD splits letters such as ä into a base letter and a mark, and the marks are then removed.
     * ß has no such split, so it is replaced by hand after lowercasing. For example, "WC-Reiniger"
     * becomes "wc reiniger" and "Gummibärchen" becomes "gummibarchen".
     */
    fun key(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFKD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .replace("ß", "ss")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    fun apply(
        receipt: Receipt,
        rules: Map<String, String> = emptyMap(),
        categories: List<Category> = CategoryDefaults.all,
        preserveExisting: Boolean = true,
    ): Receipt {
        // Any id outside this set is treated as unassigned.
        val valid = categories.mapTo(mutableSetOf()) { it.id }
        // Rules with a blank key or an unknown target id are dropped. If two names reduce to the
        // same key, such as "Milch" and "milch", toMap keeps the last one.
        val normalizedRules = rules.mapNotNull { (name, id) ->
            key(name).takeIf { it.isNotBlank() && valid.contains(id) }?.let { it to id }
        }.toMap()
        val lines = receipt.lines.map { line ->
            if (preserveExisting && line.categoryId in valid) return@map line
            val name = key(line.name)
            // Remembered rules win, then fuel lines, then keyword matches, then "other".
            val suggested = normalizedRules[name]
                ?: if (line.isFuel && valid.contains("fuel")) "fuel"
                else keywords.firstOrNull { (category, pattern) ->
                    valid.contains(category) && pattern.containsMatchIn(name)
                }?.first
                ?: "other".takeIf { valid.contains(it) }
            // This is null when nothing matches and "other" is not among the categories.
            line.copy(categoryId = suggested)
        }
        return receipt.copy(lines = lines)
    }

    /**
     * The first matching entry in list order wins, so "schokolade" goes to sweets before food. The
     * patterns are spelled without umlauts because key strips marks, and the ae forms catch names
     * typed that way. The \b anchors limit matches to whole words of the key, so "milchreis"
     * matches neither milch nor reis.
     */
    private val keywords: List<Pair<String, Regex>> = listOf(
        "sweets" to "(?:schokolade|schokoriegel|schokokekse|kekse|pralinen|gummibarchen|gummibaerchen|fruchtgummi|bonbons?|chips|eiscreme|speiseeis|nougat|sussigkeiten|suessigkeiten)",
        "heating_oil" to "heiz(?:ol|oel)",
        "electricity" to "(?:strom|stromkosten|stromlieferung|stromabschlag|elektrizitat)",
        "gas" to "(?:erdgas|flussiggas|propangas|butangas|gas|gaskosten|gaslieferung|gasabschlag)",
        "cleaning" to "(?:(?:fein|voll|color)?waschmittel|spulmittel|spulmaschinentabs|spultabs|weichspuler|allzweckreiniger|glasreiniger|badreiniger|wc reiniger|reinigungsmittel|putzmittel|toilettenpapier|kuchenrolle)",
        "stationery" to "(?:schreibwaren|kugelschreiber|bleistift|buntstifte?|filzstifte?|kopierpapier|druckerpapier|briefumschlage?|briefumschlaege?|notiz(?:block|buch)|schulheft|schreibheft|radiergummi|textmarker)",
        "food" to "(?:milch|haferdrink|sojadrink|brot|brotchen|broetchen|franzbrotchen|franzbroetchen|croissant|eier|ei|butter|margarine|joghurt|jogurt|quark|quarkballchen|quarkbaellchen|kase|kaese|frischkase|frischkaese|mozzarella|mehl|zucker|salz|nudeln|pasta|reis|kartoffeln|speiskartoffeln|apfel|aepfel|bananen?|tomaten|cherrydatteltomaten|heidelbeeren|erdbeeren|kohlrabi|karotten|gurken?|salat|fleisch|brustfilet|putenbrustfilet|hahnchen|haehnchen|wurst|schinken|fisch|lachs|thunfisch|leinol|leinoel|olivenol|olivenoel|kaffee|kaffeegetrank|kaffeegetraenk|tee|wasser|mineralwasser|saft|bier|wein|schokolade|kekse|saltletts|chips)",
        "house" to "(?:blumenerde?|luftsprudler|armatur|schrauben?|dubel|duebel|werkzeug|gluhbirne|gluehbirne|leuchtmittel|pflanzerde|siedlungsabfalle|siedlungsabfaelle)",
    ).map { (category, pattern) -> category to "\\b(?:$pattern)\\b".toRegex() }
}
