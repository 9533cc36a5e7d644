package com.ralmelin.tictactoe.net

import com.ralmelin.tictactoe.data.Variant
import java.net.InetAddress

/** A room offered by a LAN host, as seen by a client. */
data class DiscoveredRoom(
    val serviceName: String,
    val hostName: String,
    val avatar: String,
    val variant: Variant,
    val address: InetAddress,
    val port: Int,
)
