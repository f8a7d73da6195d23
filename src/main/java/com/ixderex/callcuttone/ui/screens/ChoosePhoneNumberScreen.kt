/*
 * Runs a first-launch setup flow and then asks for the user's own phone number. A LaunchedEffect
 * keyed on pendingStep handles one permission step per run. It skips a step that has no permission
 * on this SDK or is already granted, and otherwise launches the system request; the request's
 * callback either advances or records deniedStep. Reaching DONE shows a one-time background-usage
 * screen, and SIM numbers are detected only after that screen closes or is skipped. The Column's
 * when picks the denial screen, a waiting text, the background-usage screen or the number form, in
 * that priority, and Continue validates the number before starting detection and handing it on.
 */
package com.ixderex.callcuttone.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ixderex.callcuttone.callflow.CallDetectionService
import com.ixderex.callcuttone.data.SessionManager
import com.ixderex.callcuttone.ui.components.CountryCodePhoneField
import com.ixderex.callcuttone.ui.components.ErrorBanner
import com.ixderex.callcuttone.ui.components.PrimaryButton
import com.ixderex.callcuttone.ui.components.combineWithLocalNumber
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.textFaint
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong
import com.ixderex.callcuttone.ui.utils.CountryCodes
import com.ixderex.callcuttone.ui.utils.DetectedSimNumber
import com.ixderex.callcuttone.ui.utils.SimNumberDetector

// The Android system permission this step corresponds to, or null when there
// is nothing to request for it.
private fun androidPermission(step: PermStep): String? = when (step) {
    // These three steps map to a permission on every SDK level, so the step effect never skips
    // them through its null check; it only skips them when they are already granted.
    PermStep.PHONE_STATE -> android.Manifest.permission.READ_PHONE_STATE
    PermStep.PHONE_NUMBERS -> android.Manifest.permission.READ_PHONE_NUMBERS
    PermStep.CALL_LOG -> android.Manifest.permission.READ_CALL_LOG
    // POST_NOTIFICATIONS only exists from Android 13 (API 33) onward; on older
    // versions this step is skipped.
    PermStep.NOTIFICATIONS ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.Manifest.permission.POST_NOTIFICATIONS
        } else null
    // The step effect matches DONE before it looks at the permission, so this null is not treated
    // as a step to skip.
    PermStep.DONE -> null
}

// Whether a step is mandatory - if the user denies one of these, a blocking
// "this is required" screen is shown. Notifications are the one optional step.
private fun isMandatory(step: PermStep): Boolean = step != PermStep.NOTIFICATIONS

/**
 * Produces the label in the denial heading; for example, CALL_LOG gives "Call Log permission is
 * required". deniedStep only takes the value of a step whose request was launched, and the effect
 * never launches one for DONE.
 */
private fun friendlyName(step: PermStep): String = when (step) {
    PermStep.PHONE_STATE -> "Phone State"
    PermStep.PHONE_NUMBERS -> "Phone Numbers"
    PermStep.CALL_LOG -> "Call Log"
    PermStep.NOTIFICATIONS -> "Notifications"
    PermStep.DONE -> ""
}

/**
 * Called only from Continue once the number passes validation, so the service starts after every
 * permission step and the background-usage screen are behind the user.
 */
private fun startCallDetectionService(context: Context) {
    context.startForegroundService(Intent(context, CallDetectionService::class.java))
}

/**
 * onPhoneChosen receives either the detected SIM number the user picked, unchanged, or the
 * selected country combined with the manually typed local number.
 */
