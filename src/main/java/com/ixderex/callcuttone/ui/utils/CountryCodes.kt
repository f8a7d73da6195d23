/*
 * Holds a fixed list of country entries and resolves an ISO code to one of them. Lookup ignores
 * case and falls back to the first list entry, so callers always get a non-null CountryCode.
 * Because of that fallback, list order decides the default.
 */
package com.ixderex.callcuttone.ui.utils

object CountryCodes {
    /**
     * The first element is the default that findByIsoCode returns, currently Nigeria.
     */
    val all = listOf(
        // Africa
        CountryCode("Nigeria", "+234", "NG", 10),
        CountryCode("Kenya", "+254", "KE", 9),
        CountryCode("South Africa", "+27", "ZA", 9),
        CountryCode("Ghana", "+233", "GH", 9),
        CountryCode("Egypt", "+20", "EG", 10),
        CountryCode("Ethiopia", "+251", "ET", 9),
        CountryCode("Tanzania", "+255", "TZ", 9),
        CountryCode("Uganda", "+256", "UG", 9),
        CountryCode("Algeria", "+213", "DZ", 9),
        CountryCode("Morocco", "+212", "MA", 9),
        CountryCode("Ivory Coast", "+225", "CI", 10),
        CountryCode("Cameroon", "+237", "CM", 9),
        CountryCode("Zambia", "+260", "ZM", 9),
        CountryCode("Zimbabwe", "+263", "ZW", 9),
        CountryCode("Senegal", "+221", "SN", 9),
        CountryCode("Rwanda", "+250", "RW", 9),
        CountryCode("Mali", "+223", "ML", 8),
        CountryCode("Malawi", "+265", "MW", 9),
        CountryCode("Mozambique", "+258", "MZ", 9),
        CountryCode("Angola", "+244", "AO", 9),
        CountryCode("Sudan", "+249", "SD", 9),
        CountryCode("Tunisia", "+216", "TN", 8),
        CountryCode("Somalia", "+252", "SO", 8),
        CountryCode("Benin", "+229", "BJ", 10),
        CountryCode("Burkina Faso", "+226", "BF", 8),

        // Asia
        CountryCode("India", "+91", "IN", 10),
    )

    /**
     * Example: "in" matches India's "IN", while "XX" or null yields the first entry. all.first()
     * throws if the list is ever empty.
     */
    fun findByIsoCode(isoCode: String?): CountryCode {
        if (isoCode == null) return all.first() // Default to the first entry
        return all.find { it.isoCode.equals(isoCode, ignoreCase = true) } ?: all.first()
    }
}
