/*
 * End-to-end tests that run the program's main class as a child JVM inside a temporary folder,
 * press keys with xdotool or write console keys, and check the OSC messages that arrive at local
 * Receiver listeners. A test first creates its Receivers, because their ports go into config.txt.
 * start() then writes the config, launches the process and blocks until the hotkey line is
 * printed. A daemon thread copies the process's output lines into a shared queue that awaitLine
 * reads, and stop() kills the process and closes every receiver after each test.
 */
package gay.lilyy

import com.illposed.osc.OSCBadDataEvent
import com.illposed.osc.OSCMessage
import com.illposed.osc.OSCPacketEvent
import com.illposed.osc.OSCPacketListener
import com.illposed.osc.transport.OSCPortIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

/**
 * Runs main() in a process of its own, in a folder with its own config.txt, types keys on the X
 * display with xdotool and writes console keys to its standard input.
 */
class MainTest {
    @TempDir
    lateinit var dir: File
    /**
     * Stays null when a test never calls start(), which is why stop() uses safe calls.
     */
    private var program: Process? = null
    /**
     * Filled by the reader thread and drained by awaitLine, so a line that awaitLine consumes is
     * gone and any later wait sees only newer lines.
     */
    private val output = LinkedBlockingQueue<String>()
    private val receivers = mutableListOf<Receiver>()

    /** Listens on a free local port; each message is kept with the time it arrived. */
    private inner class Receiver : OSCPacketListener {
        // Binds a throwaway socket to port 0 to learn a free port number and closes it before
        // OSCPortIn binds that port.
        val port = DatagramSocket(0).use { it.localPort }
        val received = LinkedBlockingQueue<Pair<Long, OSCMessage>>()
        // The receiver is registered here, so stop() closes its port even when the test fails
        // after creating it.
        val portIn = OSCPortIn(InetSocketAddress("127.0.0.1", port)).also {
            it.addPacketListener(this)
            it.startListening()
            receivers += this
        }

        override fun handlePacket(event: OSCPacketEvent) {
            // The arrival time is recorded so the delay test can measure how long after the key
            // press each message came.
            received.add(System.currentTimeMillis() to event.packet as OSCMessage)
        }

        override fun handleBadData(event: OSCBadDataEvent) {}

        fun next(): Pair<Long, OSCMessage> = received.poll(5, SECONDS) ?: fail("no message arrived")

        // Compares the address and the whole argument list, so an extra argument or a different
        // type fails the check, for example Int 1 against Float 1.5f.
        fun assertNext(address: String, value: Any) =
            next().second.let { assertEquals(address to listOf(value), it.address to it.arguments) }
    }

