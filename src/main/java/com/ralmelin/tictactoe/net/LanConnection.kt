/*
 * Turns a connected socket into a channel of UTF-8 text lines, one message per line. The reader
 * coroutine decodes incoming lines, answers Ping with Pong itself and passes other messages to
 * onMessage. The keepalive loop sends Pings and watches lastRx. Both loops end in close().
 */
package com.ralmelin.tictactoe.net

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One live peer socket.
 *
 * Liveness: a Ping is sent every 2.5s and the peer's traffic refreshes
 * `lastRx`; if nothing is heard for 9s the peer is unreachable
 * and the connection closes itself.
 */
internal class LanConnection(
    private val socket: Socket,
    private val scope: CoroutineScope,
    private val onMessage: (LanProtocol.Msg) -> Unit,
    private val onClosed: () -> Unit,
) {
    @Volatile private var lastRx = System.currentTimeMillis()
    /**
     * Both loops can call close(); this flag makes socket shutdown and onClosed happen once.
     */
    private val closed = AtomicBoolean(false)
    private val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))

    fun start() {
        // Reader
        scope.launch(Dispatchers.IO) {
            try {
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                while (isActive) {
                    val line = reader.readLine() ?: break
                    // Any line counts as traffic, even one that fails to decode.
                    lastRx = System.currentTimeMillis()
                    // Lines that do not decode are skipped without closing.
                    val msg = LanProtocol.decode(line) ?: continue
                    when (msg) {
                        LanProtocol.Msg.Ping -> send(LanProtocol.Msg.Pong)
                        LanProtocol.Msg.Pong -> Unit
                        else -> onMessage(msg)
                    }
                }
            } catch (_: Exception) {
            }
            // Reached on end of stream or on any exception, including cancellation.
            close()
        }
        // Keepalive
        scope.launch(Dispatchers.IO) {
            while (isActive && !closed.get()) {
                delay(2500)
                send(LanProtocol.Msg.Ping)
                // The Ping goes out before the check. With last traffic at 0 ms, the checks at
                // 2500, 5000 and 7500 pass, and the check at 10000 closes.
                if (System.currentTimeMillis() - lastRx > 9000) {
                    close()
                    return@launch
                }
            }
        }
    }

    fun send(msg: LanProtocol.Msg) {
        // After close, sends are dropped silently.
        if (closed.get()) return
        scope.launch(Dispatchers.IO) {
            runCatching {
                // Each send runs in its own coroutine, so the lock keeps lines whole, though send
                // order is not guaranteed.
                synchronized(writer) {
                    writer.write(LanProtocol.encode(msg))
                    writer.write("\n")
                    writer.flush()
                }
            }
        }
    }

    fun close() {
        // Only the first caller gets past this check.
        if (closed.compareAndSet(false, true)) {
            runCatching { socket.close() }
            onClosed()
        }
    }
}
