import com.brilazo.comms.driver.farsite.X25FactoryImpl;
import com.brilazo.comms.x25.X25Message;
import com.brilazo.comms.x25.X25Socket;
import com.brilazo.comms.x25.X25SocketFactory;

/**
 * An echo over the FarSite driver: "listen NUA" answers calls one after another and echoes each
 * message; "call NUA CUD WORD..." calls NUA, sends each word as one message and prints its echo.
 */
public class X25Echo {

	public static void main(String[] args) throws Exception {
		X25SocketFactory factory = new X25SocketFactory(new X25FactoryImpl());
		if (args[0].equals("listen")) {
			X25Socket server = factory.getServerSocket(args[1]);
			while (true) {
				X25Socket call = server.accept();
				System.out.println("call from " + call.getRemoteAddress() + ", user data "
						+ new String(call.getCallUserData()));
				X25Message msg = new X25Message(new byte[call.getReceiveBufferSize()]);
				while (call.recv(msg) > 0) {
					call.send(msg);
					msg.setLen(msg.getMsg().length);
				}
				byte[] codes = call.getClearCodes();
				System.out.println("cleared, cause " + codes[0] + ", diagnostic " + codes[1]);
				call.close();
			}
		}
		X25Socket sock = factory.getSocket();
		sock.setCallUserData(args[2].getBytes());
		sock.connect(args[1]);
		X25Message echo = new X25Message(new byte[sock.getReceiveBufferSize()]);
		for (int i = 3; i < args.length; i++) {
			sock.send(new X25Message(args[i].getBytes()));
			echo.setLen(echo.getMsg().length);
			sock.recv(echo);
			System.out.println("echo: " + new String(echo.getMsg(), 0, echo.getLen()));
		}
		sock.setClearCodes(new byte[] { 0, 0 });
		sock.close();
	}
}
