package com.briravan.sub.navigation

// Default content type for support ticket list items: none.
internal object SupportItemNullContentType : (Any?) -> Any? {

    /**
     * Null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
