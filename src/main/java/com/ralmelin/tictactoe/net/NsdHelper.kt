/*
 * Advertises this device's room and finds other rooms over the local network through the platform
 * NsdManager. register and unregister hold at most one registration listener, and discover and
 * stopDiscovery hold at most one discovery listener; each start first tears down the previous one.
 * Found services go into a queue that resolveNext drains one service at a time, and each resolve
 * result starts the next. Discovery callbacks compare themselves with the current listener by
 * identity, so a listener that has been replaced or stopped has its late callbacks ignored.
 */
package com.ralmelin.tictactoe.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import com.ralmelin.tictactoe.data.Avatars
import com.ralmelin.tictactoe.data.Variant

/**
 * Network service discovery for LAN rooms ([LanProtocol.SERVICE_TYPE]). A host registers its room
 * with its name, avatar and variant as service attributes; the lobby discovers rooms and gets each
 * resolved into a [DiscoveredRoom]. Every callback is posted to the main thread, where the lobby
 * keeps its rooms in Compose state.
 */
class NsdHelper(context: Context) {
    private val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val main = Handler(Looper.getMainLooper())
    /**
     * The listener is kept so unregister can hand the same object back to NsdManager; null means
     * no room is registered.
     */
    @Volatile private var registration: NsdManager.RegistrationListener? = null
    /**
     * The current discovery listener; callbacks only act while they are still this exact object.
     */
    private var discovery: NsdManager.DiscoveryListener? = null
    /**
     * Cleared by stopDiscovery, so a resolve that finishes after the search stopped reports no
     * room.
     */
    private var onFound: ((DiscoveredRoom) -> Unit)? = null
    // Before Android 14 NsdManager resolves one service at a time, so found services wait here.
    private val pending = ArrayDeque<NsdServiceInfo>()
    /**
     * True while one resolveService call is outstanding; only the posted resolve callbacks set it
     * back to false.
     */
    private var resolving = false

    fun register(
        serviceName: String,
        port: Int,
        hostName: String,
        avatar: String,
        variant: Variant,
        onRegistered: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // Drops any earlier room first, so calling register twice leaves one room advertised, not
        // two.
        unregister()
        val info = NsdServiceInfo().apply {
            this.serviceName = serviceName
            serviceType = LanProtocol.SERVICE_TYPE
            this.port = port
            // These attributes travel as TXT record entries, and toRoom reads the same keys back
            // on the finding side; the variant goes as its enum name so it can be matched against
            // Variant.entries.
            setAttribute("name", hostName)
            setAttribute("avatar", avatar)
            setAttribute("variant", variant.name)
        }
        val listener = object : NsdManager.RegistrationListener {
            // The function reference is posted as a Runnable, so onRegistered runs on the main
            // thread.
            override fun onServiceRegistered(info: NsdServiceInfo) { main.post(onRegistered) }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                // The error code is dropped, and the lobby gets one fixed message whatever the
                // cause.
                main.post { onError("Could not open the room on this Wi-Fi.") }
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        registration = listener
        manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun unregister() {
        val listener = registration ?: return
        // Cleared before the call, so a second unregister returns early instead of unregistering
        // twice.
        registration = null
        // Any exception NsdManager throws here is discarded, so tearDown always goes on to the
        // next step.
        runCatching { manager.unregisterService(listener) }
    }

    fun discover(onFound: (DiscoveredRoom) -> Unit, onLost: (String) -> Unit, onError: (String) -> Unit) {
        // Stopping first also empties the queue, so services from an earlier search are never
        // resolved for this one.
        stopDiscovery()
        this.onFound = onFound
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                main.post { if (discovery === this) { pending.add(info); resolveNext() } }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                main.post { if (discovery === this) onLost(info.serviceName) }
            }
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // Forgetting the listener means a later stopDiscovery returns early instead of
                // stopping a search that never started.
                main.post { if (discovery === this) { discovery = null; onError("Could not search for rooms on this Wi-Fi.") } }
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        // Set before discoverServices because every callback checks it.
        discovery = listener
        manager.discoverServices(LanProtocol.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun stopDiscovery() {
        val listener = discovery ?: return
        discovery = null
        onFound = null
        pending.clear()
        runCatching { manager.stopServiceDiscovery(listener) }
    }

    /** Drops discovery and any registered room; MainActivity calls it when the app finishes. */
    fun tearDown() {
        stopDiscovery()
        unregister()
    }

    /**
     * Chains resolves: each result posts back, clears resolving and calls this again. For example,
     * if A, B and C are found together, A resolves while B and C wait, then B starts from A's
     * callback, and C starts from B's.
     */
    private fun resolveNext() {
        // A resolve is already running, and its callback will pick up the queue.
        if (resolving) return
        val next = pending.removeFirstOrNull() ?: return
        resolving = true
        manager.resolveService(next, object : NsdManager.ResolveListener {
            override fun onServiceResolved(info: NsdServiceInfo) {
                // After stopDiscovery, onFound is null and the queue is empty, so the room is
                // dropped and the chain ends.
                main.post { resolving = false; onFound?.invoke(info.toRoom()); resolveNext() }
            }
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                // A failed service is skipped without a report, and the queue moves on.
                main.post { resolving = false; resolveNext() }
            }
        })
    }

    private fun NsdServiceInfo.toRoom(): DiscoveredRoom {
        // Attribute values are raw bytes decoded as UTF-8; a missing key gives null, so the
        // fallbacks below apply.
        fun attr(key: String) = attributes[key]?.toString(Charsets.UTF_8)
        return DiscoveredRoom(
            serviceName = serviceName,
            hostName = attr("name") ?: serviceName,
            avatar = attr("avatar") ?: Avatars.DEFAULT,
            variant = Variant.entries.firstOrNull { it.name == attr("variant") } ?: Variant.CLASSIC,
            address = host,
            port = port,
        )
    }
}