@Composable
fun ChoosePhoneNumberScreen(
    onPhoneChosen: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the same instance survives recomposition; here it is only handed to
    // enableCallDetection.
    val sessionManager = remember { SessionManager(context) }
    // The permission step currently being processed.
    var pendingStep by remember { mutableStateOf(PermStep.PHONE_STATE) }
    // Set when a mandatory permission is denied - drives the "this is
    // required" blocking screen.
    var deniedStep by remember { mutableStateOf<PermStep?>(null) }

    // Empty means no radio row is chosen, and Continue treats a blank value as "nothing chosen"
    // when detected numbers exist.
    var selectedNumber by remember { mutableStateOf("") }
    var localNumber by remember { mutableStateOf("") }
    // The starting country is computed once from the network's country ISO. If the telephony
    // service can't be cast, the ?. chain passes null to findByIsoCode unchanged.
    var selectedCountry by remember {
        val operatorIso = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
            ?.networkCountryIso
        mutableStateOf(CountryCodes.findByIsoCode(operatorIso))
    }
    var detectedSimNumbers by remember { mutableStateOf<List<DetectedSimNumber>>(emptyList()) }
    // Gates the manual entry form: until detection has run at least once and found nothing, the
    // form area stays empty.
    var hasAttemptedDetection by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // Makes the background-usage screen appear at most once, and also serves as one of the three
    // conditions for SIM detection.
    var checkedBattery by remember { mutableStateOf(false) }
    // True while the optional background-usage screen should be shown.
    var needsBatteryPrompt by remember { mutableStateOf(false) }

    // The result callback clears needsBatteryPrompt, which re-keys the detection effect below so
    // it can run.
    val batteryPromptLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) {
        // The result code isn't used - once the settings screen closes, move on.
        needsBatteryPrompt = false
    }

    // Moves to the step that follows the current one in enum order.
    fun advance() {
        // Assigning pendingStep changes the key of the first LaunchedEffect, which then processes
        // the new step. Each step hands off to the next this way, without a loop.
        pendingStep = PermStep.values()[pendingStep.ordinal + 1]
    }

    // Reads pendingStep when the result arrives. Try Again relaunches without changing
    // pendingStep, so a repeated result still applies to the step that was denied.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        // Only mandatory steps block - an optional one getting denied just
        // falls through to the next step same as granting it.
        if (granted || !isMandatory(pendingStep)) {
            deniedStep = null
            advance()
        } else {
            // pendingStep is left unchanged, so the step effect's key doesn't change and it
            // doesn't rerun. Progress stops here until Try Again launches the request again.
            deniedStep = pendingStep
        }
    }

    // Runs once for each new pendingStep value. For instance, below API 33 NOTIFICATIONS maps to
    // null and is passed over without a dialog, and a step whose permission is already granted is
    // passed over the same way.
    LaunchedEffect(pendingStep) {
        val permission = androidPermission(pendingStep)
        when {
            // Reaching DONE does not call advance, so the chain of steps ends here.
            pendingStep == PermStep.DONE -> {
                // Show the background-usage screen once, on reaching the final step.
                if (!checkedBattery) {
                    checkedBattery = true
                    needsBatteryPrompt = true
                }
            }
            permission == null -> advance()  // nothing to request on this SDK, skip it
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED -> advance()
            else -> permissionLauncher.launch(permission)
        }
    }

    // Detect the SIM numbers once the permission steps and the background-usage
    // screen are both done.
    LaunchedEffect(pendingStep, checkedBattery, needsBatteryPrompt) {
        // All three must hold. The DONE branch sets checkedBattery and needsBatteryPrompt
        // together, so this effect first sees the prompt pending and waits. After the settings
        // screen returns or the user taps Skip, needsBatteryPrompt turns false and the effect
        // reruns and detects.
        if (pendingStep == PermStep.DONE && checkedBattery && !needsBatteryPrompt) {
            detectedSimNumbers = SimNumberDetector.detectNumbers(context)
            hasAttemptedDetection = true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp)
            .padding(top = 60.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The denial branch comes first because pendingStep is still short of DONE while a step is
        // denied; otherwise the waiting text would hide the denial screen.
        when {
            deniedStep != null -> {
                // deniedStep is a delegated var and can't be smart-cast, so it is read with !!
                // right after the null check above.
                val denied = deniedStep!!
                Text(
                    text = "${friendlyName(denied)} permission is required",
                    color = textStrong,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "This is essential for Kata Tune to work — without it, tones can't be matched to calls. Please grant it to continue.",
                    color = textMid,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.weight(1f))
                // Clearing deniedStep switches the screen back to the waiting text while the
                // dialog is up. If the system no longer shows the dialog, RequestPermission
                // reports not granted, and the callback sets deniedStep again.
                PrimaryButton(
                    "Try Again",
                    onClick = {
                        val step = deniedStep!!
                        deniedStep = null
                        // Re-trigger the permission prompt for this same step.
                        androidPermission(step)?.let { permissionLauncher.launch(it) }
                    },
                )
                    Spacer(Modifier.height(12.dp))
                    val settingsInteraction = remember { MutableInteractionSource() }
                    // Granting the permission on the settings page does not advance anything by
                    // itself. The next Try Again gets a granted result from the launcher and then
                    // moves on.
                    Text(
                        text = "If nothing happens when you tap Try Again, open Settings and enable it manually.",
                        color = textFaint,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(interactionSource = settingsInteraction, indication = null) {
                                // Opens this app's own settings page, where the
                                // permission can be granted manually.
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", context.packageName, null),
                                    ),
                                )
                            },
                    )
                Spacer(Modifier.height(32.dp))
            }
            // Shown while the step effect checks permissions or a system permission dialog is
            // open, since no other branch applies before DONE.
            pendingStep != PermStep.DONE -> {
                Spacer(Modifier.weight(1f))
                Text(
                    text = "Setting things up…",
                    color = textMid,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.weight(1f))
            }
            needsBatteryPrompt -> {
                // Optional request for battery-optimization exemption; the user
                // may skip it.
                Text(
                    text = "One last thing (optional)",
                    color = textStrong,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "To keep working reliably in the background, Kata Tune needs one more setting. Without it, your phone might stop this feature after a while to save battery.",
                    color = textMid,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Samsung devices need a further manual settings step.
                if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Samsung phones need one more step after tapping below: Settings → Battery and device care → Battery → Background usage limits → make sure Kata Tune isn't listed under \"Sleeping apps\" or \"Deep sleeping apps.\"",
                        color = textFaint,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    )
                }
                Spacer(Modifier.weight(1f))
                // The data URI has the package: scheme and this app's package name, so the system
                // request targets this app. Either outcome leads on to number detection through
                // the launcher callback.
                PrimaryButton(
                    "Allow Background Use",
                    onClick = {
                        batteryPromptLauncher.launch(
                            Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:${context.packageName}"),
                            )
                        )
                    },
                )
                Spacer(Modifier.height(12.dp))
                val skipBatteryInteraction = remember { MutableInteractionSource() }
                Text(
                    text = "Skip for now",
                    color = textFaint,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(interactionSource = skipBatteryInteraction, indication = null) {
                            // Has the same effect as returning from the settings screen: the
                            // detection effect reruns and performs the detection.
                            needsBatteryPrompt = false
                        },
                )
                Spacer(Modifier.height(32.dp))
            }
            else -> {
                Text(
                    text = "What's your number?",
                    color = textStrong,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Lets people who call you hear your chosen Cut-Tone.",
                    color = textMid,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(36.dp))

                // When detection finds any numbers, only the radio list is shown and the manual
                // field is hidden, so Continue uses selectedNumber.
                if (detectedSimNumbers.isNotEmpty()) {
                    Text("Choose your number", color = textMid, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    detectedSimNumbers.forEach { sim ->
                        val rowInteraction = remember { MutableInteractionSource() }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(interactionSource = rowInteraction, indication = null) { selectedNumber = sim.phoneNumber }
                                .padding(vertical = 8.dp),
                        ) {
                            RadioButton(
                                selected = selectedNumber == sim.phoneNumber,
                                onClick = { selectedNumber = sim.phoneNumber },
                            )
                            Spacer(Modifier.width(8.dp))
                            Column {
                                Text(sim.slotLabel, color = textMid, fontSize = 12.sp)
                                Text(sim.phoneNumber, color = textStrong, fontSize = 16.sp)
                            }
                        }
                    }
                } else {
                    // false means detection hasn't run yet, so nothing is drawn here during that
                    // brief gap.
                    if (hasAttemptedDetection) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                text = "Couldn't detect your number automatically — please enter it manually.",
                                color = textFaint,
                                fontSize = 12.sp,
                                modifier = Modifier.weight(1f),
                            )
                            val retryInteraction = remember { MutableInteractionSource() }
                            Text(
                                text = "Retry",
                                color = accent,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier
                                    .clickable(interactionSource = retryInteraction, indication = null) {
                                        // Re-runs detection only. If numbers come back, the radio
                                        // list replaces the manual field and Continue switches to
                                        // selectedNumber, which is still empty until a row is
                                        // tapped.
                                        detectedSimNumbers = SimNumberDetector.detectNumbers(context)
                                    }
                                    .padding(start = 8.dp),
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        CountryCodePhoneField(
                            selectedCountry,
                            { selectedCountry = it },
                            localNumber,
                            { localNumber = it },
                        )
                    }
                }

                // The banner stays until a later Continue either passes validation or sets a
                // different message.
                errorMsg?.let { msg ->
                    Spacer(Modifier.height(12.dp))
                    ErrorBanner(msg)
                }

                Spacer(Modifier.weight(1f))
                PrimaryButton(
                    text = "Continue",
                    onClick = {
                        val enteredNumber = if (detectedSimNumbers.isNotEmpty()) {
                            selectedNumber
                        } else {
                            // The combined number is computed even when validation then fails; it
                            // is only used in the success branch.
                            selectedCountry.combineWithLocalNumber(localNumber)
                        }
                        val tooShortManual = detectedSimNumbers.isEmpty() &&
                            localNumber.length != selectedCountry.localNumberLength
                        when {
                            // Checked first: with detected numbers present, the manual length rule
                            // never applies, because tooShortManual requires an empty list.
                            detectedSimNumbers.isNotEmpty() && selectedNumber.isBlank() -> {
                                errorMsg = "Please choose your phone number to continue."
                            }
                            tooShortManual -> {
                                errorMsg = "Please enter your full ${selectedCountry.localNumberLength}-digit number."
                            }
                            else -> {
                                // Clears any earlier banner before the screen is left.
                                errorMsg = null
                                startCallDetectionService(context)
                                // The launch doesn't block, so onPhoneChosen runs before
                                // the call-detection flag has necessarily been saved.
                                enableCallDetection(scope, sessionManager)
                                onPhoneChosen(enteredNumber)
                            }
                        }
                    },
                    modifier = Modifier.padding(bottom = 32.dp),
                )
            }
        }
    }
}
