package com.ralmelin.tictactoe.ui.theme

import androidx.compose.ui.graphics.Color

// Light Theme Colors - Modern Indigo/Teal palette
val PrimaryLight = Color(0xFF6366F1)         // Modern Indigo
/**
 * Values are 0xAARRGGBB, so the leading FF makes every color in this file fully opaque.
 */
val PrimaryContainerLight = Color(0xFFEEF2FF) // Light Indigo
val SecondaryLight = Color(0xFF14B8A6)        // Teal Accent
val SecondaryContainerLight = Color(0xFFCCFBF1) // Light Teal
val TertiaryLight = Color(0xFFEC4899)         // Pink accent
val TertiaryContainerLight = Color(0xFFFCE7F3)
val BackgroundLight = Color(0xFFFAFAFA)       // Softer background
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFF4F4F5)
val OnPrimaryLight = Color(0xFFFFFFFF)
val OnSecondaryLight = Color(0xFFFFFFFF)
val OnTertiaryLight = Color(0xFFFFFFFF)
val OnBackgroundLight = Color(0xFF18181B)
val OnSurfaceLight = Color(0xFF18181B)
val OnSurfaceVariantLight = Color(0xFF71717A)
val OutlineLight = Color(0xFFE4E4E7)
val ErrorLight = Color(0xFFEF4444)

// Dark Theme Colors - OLED-friendly with vibrant accents
val PrimaryDark = Color(0xFF00F5FF)           // Cyan Glow
/**
 * Same value as SurfaceVariantDark and CellBackgroundDark, but each is its own literal, so editing
 * one leaves the others unchanged.
 */
val PrimaryContainerDark = Color(0xFF1A1A2E)  // Deep Blue
val SecondaryDark = Color(0xFFFF006E)         // Magenta Neon
val SecondaryContainerDark = Color(0xFF16213E)
val TertiaryDark = Color(0xFF00FF88)          // Green Neon
val TertiaryContainerDark = Color(0xFF0F3460)
val BackgroundDark = Color(0xFF0A0E27)        // Near Black
val SurfaceDark = Color(0xFF16213E)           // Deep Blue-Black
val SurfaceVariantDark = Color(0xFF1A1A2E)    // Charcoal Blue
/**
 * Dark on-colors repeat BackgroundDark's value rather than referencing it.
 */
val OnPrimaryDark = Color(0xFF0A0E27)
val OnSecondaryDark = Color(0xFF0A0E27)
val OnTertiaryDark = Color(0xFF0A0E27)
val OnBackgroundDark = Color(0xFFE0E0FF)
val OnSurfaceDark = Color(0xFFE0E0FF)
val OnSurfaceVariantDark = Color(0xFF9BA4B5)
/**
 * Same cyan as PrimaryDark, PlayerXColorDark, BoardLineColorDark, InfoDark and NeonCyan, so a new
 * accent must be changed in each by hand.
 */
val OutlineDark = Color(0xFF00F5FF)
val ErrorDark = Color(0xFFFF0055)

// Game-specific colors
val PlayerXColorLight = Color(0xFF3B82F6)     // Blue player
val PlayerXColorDark = Color(0xFF00F5FF)      // Neon Cyan
val PlayerOColorLight = Color(0xFFF97316)     // Orange player
val PlayerOColorDark = Color(0xFFFF006E)      // Neon Magenta

val WinLineColorLight = Color(0xFF10B981)     // Green
val WinLineColorDark = Color(0xFF00FF88)      // Neon Green

val BoardLineColorLight = Color(0xFFD4D4D8)   // Light gray
val BoardLineColorDark = Color(0xFF00F5FF)    // Cyan grid

val CellBackgroundLight = Color(0xFFFFFFFF)
val CellBackgroundDark = Color(0xFF1A1A2E)
val CellHoverLight = Color(0xFFF4F4F5)
val CellHoverDark = Color(0xFF16213E)

// Status colors
val SuccessLight = Color(0xFF22C55E)
val SuccessDark = Color(0xFF00FF88)
val WarningLight = Color(0xFFF59E0B)
val WarningDark = Color(0xFFFFD700)
/**
 * Info colors match the X player colors in both themes.
 */
val InfoLight = Color(0xFF3B82F6)
val InfoDark = Color(0xFF00F5FF)

// Gradient colors for enhanced visuals
val GradientStartLight = Color(0xFF6366F1)
/**
 * GradientStartLight above equals PrimaryLight.
 */
val GradientEndLight = Color(0xFF8B5CF6)
val GradientStartDark = Color(0xFF0F3460)
val GradientEndDark = Color(0xFF16213E)

// Neon accent colors for dark theme
val NeonCyan = Color(0xFF00F5FF)
val NeonPink = Color(0xFFFF006E)
val NeonGreen = Color(0xFF00FF88)
val NeonPurple = Color(0xFFBB00FF)
val NeonYellow = Color(0xFFFFFF00)
