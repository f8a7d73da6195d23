/*
 * Holds two fixed in-memory lists, curated library tones and the user's uploads, and looks entries
 * up by id. Each lookup scans its own list only, so the two id sets stay separate: library ids are
 * "1" to "5" and upload ids are "m1" to "m4". For example, findLibraryTone("m1") returns null.
 */
package com.ixderex.callcuttone.ui.fakedata

import androidx.compose.ui.graphics.Color

/** Static placeholder content for the UI. */
object FakeToneData {

    /** Curated Library tones. */
    val libraryTones: List<FakeTone> = listOf(
        FakeTone("1", "Good Vibes", "3.6 sec", "Funny", Color(0xFFF6A96A), Color(0xFFF7C9A3)),
        FakeTone("2", "Haha LOL", "4.1 sec", "Funny", Color(0xFF6FC3E8), Color(0xFFA8DDF0)),
        FakeTone("3", "Thank You!", "5.8 sec", "Devotional", Color(0xFF63D0A6), Color(0xFFA6E8CE)),
        FakeTone("4", "You Rock!", "4.5 sec", "Funny", Color(0xFF6FC3E8), Color(0xFFA8DDF0)),
        FakeTone("5", "Take Care", "3.2 sec", "Romantic", Color(0xFFF6A96A), Color(0xFFF7C9A3)),
    )

    /** Uploads shown on the My Tones tab. */
    val myTones: List<FakeMyTone> = listOf(
        FakeMyTone(
            id = "m1",
            title = "My Recording 01",
            durationLabel = "07.2 sec",
            status = ToneStatus.PENDING,
            gradientStart = Color(0xFFF6A96A),
            gradientEnd = Color(0xFFF7C9A3),
            submittedOn = "12 May 2024, 10:30 AM",
        ),
        FakeMyTone(
            id = "m2",
            title = "Funny Tone",
            durationLabel = "55.4 sec",
            status = ToneStatus.APPROVED,
            gradientStart = Color(0xFF6FC3E8),
            gradientEnd = Color(0xFFA8DDF0),
        ),
        FakeMyTone(
            id = "m3",
            title = "Cool Intro",
            durationLabel = "04.2 sec",
            status = ToneStatus.REJECTED,
            gradientStart = Color(0xFF63D0A6),
            gradientEnd = Color(0xFFA6E8CE),
            rejectionReason = "Inappropriate content detected.",
        ),
        FakeMyTone(
            id = "m4",
            title = "My Upload 02",
            durationLabel = "06.7 sec",
            status = ToneStatus.PENDING,
            gradientStart = Color(0xFFF6A96A),
            gradientEnd = Color(0xFFF7C9A3),
            submittedOn = "14 May 2024, 09:05 AM",
        ),
    )

    /**
     * Scans libraryTones in order and returns the first tone whose id equals the argument, or null
     * when none matches. With a duplicated id, the earlier entry would always win. For example,
     * "3" returns "Thank You!".
     */
    fun findLibraryTone(id: String): FakeTone? = libraryTones.firstOrNull { it.id == id }
    /**
     * Uses the same linear first-match scan over myTones. For example, "m3" returns the REJECTED
     * upload with its rejectionReason set, while an unknown id returns null.
     */
    fun findMyTone(id: String): FakeMyTone? = myTones.firstOrNull { it.id == id }
}
