package jnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

// One client connection of the server; compared by identity, as a map key
public class JClientSocket {
  private Socket socket;
  private InputStream input;
  private OutputStream output;

  public JClientSocket(Socket socket) {
    this.socket = socket;
  }

  /**
   * Connect to ip:port unless already connected (an accepted socket is), and open the streams
   */
  public void connect(String ip, int port) throws IOException {
    if(!this.socket.isConnected()) {
      this.socket.connect(new InetSocketAddress(ip, port));
    }
    this.input = this.socket.getInputStream();
    this.output = this.socket.getOutputStream();
  }

  InputStream getInputStream() {
    return this.input;
  }

  OutputStream getOutputStream() {
    return this.output;
  }

  /**
   * Close the connection
   */
  public void close() {
    try {
      this.socket.close();
    } catch(IOException e) {
      Log.stdout(3, "JClientSocket", "unable to close: " + e);
    }
  }

  @Override
  public String toString() {
    return String.valueOf(this.socket.getRemoteSocketAddress());
  }
}
