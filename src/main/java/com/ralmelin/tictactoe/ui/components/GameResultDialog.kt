/*
 * Holds two reusable button labels that draw localized bold 18sp text from string resources. Their
 * RowScope receiver lets them be passed straight into a row-shaped content slot such as a Material
 * Button's content.
 */
package com.ralmelin.tictactoe.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralmelin.tictactoe.R

/**
 * Kept as top-level values, so each label is a single lambda instance that any caller can share.
 */
private val playAgainLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.play_again), fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

private val homeLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.home), fontSize = 18.sp, fontWeight = FontWeight.Bold)
}
