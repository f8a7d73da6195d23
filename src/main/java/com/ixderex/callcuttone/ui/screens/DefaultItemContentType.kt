package com.ixderex.callcuttone.ui.screens

/** Default content type provider: null for every item. */
object DefaultItemContentType : (Any) -> Any? { override fun invoke(p1: Any): Any? = null }
