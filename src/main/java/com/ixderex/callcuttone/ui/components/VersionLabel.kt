/*
 * Shows the app's version name and build number as one small, faint, centered line of text. The
 * composable computes the string through a private helper. The helper reads this package's info
 * and falls back to a fixed "Version unknown" if the lookup throws. It takes the build number from
 * an extension that picks the version-code field that fits the running API level.
 */
package com.ixderex.callcuttone.ui.components

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.ui.theme.textFaint

@Composable
fun VersionLabel(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember has no keys, so the package lookup runs once while this label stays in composition,
    // not on every recomposition.
    val text = remember { appVersionText(context) }
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = textFaint,
        fontSize = 11.sp,
        textAlign = TextAlign.Center
    )
}

private fun appVersionText(context: Context): String = try {
    val pi = context.packageManager.getPackageInfo(context.packageName, 0)
    "Version ${pi.versionName} (build ${pi.versionCodeOf()})"
} catch (e: Exception) {
    "Version unknown"
}

/**
 * From API 28 the long field is read; older devices only have the int field, which is widened to
 * Long.
 */
private fun PackageInfo.versionCodeOf(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
