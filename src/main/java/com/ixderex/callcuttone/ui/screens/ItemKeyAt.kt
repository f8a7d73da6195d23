package com.ixderex.callcuttone.ui.screens

/** Dispatcher that maps an index to a stable key for item at that index. */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws before key is ever called.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
