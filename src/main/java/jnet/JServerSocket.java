package jnet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

// The listening socket, with the reads and writes on client sockets
public class JServerSocket {
  private static final int BUFFER_SIZE = 4096;

  private ServerSocket socket;

  public JServerSocket() throws IOException {
    this.socket = new ServerSocket();
  }

  /**
   * Bind to ip:port with the given backlog
   */
  public void bind(String ip, int port, int backlog) throws IOException {
    this.socket.bind(new InetSocketAddress(ip, port), backlog);
  }

  /**
   * Block for the next client and return its socket, or null when accepting fails
   */
  public Socket accept() {
    try {
      return this.socket.accept();
    } catch(IOException e) {
      Log.stdout(3, "JServerSocket", "accept :: " + e.getMessage());
      return null;
    }
  }

  /**
   * Block for the bytes of one read from a client; null when it has closed or the read fails
   */
  public byte[] recv(JClientSocket client) {
    byte[] buffer = new byte[JServerSocket.BUFFER_SIZE];
    try {
      int count = client.getInputStream().read(buffer);
      return count < 0 ? null : Arrays.copyOf(buffer, count);
    } catch(IOException e) {
      Log.stdout(3, "JServerSocket", "recv :: " + e.getMessage());
      return null;
    }
  }

  /**
   * Write bytes to a client
   */
  public void send(byte[] bytes, JClientSocket client) {
    try {
      client.getOutputStream().write(bytes);
    } catch(IOException e) {
      Log.stdout(3, "JServerSocket", "send :: " + e.getMessage());
    }
  }

  /**
   * Whether the listening socket is closed
   */
  public boolean isClosed() {
    return this.socket.isClosed();
  }

  /**
   * Close the listening socket
   */
  public void close() {
    try {
      this.socket.close();
    } catch(IOException e) {
      Log.stdout(3, "JServerSocket", "close :: " + e.getMessage());
    }
  }
}
