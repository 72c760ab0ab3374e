/*
 * Names a category, and parentId optionally nests it under another category.
 */
package de.lorsadex.app.domain

data class Category(val id: String, val name: String, val parentId: String? = null)
