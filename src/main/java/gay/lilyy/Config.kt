/*
 * Holds global mutable settings: an OSC sender aimed at localhost port 9000, and a nullable
 * string.
 */
package gay.lilyy

import com.illposed.osc.transport.OSCPortOut
import java.net.InetAddress

object Config {
    
    var portOut: OSCPortOut = OSCPortOut(InetAddress.getByName("127.0.0.1"), 9000)

    var onlyWhenFocused: String? = null

}
