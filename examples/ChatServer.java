/*
 * Runs a broadcast chat on the JServer callbacks: a newcomer gets a greeting, each message is
 * relayed through sendAll, and departures are announced through sendAll.
 */
import java.io.IOException;
import jnet.JClientSocket;
import jnet.JServer;

// A chat server on 127.0.0.1: each message goes to every client, and "bye" leaves
public class ChatServer extends JServer {
  public ChatServer(int port) throws IOException {
    super(JServer.DEFAULT_IP_ADDR, port);
  }

  public void clientConnected(JClientSocket socket) {
    this.send("welcome " + socket + "\n", socket);
  }

  public void clientCommunicated(byte[] response, JClientSocket socket) {
    // Decoded with the default charset and trimmed, so "bye" followed by a newline also matches.
    if(new String(response).trim().equals("bye")) {
      this.remove(socket);
    } else {
      this.sendAll(response);
    }
  }

  public void clientDisconnected(JClientSocket socket) {
    this.sendAll(socket + " left\n");
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : JServer.DEFAULT_PORT;
    ChatServer server = new ChatServer(port);
    Runtime.getRuntime().addShutdownHook(new Thread(server::close));
  }
}
