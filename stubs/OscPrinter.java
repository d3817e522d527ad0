// Stand-in for the app that receives the program's OSC messages (on a user's machine a VR app
// listening on UDP port 9000), which can't be had here: prints each message that arrives, its
// address and its arguments with their types. javaosc's OSCPortIn does the decoding.
// Run it from the built jar: java -cp target/keyosc-1.0-jar-with-dependencies.jar stubs/OscPrinter.java [port]
import com.illposed.osc.OSCBadDataEvent;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacketEvent;
import com.illposed.osc.OSCPacketListener;
import com.illposed.osc.transport.OSCPortIn;

public class OscPrinter {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        OSCPortIn portIn = new OSCPortIn(port);
        portIn.addPacketListener(new OSCPacketListener() {
            public void handlePacket(OSCPacketEvent event) {
                if (!(event.getPacket() instanceof OSCMessage message)) return;
                StringBuilder line = new StringBuilder(message.getAddress());
                for (Object argument : message.getArguments()) {
                    line.append(' ').append(argument).append(" (").append(argument.getClass().getSimpleName()).append(')');
                }
                System.out.println(line);
            }

            public void handleBadData(OSCBadDataEvent event) {
                System.out.println("Bad data: " + event.getException().getMessage());
            }
        });
        portIn.setDaemonListener(false);
        portIn.startListening();
        System.out.println("Printing OSC messages received on UDP port " + port);
    }
}
