/*
 * Lifecycle stages that a LAN client session reports to observers of its status.
 */
package com.ralmelin.tictactoe.net

enum class ClientStatus { CONNECTING, CONNECTED, FAILED, CLOSED }
