/*
 * Shows the signed-in user's profile and lets them change it. The screen reads the user from
 * ToneViewModel.currentUser and saves the name or phone number through AuthViewModel.saveProfile,
 * whose success callback closes the editor and fetches the user again so the shown values refresh.
 * A phone number is either chosen from the numbers SimNumberDetector reads off the SIM cards or
 * typed as a country code plus local part. A profile photo from the camera or gallery only feeds a
 * local preview. The camera path creates a FileProvider URI before TakePicture runs, and the phone
 * path asks for permissions before detection.
 */
package com.ixderex.callcuttone.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.telephony.TelephonyManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.ixderex.callcuttone.diagnostics.DiagnosticLogger
import com.ixderex.callcuttone.ui.components.AppTextField
import com.ixderex.callcuttone.ui.components.BottomNavBar
import com.ixderex.callcuttone.ui.components.BottomTab
import com.ixderex.callcuttone.ui.components.CountryCodePhoneField
import com.ixderex.callcuttone.ui.components.ErrorBanner
import com.ixderex.callcuttone.ui.components.PrimaryButton
import com.ixderex.callcuttone.ui.components.ProfileIcon
import com.ixderex.callcuttone.ui.components.VersionLabel
import com.ixderex.callcuttone.ui.components.combineWithLocalNumber
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.accentMid
import com.ixderex.callcuttone.ui.theme.accentSoft
import com.ixderex.callcuttone.ui.theme.lineColor
import com.ixderex.callcuttone.ui.theme.textFaint
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong
import com.ixderex.callcuttone.ui.utils.CountryCodes
import com.ixderex.callcuttone.ui.utils.DetectedSimNumber
import com.ixderex.callcuttone.ui.utils.SimNumberDetector
import com.ixderex.callcuttone.viewmodel.AuthViewModel
import com.ixderex.callcuttone.viewmodel.ToneViewModel
import com.ixderex.callcuttone.viewmodel.UiState
import java.io.File

/**
 * Holds all edit state in local remember slots. Plain helper functions change that state through
 * the setter lambdas passed to them, so they never capture Compose state directly.
 */
