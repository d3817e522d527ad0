/*
 * Maps global key presses to OSC messages, with mappings and OSC settings read from config.txt.
 * parseMappings fills Config and builds the KeyMapping list. The native key listener then toggles
 * a per-mapping state on each press and sends the matching on or off value. Hold mappings also
 * send their off value on release. Sends after the first in one key event go into a shared timed
 * queue, which the main console loop drains while it polls stdin for quit, reload and window-name
 * commands.
 */
package gay.lilyy

import com.github.kwhat.jnativehook.GlobalScreen
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener
import com.illposed.osc.OSCMessage
import com.illposed.osc.transport.OSCPortOut
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Psapi
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Unknown type names throw through error(), which aborts the whole parse. toBoolean gives true
 * only for "true", in any case.
 */
fun parseType(type: String, value: String): Any = when(type) {
    "int" -> value.toInt()
    "bool", "boolean" -> value.toBoolean()
    "float" -> value.toFloat()
    else -> error("Invalid type: $type")
}

/**
 * Line layout is key, optional second key, address, type, on value, off value, optional delay in
 * ms. Example: "a shift /x int 1 0 200" gives second key "shift", address "/x", values 1 and 0,
 * and delay 200.
 */
fun parseMappings(file: File): List<KeyMapping> =
    file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.mapNotNull { line ->
        val items = line.split(" ")
        if (items.isEmpty()) return@mapNotNull null
        // Config lines set Config values and never produce a mapping.
        if (items[0] == "cfg") {
            when (items[1]) {
                "port" -> {
                    Config.portOut = OSCPortOut(InetAddress.getByName(items[2]), items[3].toInt())
                }

                "onlyWhenFocused" -> {
                    Config.onlyWhenFocused = items[2]
                }
            }
            println("Configured ${items[1]} to ${items[2]}")
            return@mapNotNull null
        }

        // The second token counts as a key only if it is non-empty and does not start with "/", so
        // an OSC address in that slot means there is no second key.
        val key = items.getOrNull(1)?.takeIf { it != "" && !it.startsWith("/") }
        // Five tokens are required, or six when a second key is present, because every later index
        // shifts by one.
        if (items.size < 5 + (key?.let { 1 } ?: 0)) {
            println("Invalid format: $line")
            return@mapNotNull null
        }

        // The random fraction (0 to 1) is appended to the state key, so several mappings on
        // one key keep separate toggle states.
        KeyMapping(
            items[0],
            key,
            items[1 + (key?.let { 1 } ?: 0)],
            parseType(items[2 + (key?.let { 1 } ?: 0)], items[3 + (key?.let { 1 } ?: 0)]),
            parseType(items[2 + (key?.let { 1 } ?: 0)], items[4 + (key?.let { 1 } ?: 0)]),
            items.getOrNull(5 + (key?.let { 1 } ?: 0))?.toIntOrNull() ?: 0,
            Math.random().toFloat()
        )
    }

/**
 * Returns the foreground process's executable name without its extension, for example
 * "C:\\Apps\\game.exe" gives "game". Returns null when there is no foreground window or the
 * process cannot be opened.
 */
fun getFocusedWindowExecutable(): String? {
    val hwnd = User32.INSTANCE.GetForegroundWindow() ?: return null
    val pid = IntByReference()
    User32.INSTANCE.GetWindowThreadProcessId(hwnd, pid)

    val process = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION or WinNT.PROCESS_VM_READ, false, pid.value) ?: return null
    try {
        val buffer = CharArray(1024)
        Psapi.INSTANCE.GetModuleFileNameExW(process, null, buffer, buffer.size)
        // The buffer is zero-filled, so the trailing NUL characters are trimmed before the path is
        // split.
        val path = String(buffer).trim('\u0000')
        val fileName = path.substringAfterLast("\\")
        return fileName.substringBeforeLast(".")
    } finally {
        // The process handle is closed in finally, so it is released even if the name lookup
        // throws.
        Kernel32.INSTANCE.CloseHandle(process)
    }
}

