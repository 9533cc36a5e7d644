/*
 * The three possible results of a finished match.
 */
package com.ralmelin.tictactoe.profile

enum class MatchOutcome { WON, LOST, DRAWN }
