package jnet;

import java.nio.charset.StandardCharsets;

public class Bytes {
  /**
   * The UTF-8 bytes of a string
   */
  public static byte[] stringToBytes(String st) {
    return st.getBytes(StandardCharsets.UTF_8);
  }
}
