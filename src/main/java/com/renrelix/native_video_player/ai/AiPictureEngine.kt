/*
 * The process-wide AI picture engine. It owns the ArtCNN 2x upscaler's model (the shader sources
 * and reference images that ArtCnnAssets loads and verifies), says whether the model may run, and
 * builds the AiPictureEffect each view puts in front of its contrast effect. Playbacks hold leases:
 * the first lease has the model loaded on a background thread once AiPreflightGate opens, and when
 * the last lease closes the model is dropped again. Until loading ends the engine's reason is
 * NOT_CONFIGURED; a model that does not load (a missing file or manifest key, a hash that does not
 * match) gives MODEL_INTEGRITY. With the model in place, memory decides: MEMORY_UNKNOWN when it
 * cannot be read, MEMORY_LOW under MIN_AVAILABLE_BYTES or when the system says memory is low. The
 * engine also keeps the last GL capabilities seen and the recent model pass times; one AI session
 * is expected at a time, and each new pass chain starts the timings over.
 */
package com.renrelix.native_video_player.ai

import android.app.ActivityManager
import android.content.Context
import com.renrelix.native_video_player.logic.AiBypassReason
import com.renrelix.native_video_player.logic.AiFrameDecision
import com.renrelix.native_video_player.logic.AiPreflightGate
import java.util.IdentityHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class AiPictureEngine private constructor(private val context: Context) {
    private val lock = Any()
    private val leases = IdentityHashMap<Any, Int>()
    private var assets: ArtCnnAssets? = null
    private var modelReason: AiBypassReason? = AiBypassReason.NOT_CONFIGURED
    private var loading = false
    /** Bumped when the last lease closes, so a load still running then is thrown away. */
    private var loadRound = 0
    private val passTimes = ArrayDeque<Long>()
    private var budgetNs = 0L
    private val loader = Executors.newSingleThreadExecutor { task ->
        Thread(task, "ai-picture-model").apply { isDaemon = true }
    }

    @Volatile
    var capabilities: AiCapabilities? = null
        internal set

    /**
     * Each call is one lease, even for the same owner; closing it twice counts once.
     */
    fun acquirePlayback(owner: Any): AutoCloseable {
        val round = synchronized(lock) {
            leases[owner] = (leases[owner] ?: 0) + 1
            if (assets != null || loading) -1 else {
                loading = true
                loadRound
            }
        }
        if (round >= 0) AiPreflightGate.runWhenOpen { loader.execute { load(round) } }
        val closed = AtomicBoolean(false)
        return AutoCloseable { if (closed.compareAndSet(false, true)) release(owner) }
    }

    private fun release(owner: Any) {
        synchronized(lock) {
            val count = (leases[owner] ?: return) - 1
            if (count > 0) leases[owner] = count else leases.remove(owner)
            if (leases.isNotEmpty()) return
            assets = null
            modelReason = AiBypassReason.NOT_CONFIGURED
            loading = false
            loadRound++
        }
    }

    private fun load(round: Int) {
        val loaded = try {
            ArtCnnAssets.load(context)
        } catch (e: Exception) {
            null
        }
        synchronized(lock) {
            if (round != loadRound) return
            loading = false
            assets = loaded
            modelReason = if (loaded == null) AiBypassReason.MODEL_INTEGRITY else null
        }
    }

    /** The verified model while one is loaded. */
    internal fun model(): ArtCnnAssets? = synchronized(lock) { assets }

    /** Null when the model is loaded and memory allows it. */
    fun readiness(): AiBypassReason? = synchronized(lock) { modelReason } ?: memoryReason()

    private fun memoryReason(): AiBypassReason? {
        val info = memoryInfo() ?: return AiBypassReason.MEMORY_UNKNOWN
        if (info.availMem <= 0L) return AiBypassReason.MEMORY_UNKNOWN
        return if (info.lowMemory || info.availMem < MIN_AVAILABLE_BYTES) AiBypassReason.MEMORY_LOW else null
    }

    private fun memoryInfo(): ActivityManager.MemoryInfo? = try {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        manager?.let { ActivityManager.MemoryInfo().also(it::getMemoryInfo) }
    } catch (_: RuntimeException) {
        null
    }

    /** Memory available now, null when it cannot be read. */
    internal fun availableSystemBytes(): Long? = memoryInfo()?.availMem?.takeIf { it > 0L }

    internal fun npuAdvertised(): Boolean = AiCapabilities.npuAdvertised(context)

    /** A new pass chain starts its timings over. */
    internal fun resetTimings() {
        synchronized(lock) {
            passTimes.clear()
            budgetNs = 0L
        }
    }

    /**
     * Records one model pass and returns the decision over the last TIMING_WINDOW passes against
     * the given frame budget.
     */
    fun recordPass(startNs: Long, endNs: Long, frameBudgetNs: Long): AiFrameDecision = synchronized(lock) {
        passTimes.addLast((endNs - startNs).coerceAtLeast(0L))
        while (passTimes.size > TIMING_WINDOW) passTimes.removeFirst()
        budgetNs = frameBudgetNs
        AiFrameDecision.of(passTimes, budgetNs)
    }

    /** The decision over the recorded passes, AiFrameDecision.NONE before any. */
    fun decision(): AiFrameDecision = synchronized(lock) { AiFrameDecision.of(passTimes, budgetNs) }

    /**
     * Builds the effect for one view. The functions are read on the GL thread for every frame, so
     * the effect follows the view's current values.
     */
    internal fun newEffect(
        hdrOrDrm: () -> Boolean,
        framesPerSecond: () -> Double,
        allowUpscale: (Int, Int) -> Boolean,
        sessionId: () -> Int,
        sourceKnown: () -> Boolean,
        onStatus: (AiPictureStatus) -> Unit,
    ): AiPictureEffect = AiPictureEffect(this, hdrOrDrm, framesPerSecond, allowUpscale, sessionId, sourceKnown, onStatus)

    companion object {
        const val MIN_AVAILABLE_BYTES = 384L * 1024 * 1024
        const val TIMING_WINDOW = 60

        @Volatile
        private var instance: AiPictureEngine? = null

        /** One engine per process, bound to the application context. */
        fun get(context: Context): AiPictureEngine =
            instance ?: synchronized(this) {
                instance ?: AiPictureEngine(context.applicationContext ?: context).also { instance = it }
            }

        /** The engine's current reason to bypass, null when it is ready. */
        @JvmStatic
        fun readinessOf(engine: AiPictureEngine): AiBypassReason? = engine.readiness()

        /** The last GL capabilities probed, null before any pass chain was set up. */
        @JvmStatic
        fun capabilitiesOf(engine: AiPictureEngine): AiCapabilities? = engine.capabilities

        @JvmStatic
        fun recordPassOf(engine: AiPictureEngine, startNs: Long, endNs: Long, frameBudgetNs: Long): AiFrameDecision =
            engine.recordPass(startNs, endNs, frameBudgetNs)
    }
}