@Composable
fun ProfileScreen(
    viewModel: AuthViewModel,
    toneViewModel: ToneViewModel,
    onLoggedOut: () -> Unit,
    onTabSelected: (BottomTab) -> Unit,
) {
    // This scope is used only by the Log Out button.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // uiState is shared by the name and phone editors, so an Error from either save shows under
    // whichever editor is open.
    val uiState by viewModel.uiState.collectAsState()
    val currentUser by toneViewModel.currentUser.collectAsState()
    // All three values are null-safe, so the screen still renders before fetchCurrentUser has
    // delivered a user; email falls back to an empty string.
    val displayName = currentUser?.fullName
    val email = currentUser?.email ?: ""
    val serverPhone = currentUser?.phoneNumber

    // The editing flags decide whether the input fields or the read-only rows show, and they keep
    // the server sync below from overwriting what the user is typing.
    var isEditingName by remember { mutableStateOf(false) }
    var nameInput by remember { mutableStateOf("") }
    var isEditingPhone by remember { mutableStateOf(false) }
    // phoneInput holds the full number chosen from a detected SIM; it is what gets saved when at
    // least one SIM number was found.
    var phoneInput by remember { mutableStateOf("") }

    // For a number typed by hand: a country-code picker plus just the local part,
    // combined before saving.
    var localPhone by remember { mutableStateOf("") }
    // Picks the initial country from the network's ISO code. The cast is nullable, so a missing
    // TelephonyManager passes null to findByIsoCode, and that function's handling of null decides
    // the default.
    var countryCode by remember {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        mutableStateOf(CountryCodes.findByIsoCode(tm?.networkCountryIso))
    }

    // When this is non-empty, the phone editor shows radio choices and saves phoneInput; when it
    // is empty, it saves the combined country code and local number.
    var detectedSims by remember { mutableStateOf<List<DetectedSimNumber>>(emptyList()) }
    // Set once detection has run; when no numbers were found the manual-entry fields are shown.
    var hasAttemptedDetection by remember { mutableStateOf(false) }
    // Held only in memory, so the preview is lost when the composable leaves composition.
    var previewBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var showImagePickerDialog by remember { mutableStateOf(false) }
    // Saved with the instance state, since the camera's result can reach a recreated activity.
    var cameraImageUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    // Keyed on Unit, so the user is fetched once each time this screen enters composition.
    LaunchedEffect(Unit) {
        toneViewModel.fetchCurrentUser()
    }

    // Copies the server name into the input only while the user is not editing, so a refetch never
    // clobbers text being typed.
    LaunchedEffect(displayName) {
        if (!isEditingName) nameInput = displayName ?: ""
    }
    // Same guard as the name: a server phone arriving mid-edit does not replace the selected
    // number.
    LaunchedEffect(serverPhone) {
        if (!isEditingPhone) phoneInput = serverPhone ?: ""
    }

    // A null uri (the picker was cancelled) and an image that cannot be decoded both leave the
    // current preview unchanged.
    val galleryPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        uri?.let { loadPreviewImageBitmap(context, it)?.let { bitmap -> previewBitmap = bitmap } }
    }
    // TakePicture reports only success; the image itself is read back from cameraImageUri, which
    // must be set before launch.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        if (success) cameraImageUri?.let { uri -> loadPreviewImageBitmap(context, uri)?.let { previewBitmap = it } }
    }
    // On a grant, this creates the file URI, stores it and then launches the camera. A denial does
    // nothing.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // The URI is stored before launching, because the camera callback reads it from state
            // rather than receiving it.
            val uri = createProfileCameraImageUri(context)
            cameraImageUri = uri
            cameraLauncher.launch(uri)
        }
    }

    // Detection runs even if every permission is refused. An empty result then leads to the
    // manual-entry fields, since hasAttemptedDetection becomes true.
    val phonePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Whatever the grant result, show what can be read now and fall back to manual entry.
        detectedSims = SimNumberDetector.detectNumbers(context)
        hasAttemptedDetection = true
        isEditingPhone = true
    }

    // Back returns to the Home tab.
    BackHandler { onTabSelected(BottomTab.Home) }

    // The outer column stacks the scrolling-free content above the bottom bar. The inner column
    // takes all remaining height via weight(1f), so the nav bar stays pinned to the bottom.
    Column(modifier = Modifier.fillMaxSize()) {
    Column(modifier = Modifier.weight(1f).padding(24.dp)) {
        Text("Profile", color = textStrong, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(24.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tapping the avatar opens the photo source dialog. indication = null removes the
            // ripple on this circle.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(accentSoft)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { showImagePickerDialog = true },
                contentAlignment = Alignment.Center,
            ) {
                // Copied to a local val so the null check smart-casts; a delegated state property
                // cannot be smart-cast.
                val bitmap = previewBitmap
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = "Profile photo",
                        modifier = Modifier.size(72.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    ProfileIcon(accentMid, 32.dp)
                }
            }
            Spacer(Modifier.width(16.dp))
            Column {
                // A blank name shows the placeholder "Your Name" here, while the account row below
                // shows "Not set" for the same case.
                Text(
                    text = if (displayName.isNullOrBlank()) "Your Name" else displayName,
                    color = textStrong,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(email, color = textMid, fontSize = 13.sp)
            }
        }

        Spacer(Modifier.height(32.dp))
        Text("ACCOUNT", color = textFaint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))

        // Name editing: Cancel restores the server value, and Save sends only fullName to
        // saveProfile.
        if (isEditingName) {
            AppTextField(
                label = "Full Name",
                value = nameInput,
                onValueChange = { nameInput = it },
                placeholder = "Your Name",
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = { isEditingName = false; nameInput = displayName ?: "" }) { Text("Cancel") }
                // The editor stays open until saveProfile calls onSuccess, so on failure the typed
                // name is kept and the error banner shows below.
                TextButton(onClick = {
                    viewModel.saveProfile(
                        fullName = nameInput,
                        onSuccess = { isEditingName = false; toneViewModel.fetchCurrentUser() },
                    )
                }) { Text("Save") }
            }
            if (uiState is UiState.Error) {
                Spacer(Modifier.height(8.dp))
                ErrorBanner((uiState as UiState.Error).message)
            }
        } else {
            // The Edit action seeds the input from the current server name before opening the
            // editor, so stale text from an earlier cancelled edit is never shown.
            ProfileInfoRow("Full Name", if (displayName.isNullOrBlank()) "Not set" else displayName) {
                nameInput = displayName ?: ""
                isEditingName = true
            }
        }

        // onEdit is null, so the email row gets no Edit button.
        ProfileInfoRow("Email Address", email, onEdit = null)

        // Phone editing has two modes, chosen only by whether detectedSims is empty: a radio list
        // of SIM numbers, or a country-code field for manual entry.
        if (isEditingPhone) {
            if (detectedSims.isNotEmpty()) {
                // Let the user pick one of the numbers read from the SIM cards.
                Text("Choose your number", color = textMid, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // Both the whole row and the radio button set phoneInput. A SIM is shown as
                // selected when its number equals phoneInput exactly, which startPhoneEdit
                // arranges for a matching saved number.
                detectedSims.forEach { sim ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { phoneInput = sim.phoneNumber }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = phoneInput == sim.phoneNumber,
                            onClick = { phoneInput = sim.phoneNumber },
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(sim.slotLabel, color = textMid, fontSize = 12.sp)
                            Text(sim.phoneNumber, color = textStrong, fontSize = 15.sp)
                        }
                    }
                }
            } else {
                // Nothing could be read automatically, so the number is entered by hand.
                if (hasAttemptedDetection) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Couldn't detect your number automatically — please enter it manually.",
                            modifier = Modifier.weight(1f),
                            color = textFaint,
                            fontSize = 12.sp,
                        )
                        // Retry only re-runs detection. If numbers are now found, the non-empty
                        // list switches the editor to the radio choices on the next recomposition.
                        Text(
                            "Retry",
                            modifier = Modifier
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                ) { detectedSims = SimNumberDetector.detectNumbers(context) }
                                .padding(start = 8.dp),
                            color = accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // The local part is kept apart from the country code; the two are joined with
                    // combineWithLocalNumber only at save time.
                    CountryCodePhoneField(
                        selectedCountry = countryCode,
                        onCountrySelected = { countryCode = it },
                        localNumber = localPhone,
                        onLocalNumberChange = { localPhone = it },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Cancel resets phoneInput but leaves detectedSims and localPhone as they are;
                // startPhoneEdit clears or refills them on the next edit.
                TextButton(onClick = { isEditingPhone = false; phoneInput = serverPhone ?: "" }) { Text("Cancel") }
                // With SIM choices, any non-blank selection may be saved. For manual entry the
                // local part must have exactly the country's localNumberLength: with a length of
                // 10, nine typed digits keep Save disabled.
                val canSave = if (detectedSims.isNotEmpty()) phoneInput.isNotBlank() else localPhone.length == countryCode.localNumberLength
                // Both the save and its fallback use the current displayName, so changing the
                // phone number resends the existing name unchanged.
                TextButton(
                    enabled = canSave,
                    onClick = {
                        val finalPhoneNumber = if (detectedSims.isNotEmpty()) phoneInput else countryCode.combineWithLocalNumber(localPhone)
                        viewModel.saveProfile(
                            fullName = displayName ?: "",
                            phoneNumber = finalPhoneNumber,
                            onSuccess = { isEditingPhone = false; toneViewModel.fetchCurrentUser() },
                        )
                    },
                ) { Text("Save") }
            }
            // Same shared error state as the name editor.
            if (uiState is UiState.Error) {
                Spacer(Modifier.height(8.dp))
                ErrorBanner((uiState as UiState.Error).message)
            }
        } else {
            // An empty saved number shows a reminder in place of the value.
            ProfileInfoRow(
                label = "Phone Number",
                value = if (serverPhone.isNullOrBlank()) "Not set — needed for the recipient call-tone feature" else serverPhone,
            ) {
                // The state setters are passed as lambdas so startPhoneEdit can seed the inputs
                // and either open the editor at once or defer that to the permission callback.
                startPhoneEdit(
                    serverPhone = serverPhone,
                    context = context,
                    permissionLauncher = phonePermissionLauncher,
                    setPhoneInput = { phoneInput = it },
                    setLocalPhone = { localPhone = it },
                    setDetectedSims = { detectedSims = it },
                    setHasAttemptedDetection = { hasAttemptedDetection = it },
                    setEditing = { isEditingPhone = it },
                )
            }
        }

        Spacer(Modifier.height(32.dp))
        Text("SUPPORT", color = textFaint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        DiagnosticLogRow()

        Spacer(Modifier.height(24.dp))
        // Opens a dialog with registration details; the button holds its own dialog state.
        IPProtectionButton()

        // This spacer soaks up the leftover height inside the weighted column, pushing the version
        // label and Log Out button to the bottom.
        Spacer(Modifier.weight(1f))
        VersionLabel()
        Spacer(Modifier.height(8.dp))
        // Hands the remembered coroutine scope, the auth view model and the navigation callback to
        // logOut.
        PrimaryButton(
            text = "Log Out",
            onClick = { logOut(scope, viewModel, onLoggedOut) },
        )
    }
    // Sits outside the weighted column, so it keeps its own height at the bottom.
    BottomNavBar(BottomTab.Profile, onTabSelected)
    }

    // Drawn after the main layout, so the dialog overlays the whole screen. Both buttons close it
    // before starting their picker.
    if (showImagePickerDialog) {
        AlertDialog(
            onDismissRequest = { showImagePickerDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showImagePickerDialog = false
                    launchProfileCameraWithPermission(context, cameraLauncher, cameraPermissionLauncher, { cameraImageUri = it })
                }) { Text("Take photo") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showImagePickerDialog = false
                    galleryPickerLauncher.launch("image/*")
                }) { Text("Choose from gallery") }
            },
            title = { Text("Set profile photo") },
            text = { Text(text = "Your photo is shown in the app UI only and is not sent to the server.") },
        )
    }
}

