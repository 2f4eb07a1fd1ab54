package jnet;

public class Log {
  /**
   * Print one line with the level, the tag and the message to standard output
   */
  public static void stdout(int level, String tag, String message) {
    System.out.println("[" + level + "] " + tag + ": " + message);
  }
}
