package com.ralmelin.tictactoe.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Forwards emitted messages to the screen notice. */
private class OnlineNoticeCollector(
    private val notice: MutableState<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each message replaces the previous notice; nothing is queued.
        notice.value = value
    }
}