// Decodes a picked image for the preview; returns null when it can't be read or decoded.
private fun loadPreviewImageBitmap(context: Context, uri: Uri): ImageBitmap? {
    // Failures from opening or decoding the stream are caught by runCatching. A null stream or a
    // null bitmap from decodeStream also falls through to return null, and use closes the stream.
    val bitmap = runCatching {
        context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input)
        }
    }.getOrNull() ?: return null
    // Wraps the Android bitmap for Compose without re-decoding it.
    return bitmap.asImageBitmap()
}

// TakePicture writes into a content:// URI handed over up front; the file lives in the
// app's cache dir under images/.
private fun createProfileCameraImageUri(context: Context): Uri {
    // mkdirs is harmless when images/ already exists. The directory must match a path the
    // FileProvider is configured to share, or getUriForFile throws.
    val dir = File(context.cacheDir, "images").apply { mkdirs() }
    // The timestamp gives each capture its own file name, so a new photo does not overwrite the
    // file an earlier preview was read from.
    val file = File(dir, "profile_${System.currentTimeMillis()}.jpg")
    // The authority is built from the package name and must equal the FileProvider authority
    // declared for the app; the same string is used for the diagnostic log share.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

private fun launchProfileCameraWithPermission(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    setCameraImageUri: (Uri?) -> Unit,
) {
    // Checking first skips the permission prompt when CAMERA is already granted; both branches end
    // in the same URI-then-launch order.
    val alreadyGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED
    if (alreadyGranted) {
        val uri = createProfileCameraImageUri(context)
        setCameraImageUri(uri)
        cameraLauncher.launch(uri)
    } else {
        // The camera itself is launched later by cameraPermissionLauncher's callback, and only if
        // the user grants.
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

// Keeps only the digits, at most the last ten, so differently formatted numbers compare equal.
private fun normalizeForComparison(value: String): String =
    value.filter { it.isDigit() }.takeLast(10)

// Starts a phone edit from the saved number. With the permissions granted it detects the SIM
// numbers and pre-selects the one matching the saved number; otherwise it asks for them.
private fun startPhoneEdit(
    serverPhone: String?,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    setPhoneInput: (String) -> Unit,
    setLocalPhone: (String) -> Unit,
    setDetectedSims: (List<DetectedSimNumber>) -> Unit,
    setHasAttemptedDetection: (Boolean) -> Unit,
    setEditing: (Boolean) -> Unit,
) {
    // Seeds the saved number first and clears any leftover manual input, in both the granted and
    // the permission-request branch.
    setPhoneInput(serverPhone ?: "")
    setLocalPhone("")
    // With permissions already granted, detection happens here synchronously and the editor opens
    // at once. Otherwise the launcher's callback runs detection and opens the editor.
    if (SimNumberDetector.hasRequiredPermissions(context)) {
        val sims = SimNumberDetector.detectNumbers(context)
        setDetectedSims(sims)
        setHasAttemptedDetection(true)
        // The serverPhone null check sits inside the predicate, so a missing saved number matches
        // nothing and phoneInput stays empty. The first SIM whose last ten digits match wins.
        val matchedSim = sims.firstOrNull { serverPhone != null && normalizeForComparison(it.phoneNumber) == normalizeForComparison(serverPhone) }
        // The SIM's own formatting replaces the saved string, so the radio button's exact equality
        // check shows it as selected.
        if (matchedSim != null) setPhoneInput(matchedSim.phoneNumber)
        setEditing(true)
    } else {
        // setEditing is not called on this path; the editor opens only when the permission result
        // arrives.
        permissionLauncher.launch(SimNumberDetector.requiredPermissions())
    }
}

@Composable
private fun ProfileInfoRow(label: String, value: String, onEdit: (() -> Unit)?) {
    // A label over a value, with an optional Edit button; each row ends in a 1dp divider drawn
    // below it.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = textFaint, fontSize = 12.sp)
            Spacer(Modifier.height(2.dp))
            Text(value, color = textStrong, fontSize = 15.sp)
        }
        // Passing null for onEdit hides the button and leaves the row read-only.
        if (onEdit != null) {
            TextButton(onClick = onEdit) { Text("Edit") }
        }
    }
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(lineColor))
}