fun main() {
    // Only warnings and worse from the hook library's logger are printed.
    Logger.getLogger(GlobalScreen::class.java.`package`.name).apply { level = Level.WARNING }

    val filePath = "config.txt" // Path to your configuration file

    var mappings = parseMappings(File(filePath))

    println("Listening for key toggles. Press 'q' to quit.")

    // The toggle states are keyed by mapping key plus random suffix, and the held flags by key
    // text.
    val keyStates = mutableMapOf<String, Boolean>()
    val keyHelds = mutableMapOf<String, Boolean>()

    GlobalScreen.registerNativeHook()
    val coroutineScope = CoroutineScope(Dispatchers.IO)

    // The key listener adds to this queue and the main loop removes from it, so it has to be a
    // concurrent queue.
    val sendAt = ConcurrentLinkedQueue<Pair<Long, OSCMessage>>()

    GlobalScreen.addNativeKeyListener(object : NativeKeyListener {
        override fun nativeKeyPressed(e: NativeKeyEvent) {
            // When onlyWhenFocused is set, a press is ignored unless that executable name is in
            // front.
            if (Config.onlyWhenFocused != null && Config.onlyWhenFocused != getFocusedWindowExecutable()) return
            val key = NativeKeyEvent.getKeyText(e.keyCode)
            if (keyHelds[key] == true) return // already held; ignore repeats
            keyHelds[key] = true
            // The delay adds up across the matching mappings. With delays 100 and 50, the first
            // mapping sends now, the second at +100 ms and the third at +150 ms.
            var delay = 0L
            // The "hold-" prefix is stripped, so hold mappings toggle on press like plain ones.
            // Only release treats them differently.
            // A mapping with a second key is taken only while that key is held.
            mappings.filter { it.key.replace("hold-", "").equals(key, ignoreCase = true) &&
                    (it.modKey == null || keyHelds.any { (held, down) -> down && held.equals(it.modKey, ignoreCase = true) }) }.forEach { m ->
                val toggleState = keyStates.getOrPut(m.key + m.rand) { false }
                keyStates[m.key + m.rand] = !toggleState

                val message = OSCMessage(m.oscAddress, listOf(if (!toggleState) m.oscValueOn else m.oscValueOff))
                if (delay > 0) {
                    sendAt.add(System.currentTimeMillis() + delay to message)
                } else {
                    Config.portOut.send(message)
                    println("Sent OSC: ${m.oscAddress} ${if (!toggleState) m.oscValueOn else m.oscValueOff}")
                }
                if (m.delay > 0) {
                    println("Delaying for ${m.delay}ms")
                    delay += m.delay
                }
            }
        }

        override fun nativeKeyReleased(e: NativeKeyEvent) {
            val key = NativeKeyEvent.getKeyText(e.keyCode)
            keyHelds[key] = false
            var delay = 0L
            // Only mappings with the "hold-" prefix react to release, and only those whose state
            // is currently on. The second key is not checked here.
            mappings.filter { it.key.equals("hold-$key", ignoreCase = true) }.forEach { m ->
                if (keyStates[m.key + m.rand] == true) {
                    keyStates[m.key + m.rand] = false

                    val message = OSCMessage(m.oscAddress, listOf(m.oscValueOff))
                    if (delay > 0) {
                        sendAt.add(System.currentTimeMillis() + delay to message)
                    } else {
                        try {
                            Config.portOut.send(message)
                            println("Sent OSC: ${m.oscAddress} ${m.oscValueOff}")
                        } catch (e: Exception) {
                            println("Failed to send OSC: ${m.oscAddress} ${m.oscValueOff}")
                            println(e)
                        }
                    }
                    if (m.delay > 0) {
                        println("Delaying for ${m.delay}ms")
                        delay += m.delay
                    }
                }
            }
        }

        override fun nativeKeyTyped(e: NativeKeyEvent) {}
    })

    println("Hotkeys registered. Press 'r' to reload mappings. Press 'w' to get window name. Press 'q' in the console to quit.")
    // The loop polls stdin without blocking, so due queued messages keep being sent between
    // keystrokes.
    while(true) {
        if (System.`in`.available() > 0) {
            val char = System.`in`.read()
            if (char == 'q'.code) {
                GlobalScreen.unregisterNativeHook()
                Config.portOut.close()
                break
            }
            if (char == 'r'.code) {
                // The reloaded mappings get new random suffixes, so they all start in the off
                // state.
                mappings = parseMappings(File(filePath))
                println("Reloaded mappings.")
            }
            if (char == 'w'.code) {
                // The 2-second wait leaves time to focus another window before its executable name
                // is read.
                coroutineScope.launch {
                    println("Getting window name in 2 seconds...")
                    delay(2000)
                    println(getFocusedWindowExecutable())
                }
            }
        }
        val currentTime = System.currentTimeMillis()
        // Each due entry is removed whether its send succeeds or fails, so a failed message is
        // never retried.
        sendAt.removeAll { (time, message) ->
            if (currentTime >= time) {
                try {
                    Config.portOut.send(message)
                    println("Sent OSC: ${message.address} ${message.arguments.joinToString()}")
                } catch (e: Exception) {
                    println("Failed to send OSC: ${message.address} ${message.arguments.joinToString()}")
                    println(e)
                }
                true
            } else {
                false
            }
        }
    }
}
