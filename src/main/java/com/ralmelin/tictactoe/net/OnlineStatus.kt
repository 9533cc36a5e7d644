package com.ralmelin.tictactoe.net

/** Where an [OnlineSession] stands with the relay. */
enum class OnlineStatus { CONNECTING, LOBBY, QUEUED, ROOM_WAITING, IN_GAME, RECONNECTING, CLOSED, FAILED }
