package com.ixderex.callcuttone.ui.screens

/** Dispatcher that maps an index to a content type for item at that index. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType is ever called.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
