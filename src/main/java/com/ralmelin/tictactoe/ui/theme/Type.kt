package com.ralmelin.tictactoe.ui.theme

import androidx.compose.material3.Typography

/** Material 3's default type scale; the screens set their own sizes and weights where they need them. */
val typography = Typography()
