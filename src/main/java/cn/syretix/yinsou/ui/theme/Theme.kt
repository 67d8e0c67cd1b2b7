/*
 * Chooses between two fixed Material 3 colour schemes and wraps the content in MaterialTheme with
 * the chosen one. YinsouTheme turns the mode string into a dark flag. Only the exact strings
 * "light" and "dark" force a scheme, so a differently cased or misspelt mode behaves like system
 * and follows isSystemInDarkTheme.
 */
package cn.syretix.yinsou.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the primary and secondary roles are set in both schemes; every other role keeps the
 * defaults that lightColorScheme and darkColorScheme supply.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF00796B),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFB2DFDB),
    onPrimaryContainer = Color(0xFF00201C),
    secondary = Color(0xFF4A635F),
    onSecondary = Color(0xFFFFFFFF),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF80CBC4),
    onPrimary = Color(0xFF003731),
    primaryContainer = Color(0xFF005048),
    onPrimaryContainer = Color(0xFFB2DFDB),
    secondary = Color(0xFFB1CCC6),
    onSecondary = Color(0xFF1C3531),
)

/** mode："light" 浅色，"dark" 深色，其余（"system"）跟随系统。 */
@Composable
fun YinsouTheme(mode: String, content: @Composable () -> Unit) {
    val dark = when (mode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content,
    )
}
