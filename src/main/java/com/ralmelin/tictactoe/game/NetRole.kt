package com.ralmelin.tictactoe.game

import com.ralmelin.tictactoe.net.LanClientSession
import com.ralmelin.tictactoe.net.LanHostSession
import com.ralmelin.tictactoe.net.OnlineSession

/** Networking role carried on the Game screen, holding the live session of a networked match. */
sealed interface NetRole {
    /**
     * Host and Client each wrap one side of a LAN session.
     */
    class Host(val session: LanHostSession) : NetRole
    class Client(val session: LanClientSession) : NetRole
    /** Online-mode occupant. */
    class Online(val session: OnlineSession) : NetRole
}
