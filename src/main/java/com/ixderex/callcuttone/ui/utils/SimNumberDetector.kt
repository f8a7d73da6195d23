/*
 * Reads the phone numbers of the device's active SIM subscriptions, but only after two phone
 * permissions are confirmed. detectNumbers queries SubscriptionManager and maps each subscription
 * to a labeled number, dropping blank ones. A missing permission, a missing service or an
 * exception yields an empty list rather than throwing.
 */
package com.ixderex.callcuttone.ui.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

object SimNumberDetector {

    fun requiredPermissions(): Array<String> = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_PHONE_NUMBERS
    )

    fun hasRequiredPermissions(context: Context): Boolean =
        requiredPermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Queries active subscriptions for any phone numbers they expose. Returns
     * an empty list if permissions were denied, no SIM is active, or the API
     * is unavailable.
     */
    fun detectNumbers(context: Context): List<DetectedSimNumber> {
        // Both permissions must be granted; if either is missing, this returns before any
        // telephony call.
        if (!hasRequiredPermissions(context)) return emptyList()
        val sm = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        return try {
            @SuppressLint("MissingPermission")
            val subs = sm.activeSubscriptionInfoList ?: return emptyList()
            subs.mapIndexedNotNull { index, sub ->
                val number: String? = try {
                    // From API 33 the number comes from SubscriptionManager.getPhoneNumber; older
                    // releases read it from the subscription info.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        @Suppress("DEPRECATION")
                        sm.getPhoneNumber(sub.subscriptionId)
                    } else {
                        @Suppress("DEPRECATION")
                        sub.number
                    }
                } catch (e: Exception) {
                    null
                }
                // Labels use the total subscription count, not how many numbers survive: with two
                // SIMs where only the second has a number, the result is one entry labeled "SIM
                // 2".
                if (number.isNullOrBlank()) null
                else DetectedSimNumber(
                    slotLabel = if (subs.size > 1) "SIM ${index + 1}" else "Your Number",
                    phoneNumber = number
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
