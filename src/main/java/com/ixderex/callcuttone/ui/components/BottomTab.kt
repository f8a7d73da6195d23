/*
 * Lists the bottom bar tabs in display order with their shown labels.
 */
package com.ixderex.callcuttone.ui.components

enum class BottomTab(val label: String) { Home("Home"), Library("Library"), MyTones("My Tones"), Profile("Profile") }
