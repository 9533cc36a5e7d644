/*
 * Ways a match can be played, each carrying a display title.
 */
package com.ralmelin.tictactoe.data

enum class GameMode(val title: String) {
    PASS_PLAY("Pass & Play"),
    VS_AI("vs AI"),
    LAN("Wi-Fi Match"),
    ONLINE("Online");
}
