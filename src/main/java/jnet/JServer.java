package jnet;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class JServer {
  // client connected and disconnected (using individual JClientSocket)
  public abstract void clientConnected(JClientSocket socket);
  public abstract void clientDisconnected(JClientSocket socket);

  // communication from a client: byte data. Can convert using the Bytes
  // utilities
  public abstract void clientCommunicated(byte[] response, JClientSocket socket);

  /**
   * The no-argument constructor binds to loopback on port 9000, with a backlog of 50 passed to
   * bind.
   */
  public static final String DEFAULT_IP_ADDR = "127.0.0.1";
  public static final int DEFAULT_PORT       = 9000;
  public static final int BACKLOG            = 50;

  // Client sockets mapped to the thread listening on each of them, and the
  // server socket
  private Map<JClientSocket, Thread> clientConnections;
  private JServerSocket serverSocket;
  private String ip;
  private int port;

  /**
   * Server connection
   */
  public JServer() throws IOException {
    this(DEFAULT_IP_ADDR, DEFAULT_PORT);
  }

  public JServer(String ip, int port) throws IOException {
    this.ip = ip;
    this.port = port;
    this.clientConnections = new ConcurrentHashMap<>();
    this.serverSocket = new JServerSocket();
    this.serverSocket.bind(this.ip, this.port, JServer.BACKLOG);

    // The socket is bound before the accept thread starts, so accept() never runs on an unbound
    // socket; a bind failure throws out of the constructor and no thread is started.
    new Thread(() -> accept()).start();
  }

  public String getIP() {
    return this.ip;
  }

  public int getPort() {
    return this.port;
  }

  /**
   * Continuously accept incoming socket connections and add them to the server,
   * until the server is closed
   */
  private void accept() {
    while(!this.serverSocket.isClosed()) {
      Log.stdout(1, "Server", "accept :: ready to handle incoming connection");
      this.add(serverSocket.accept());
    }
  }

  /**
   * Add a specific client to the server, and initialize a thread for it.
   *
   * @param Socket socket: socket for client
   */
  private void add(Socket socket) {
    // A null from accept is ignored and the accept loop keeps waiting.
    if(socket == null) return;

    JClientSocket clientSocket = new JClientSocket(socket);
    try {
      // If connecting fails, the client is never registered, gets no thread and no clientConnected
      // call.
      clientSocket.connect(this.ip, this.port);
    } catch(IOException e) {
      Log.stdout(3, "Server", "unable to connect clientSocket to server: " + e);
      clientSocket.close();
      return;
    }

    Thread thread = new Thread(() -> listenOnClient(clientSocket));
    // The client is registered before clientConnected runs and before its listener starts, so
    // sendAll and remove already see it from inside the callback.
    this.clientConnections.put(clientSocket, thread);
    this.clientConnected(clientSocket);
    thread.start();
  }

  /**
   * Given a socket, listen on the socket (hence, `listenOnClient`) and block
   * until we receive something communicated from the client.
   *
   * Invokes clientCommunicated when we receive a message from the client
   *
   * When client disconnects, we signal for the client being disconnected
   */
  private void listenOnClient(JClientSocket socket) {
    while(true) {
      Log.stdout(1, "JServer", "listenOnClient :: ready to process message from " + socket);
      byte[] bytes = this.serverSocket.recv(socket);
      // A null from recv marks the client as gone; clientDisconnected runs while the client is
      // still in the map, then the entry is dropped and this thread ends.
      if(bytes == null) {
        this.clientDisconnected(socket);
        this.clientConnections.remove(socket);
        break;
      }
      Log.stdout(1, "JServer", "Received information from client");
      Log.stdout(1, "JServer", "\t" + new String(bytes));
      this.clientCommunicated(bytes, socket);
    }
  }

  /**
   * Send byte stream to a particular socket. No side effects other than
   * writing information to the given client.
   *
   * @param byte[] bytes: byte stream being sent to the client
   * @param JClientSocket socket: client receiving the message.
   */
  public void send(byte[] bytes, JClientSocket socket) {
    if(socket != null) {
      this.serverSocket.send(bytes, socket);
    }
  }

  /**
   * Send string to a particular socket. See `send` previously defined.
   * This function is effectively a wrapper around `send`.
   *
   * @param String st: string being sent to the client
   * @param JClientSocket socket: client receiving string
   */
  public void send(String st, JClientSocket socket) {
    this.send(Bytes.stringToBytes(st), socket);
  }


  /**
   * Broadcast byte data to all currently connected clients
   *
   * @param byte[] bytes: broadcast byte stream to all associated clients
   */
  public void sendAll(byte[] bytes) {
    for(JClientSocket socket : this.clientConnections.keySet()) {
      if(socket != null) {
        this.serverSocket.send(bytes, socket);
      }
    }
  }

  /**
   * Send string data to all clients
   *
   * @param String st: string dedicated to all clients
   */
  public void sendAll(String st) {
    this.sendAll(Bytes.stringToBytes(st));
  }

  /**
   * Remove a particular client and perform client cleanup
   *
   * @param JClientSocket socket: socket describing target client to remove
   */
  public void remove(JClientSocket socket) {
    if(socket == null) return;
    Thread thread = this.clientConnections.get(socket);
    // Only registered clients are interrupted, closed and removed; an unknown socket is left
    // untouched.
    if(thread != null) {
      thread.interrupt();
      socket.close();
      this.clientConnections.remove(socket);
    }
  }

  /**
   * Signal for closing each client and server gracefully
   */
  public void close() {
    // iterate over a copy, since remove() modifies the map
    for(JClientSocket socket : new ArrayList<>(this.clientConnections.keySet())) {
      this.remove(socket);
    }
    // The server socket is closed only after every client has been removed.
    this.serverSocket.close();
  }
}