@Composable
private fun DiagnosticLogRow() {
    val context = LocalContext.current
    // Whether the log has anything to share; refreshed on Clear and Share.
    var hasEntries by remember { mutableStateOf(DiagnosticLogger.hasContent(context)) }

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Diagnostic Log", color = textStrong, fontSize = 15.sp)
            Text(
                text = if (hasEntries) "Has entries — ready to share" else "Empty — tap Clear, then reproduce the issue",
                color = textFaint,
                fontSize = 12.sp,
            )
        }
        // Clears the log and sets the flag to false directly, without reading the log again.
        TextButton(onClick = {
            DiagnosticLogger.clear(context)
            hasEntries = false
        }) { Text("Clear") }
        // Re-reads the log before sharing, so entries written since the screen opened are noticed,
        // and an empty log opens no chooser.
        TextButton(onClick = {
            hasEntries = DiagnosticLogger.hasContent(context)
            if (hasEntries) shareDiagnosticLog(context)
        }) { Text("Share") }
    }
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(lineColor))
}

/**
 * Shares the diagnostic log file through a content URI from the same FileProvider authority used
 * for camera images.
 */
private fun shareDiagnosticLog(context: Context) {
    val file = DiagnosticLogger.getFile(context)
    // getUriForFile throws if the log file's location is not one the FileProvider is configured to
    // share.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "Kata Tune diagnostic log")
        // Without this flag, the receiving app could not open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser lets the user pick a target each time, not a remembered default app.
    context.startActivity(Intent.createChooser(shareIntent, "Share diagnostic log"))
}

@Composable
private fun IPProtectionButton() {
    // Owns its own dialog flag, so opening the registration dialog does not recompose the rest of
    // the profile screen.
    var showRegistration by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(accentSoft, RoundedCornerShape(14.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { showRegistration = true }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = "🛡️", fontSize = 18.sp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("IP Protected", color = accentMid, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("Tap to view registration details", color = textMid, fontSize = 11.sp)
        }
    }

    if (showRegistration) {
        // The dialog's title and text come from ComposableSingletonsProfileScreen; both Close and
        // dismissal only clear the flag.
        AlertDialog(
            onDismissRequest = { showRegistration = false },
            confirmButton = {
                TextButton(onClick = { showRegistration = false }) { Text("Close") }
            },
            title = ComposableSingletonsProfileScreen.ipProtectionTitle,
            text = ComposableSingletonsProfileScreen.registrationDetails,
        )
    }
}
