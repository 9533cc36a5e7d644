/*
 * Names each synthesized sound effect that SoundManager can render and play.
 */
package com.ralmelin.tictactoe.audio

enum class SoundEffect {
    PLACE_X, PLACE_O, VANISH, WIN, LOSE, DRAW, COIN, TAP
}