    private fun start(config: String) {
        File(dir, "config.txt").writeText(config)
        // Uses the same Java installation and class path as the tests, so the child runs the
        // freshly compiled main code.
        val java = File(System.getProperty("java.home"), "bin/java").path
        program = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "gay.lilyy.MainKt")
            .directory(dir).redirectErrorStream(true).start()
        thread(isDaemon = true) { program!!.inputStream.bufferedReader().forEachLine { output.add(it) } }
        // Keys pressed before this line could be missed, because the hotkeys are not registered
        // yet.
        awaitLine("Hotkeys registered.")
    }

    private fun awaitLine(start: String) {
        // Drops lines until one starts with the prefix; the 10 s limit applies to each poll, not
        // to the whole wait.
        while (!(output.poll(10, SECONDS) ?: fail("no line starting with $start")).startsWith(start)) continue
    }

    /**
     * Waits for xdotool to exit, so the keys have been sent before the test checks anything.
     */
    private fun type(vararg commands: String) = ProcessBuilder(listOf("xdotool") + commands).start().waitFor()

    private fun console(keys: String) = program!!.outputStream.run { write(keys.toByteArray()); flush() }

    @AfterEach
    fun stop() {
        program?.destroyForcibly()?.waitFor()
        receivers.forEach { it.portIn.close() }
    }

    @Test
    fun `each press toggles between the on and off value, sent with its type to the cfg port`() {
        val receiver = Receiver()
        // Pressing F G H F G H sends the three on values and then the three off values, in key
        // order.
        start("cfg port 127.0.0.1 ${receiver.port}\nF /i int 5 0\nG /b bool true false\nH /f float 1.5 0.5\n")
        type("key", "f", "g", "h", "f", "g", "h")
        listOf("/i" to 5, "/b" to true, "/f" to 1.5f, "/i" to 0, "/b" to false, "/f" to 0.5f)
            .forEach { (address, value) -> receiver.assertNext(address, value) }
    }

    @Test
    fun `mappings on one key are all sent in order, each after the delays before it`() {
        val receiver = Receiver()
        val addresses = ('a'..'j').map { "/$it" }
        // All ten mappings sit on G with a delay of 50 each, and the delays add up: for /d at
        // index 3, the message must come at least 150 ms after the press.
        start("cfg port 127.0.0.1 ${receiver.port}\n" + addresses.joinToString("") { "G $it int 1 0 50\n" })
        Thread.sleep(1500) // a press a while after the start, as a user makes it
        val pressed = System.currentTimeMillis()
        type("key", "g")
        addresses.forEachIndexed { index, address ->
            val (time, message) = receiver.next()
            assertEquals(address, message.address)
            assertTrue(time - pressed >= 50 * index, "$address came ${time - pressed} ms after the press")
        }
    }

    @Test
    fun `a hold mapping sends on when pressed and off when released`() {
        val receiver = Receiver()
        start("cfg port 127.0.0.1 ${receiver.port}\nhold-H /h bool true false\n")
        type("keydown", "h")
        receiver.assertNext("/h", true)
        type("keyup", "h")
        receiver.assertNext("/h", false)
    }

    @Test
    fun `a key held down toggles once`() {
        val receiver = Receiver()
        start("cfg port 127.0.0.1 ${receiver.port}\nF /f int 1 0\nG /g int 1 0\n")
        // Holding f for 1.5 s can cause key repeat, yet the next message must be /g, so /f is sent
        // only once.
        type("keydown", "f", "sleep", "1.5", "keyup", "f", "key", "g")
        receiver.assertNext("/f", 1)
        receiver.assertNext("/g", 1)
    }

    @Test
    fun `a mapping with a second key fires only while that key is held`() {
        val receiver = Receiver()
        start("cfg port 127.0.0.1 ${receiver.port}\nF Shift /a bool true false\nG /b bool true false\n")
        // The first f press, without Shift, must send nothing; otherwise /a would not be followed
        // directly by /b.
        type("key", "f", "keydown", "shift", "key", "f", "keyup", "shift", "key", "g")
        receiver.assertNext("/a", true)
        receiver.assertNext("/b", true)
    }

    @Test
    fun `r reloads config txt`() {
        val receiver = Receiver()
        // This config has no cfg port line, so the receiver gets messages only after the reload.
        start("F /f int 1 0\n")
        File(dir, "config.txt").writeText("cfg port 127.0.0.1 ${receiver.port}\nG /g int 1 0\n")
        console("r")
        awaitLine("Reloaded mappings.")
        type("key", "g")
        receiver.assertNext("/g", 1)
    }

    @Test
    fun `q ends the program`() {
        start("")
        console("q")
        assertTrue(program!!.waitFor(10, SECONDS))
    }

    @Test
    fun `config lines are read by their rules`() {
        val file = File(dir, "config.txt")
        file.writeText("# F /x int 1 0\n\nF /a int\nF Shift /b int 1 2 30\nG /c bool yes TRUE\ncfg onlyWhenFocused Game\n")
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(printed))
        // Captures the warning that parseMappings prints, and the finally block restores the
        // console even if parsing throws.
        val mappings = try { parseMappings(file) } finally { System.setOut(stdout) }
        assertTrue(printed.toString().contains("Invalid format: F /a int"))
        assertEquals(
            listOf(KeyMapping("F", "Shift", "/b", 1, 2, 30, mappings[0].rand), KeyMapping("G", null, "/c", false, true, 0, mappings[1].rand)),
            mappings
        )
        assertEquals("Game", Config.onlyWhenFocused)
        file.writeText("F /a double 1 0\n")
        // An unknown value type such as double stops parsing with an IllegalStateException.
        assertThrows<IllegalStateException> { parseMappings(file) }
    }
}
