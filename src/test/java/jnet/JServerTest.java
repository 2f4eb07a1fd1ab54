/*
 * Tests JServer over real loopback sockets: each test starts a recording subclass on its own port,
 * connects plain Socket clients, and checks callbacks through the events queue and bytes through
 * the client streams. Callbacks may arrive on other threads, so expect polls the queue with a
 * two-second limit.
 */
package jnet;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class JServerTest {
  private List<Server> servers = new ArrayList<>();

  // Records each callback as "<client address> <what>" and keeps the last connected client
  class Server extends JServer {
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Written in the callback and read by the test thread, hence volatile; it holds only the
     * newest client, so a test must read it before the next connect.
     */
    volatile JClientSocket last;

    /**
     * Leaves address and port to JServer's no-argument constructor; startsOnGivenAndDefaultAddress
     * expects it to accept on DEFAULT_PORT at 127.0.0.1.
     */
    Server() throws IOException {
      servers.add(this);
    }

    Server(int port) throws IOException {
      super("127.0.0.1", port);
      servers.add(this);
    }

    public void clientConnected(JClientSocket socket) {
      this.last = socket;
      this.events.add(socket + " connected");
    }

    public void clientDisconnected(JClientSocket socket) {
      this.events.add(socket + " disconnected");
    }

    public void clientCommunicated(byte[] response, JClientSocket socket) {
      this.events.add(socket + " " + new String(response));
    }
  }

  @After
  public void closeAll() {
    // Closes every server whose constructor completed, so the fixed ports are free again for later
    // tests.
    for(Server server : this.servers) server.close();
  }

  private void expect(Server server, Socket client, String what) throws InterruptedException {
    // The server names a client by its remote address, which is the client socket's local address,
    // so both sides build the same string; a timeout gives null and fails.
    assertEquals(client.getLocalSocketAddress() + " " + what, server.events.poll(2, TimeUnit.SECONDS));
  }

  private Socket connect(Server server, int port) throws Exception {
    Socket client = new Socket("127.0.0.1", port);
    // A missing reply then fails the test instead of hanging it.
    client.setSoTimeout(2000);
    expect(server, client, "connected");
    return client;
  }

  private static String read(Socket client, int count) throws IOException {
    // readNBytes blocks until count bytes or end of stream, so data split over several TCP
    // segments is joined.
    return new String(client.getInputStream().readNBytes(count));
  }

  private static boolean acceptRunning() {
    return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> Arrays.stream(t.getStackTrace())
        .anyMatch(f -> f.getClassName().equals("jnet.JServer") && f.getMethodName().equals("accept")));
  }

  @Test
  public void startsOnGivenAndDefaultAddress() throws Exception {
    connect(new Server(9101), 9101);
    connect(new Server(), JServer.DEFAULT_PORT);
  }

  @Test
  public void connectedClientIsRegisteredAndDisconnectIsSeen() throws Exception {
    Server server = new Server(9102) {
      public void clientConnected(JClientSocket socket) {
        super.clientConnected(socket);
        this.sendAll("hi");
      }
    };
    Socket client = connect(server, 9102);
    assertEquals("hi", read(client, 2));
    // Half-closing gives the server end of stream, which recv turns into null; the test expects
    // that to raise the disconnected callback.
    client.shutdownOutput();
    expect(server, client, "disconnected");
  }

  @Test
  public void receivesEachMessageWithItsClient() throws Exception {
    Server server = new Server(9103);
    Socket a = connect(server, 9103);
    Socket b = connect(server, 9103);
    // Each event must carry its sender; waiting before the next write keeps messages from merging
    // into one read.
    for(Socket client : new Socket[] {a, b, a}) {
      client.getOutputStream().write("msg".getBytes());
      expect(server, client, "msg");
    }
  }

  @Test
  public void sendReachesThatClientOnly() throws Exception {
    Server server = new Server(9104);
    Socket a = connect(server, 9104);
    JClientSocket socketA = server.last;
    Socket b = connect(server, 9104);
    server.send("x".getBytes(), socketA);
    // Mixes the byte and String overloads; a must receive x then ! in order, and b only yz.
    server.send("yz", server.last);
    server.send("!", socketA);
    assertEquals("x!", read(a, 2));
    assertEquals("yz", read(b, 2));
  }

  @Test
  public void sendAllReachesEveryClient() throws Exception {
    Server server = new Server(9105);
    Socket a = connect(server, 9105);
    Socket b = connect(server, 9105);
    server.sendAll("ab".getBytes());
    server.sendAll("cd");
    assertEquals("abcd", read(a, 4));
    assertEquals("abcd", read(b, 4));
    // broadcasting while other clients come and go
    Thread churn = new Thread(() -> {
      for(int i = 0; i < 100; i++) {
        try(Socket c = new Socket("127.0.0.1", 9105)) {
        } catch(IOException e) {}
      }
    });
    // sendAll keeps running while 100 short-lived clients connect and close, so the client set
    // changes under it; any exception it throws fails the test.
    churn.start();
    while(churn.isAlive()) server.sendAll("");
  }

  @Test
  public void removeClosesOneClientOnly() throws Exception {
    Server server = new Server(9106);
    Socket a = connect(server, 9106);
    JClientSocket socketA = server.last;
    Socket b = connect(server, 9106);
    server.remove(socketA);
    // -1 means the server closed its end of a.
    assertEquals(-1, a.getInputStream().read());
    server.sendAll("z");
    assertEquals("z", read(b, 1));
  }

  @Test
  public void closeEndsClientsListeningAndAccepting() throws Exception {
    Server server = new Server(9107);
    Socket client = connect(server, 9107);
    server.close();
    assertEquals(-1, client.getInputStream().read());
    // the kernel drops the listening socket once the blocked accept call has returned
    for(int i = 0; i < 100 && acceptRunning(); i++) Thread.sleep(20);
    assertFalse(acceptRunning());
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 9107));
  }

  @Test
  public void takenPortAndUnknownSocketsLeaveServerRunning() throws Exception {
    Server server = new Server(9108);
    Socket client = connect(server, 9108);
    // The taken port must make the second constructor throw, leaving the first server running.
    assertThrows(IOException.class, () -> new Server(9108));
    // Neither null nor a never-registered JClientSocket may throw or disturb the connected client,
    // which must still receive ok.
    server.remove(null);
    server.remove(new JClientSocket(new Socket()));
    server.send("lost", null);
    server.sendAll("ok");
    assertEquals("ok", read(client, 2));
  }
}
