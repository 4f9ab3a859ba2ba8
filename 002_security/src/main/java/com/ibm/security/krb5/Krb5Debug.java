/*
 * Provides process-wide switches for Kerberos debug tracing. A static BitSet records which
 * categories are enabled; the static initializer fills it once from a property value read inside a
 * privileged action and parsed by parseConfig. Instances hold only a per-caller prefix and a hex
 * encoder. Their out and exception methods check the shared bits through on(type), then print to
 * standard output with the category prefix, the instance prefix and the current thread name. set
 * and unset change the shared bits under the class lock, and most printing failures reset every
 * bit to empty.
 */
package com.ibm.security.krb5;

import sun.security.util.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
  /**
   * Category numbers double as bit indexes in flags and as indexes into prefixes; ALL and OFF are
   * control values, not categories that print anything of their own.
   */
  public static final int ALL = 1;
  
  public static final int OFF = 2;
  
  public static final int CCACHE = 3;
  
  public static final int AS = 4;
  
  public static final int CONFIG = 5;
  
  public static final int EXCEPTION = 6;
  
  public static final int CRYPTO = 7;
  
  public static final int KTAB = 8;
  
  public static final int KDC = 9;
  
  public static final int RCACHE = 10;
  
  public static final int TGS = 11;
  
  public static final int TOOL = 12;
  
  public static final int UTIL = 13;
  
  /**
   * isValidType uses LAST as its upper bound, so a new category needs a number no larger than
   * LAST, enough STATE_BITS and its own entry in prefixes.
   */
  public static final int LAST = 13;
  
  /**
   * One more than LAST: index 0 is never used, and indexes 1 through 13 are.
   */
  private static final int STATE_BITS = 14;
  
  /**
   * Reset paths replace the whole set rather than clearing it, and volatile lets on() see the new
   * set without taking a lock.
   */
  private static volatile BitSet flags = new BitSet(STATE_BITS);
  
  /**
   * parseConfig treats null here as nothing configured.
   */
  private static String config;
  
  private static String helpText;
  
  /**
   * Cached text returned by toString; it is recomputed only where updateDescription is called.
   */
  private static String description;
  
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();
  
  private String prefix;
  
  public Krb5Debug() {
    this(null);
  }
  
  /**
   * A null prefix becomes the empty string, so later concatenation never prints the word null.
   */
  public Krb5Debug(String prefix) {
    if (prefix != null) {
      this.prefix = prefix;
    } else {
      this.prefix = "";
    } 
  }
  
  public void out(int type, String s) {
    String currentThread = Thread.currentThread().getName();
    // ALL and OFF are dropped before the bit lookup because they have no output of their own.
    if (type == ALL || type == OFF)
      return; 
    try {
      if (on(type)) {
        if (this.prefix != null) {
          // The thread name is added unless the prefix contains it after its first character: for
          // prefix "worker" and thread "main", indexOf gives -1 and the name is appended.
          s = prefixes[type] + this.prefix + " " + ((this.prefix.indexOf(currentThread) > 0) ? "" : currentThread) + " " + s;
        } else {
          s = prefixes[type] + " " + ((this.prefix.indexOf(currentThread) > 0) ? "" : currentThread) + " " + s;
        }  
        System.out.println(s);
        System.out.flush();
      } 
    } catch (Exception e) {
      // After a failure, every bit is cleared, so later calls print nothing until bits are set
      // again.
      System.out.println(strings[16] + e.toString());
      flags = new BitSet(STATE_BITS);
      updateDescription();
    } 
  }
  
  public void out(int type, byte[] bytes) {
    String currentThread = Thread.currentThread().getName();
    if (type == ALL || type == OFF)
      return; 
    try {
      if (on(type)) {
        String constructedString;
        // A null array prints a fixed message in place of a hex dump.
        if (bytes == null) {
          if (this.prefix != null) {
            constructedString = prefixes[type] + this.prefix + strings[37];
          } else {
            constructedString = prefixes[type] + strings[37];
          } 
        } else {
          // HexDumpEncoder lays the bytes out as lines of offset, hex values and printable
          // characters.
          String str = this.hexEncoder.encodeBuffer(bytes);
          if (this.prefix != null) {
            constructedString = prefixes[type] + this.prefix + " " + ((this.prefix.indexOf(currentThread) > 0) ? "" : currentThread) + " " + str;
          } else {
            constructedString = prefixes[type] + " " + ((this.prefix.indexOf(currentThread) > 0) ? "" : currentThread) + " " + str;
          } 
        }  
        System.out.println(constructedString);
        System.out.flush();
      }
    } catch (Throwable e) {
      // Throwable also catches errors here, and unlike the String overload nothing is printed
      // before the reset.
      flags = new BitSet(STATE_BITS);
      updateDescription();
    } 
  }
  
  void dumpBytes(int type, byte[] bytes, String mesg) {
    // The message is printed first and the bytes after it; both depend on the same type bit.
    out(type, mesg);
    out(type, bytes);
  }
  
  public static boolean on() {
    // The OFF bit is not checked, so when parseConfig sets only OFF, this reports tracing as
    // disabled.
    return (flags.get(ALL) || flags.get(KDC) || flags.get(CCACHE) || flags.get(CONFIG) || flags.get(EXCEPTION) || flags.get(CRYPTO) || flags.get(AS) || flags.get(TGS) || flags.get(KTAB) || flags.get(RCACHE) || flags.get(UTIL) || flags.get(TOOL));
  }
  
  public static boolean on(int type) {
    // With only AS set, on(AS) is true and on(KDC) is false; with ALL set, every type is on.
    return (flags.get(type) || flags.get(ALL));
  }
  
  public void set(int bit) {
    // Locks the same monitor that the static synchronized updateDescription uses.
    synchronized (Krb5Debug.class) {
      if (bit == OFF) {
        // OFF swaps in a new empty set, which clears every category, ALL included.
        flags = new BitSet(STATE_BITS);
      } else if (isValidType(bit)) {
        flags.set(bit);
      } 
    }
  }
  
  private boolean isValidType(int bit) {
    // Accepts 1 to 13 inclusive, so ALL passes; 0, 14 and negative values are silently ignored.
    return (bit >= ALL && bit <= LAST);
  }
  
  public void unset(int bit) {
    synchronized (Krb5Debug.class) {
      // unset(OFF) does nothing, and unset(ALL) clears every bit, not only the ALL bit.
      if (bit == OFF) {
        return;
      } else if (bit == ALL) {
        flags = new BitSet(STATE_BITS);
      } else if (isValidType(bit)) {
        flags.clear(bit);
      } 
    }
  }
  
  @Override
  public String toString() {
    return description;
  }
  
  private static synchronized void updateDescription() {
    // The text starts with strings[6]. ALL takes precedence over everything else, then the
    // no-category case; otherwise a text is appended for each set category in this fixed order,
    // not in bit order.
    String onoff = strings[6];
    if (flags.get(ALL)) {
      description = onoff + strings[8];
    } else if (!on()) {
      description = onoff + strings[11];
    } else {
      StringBuffer mydec = new StringBuffer(onoff);
      if (flags.get(KDC))
        mydec.append(strings[0]); 
      if (flags.get(CONFIG))
        mydec.append(strings[4]); 
      if (flags.get(EXCEPTION))
        mydec.append(strings[5]); 
      if (flags.get(CCACHE))
        mydec.append(strings[7]); 
      if (flags.get(AS))
        mydec.append(strings[9]); 
      if (flags.get(TGS))
        mydec.append(strings[10]); 
      if (flags.get(CRYPTO))
        mydec.append(strings[12]); 
      if (flags.get(KTAB))
        mydec.append(strings[13]); 
      if (flags.get(RCACHE))
        mydec.append(strings[1]); 
      if (flags.get(UTIL))
        mydec.append(strings[2]); 
      if (flags.get(TOOL))
        mydec.append(strings[3]); 
      // A trailing space is turned into a closing bracket; any other last character leaves the
      // text as built.
      int end = mydec.length() - 1;
      if (mydec.charAt(end) == ' ') {
        mydec.setCharAt(end, ']');
      } else {
        mydec.append("");
      } 
      description = mydec.toString();
    } 
  }
  
  public void out(int type, Exception e) {
    if (e == null)
      return; 
    try {
      // The EXCEPTION type prints even when its bit is off.
      if (type == EXCEPTION || on(type)) {
        System.out.println(e.toString());
        System.out.flush();
      } 
    } catch (Exception ex) {
      System.out.println(strings[14] + ex.toString());
      flags = new BitSet(STATE_BITS);
      updateDescription();
    } 
  }
  
  public void exception(int type, Exception e) {
    if (e == null)
      return; 
    try {
      if (type == EXCEPTION || on(type)) {
        String headerMsg;
        if (this.prefix != null) {
          headerMsg = prefixes[type] + this.prefix;
        } else {
          headerMsg = prefixes[type];
        } 
        System.out.println(headerMsg);
        // printStackTrace writes to standard error, while the header line goes to standard output.
        e.printStackTrace();
        System.out.flush();
      } 
    } catch (Exception ex) {
      System.out.println(strings[15] + ex.toString());
      flags = new BitSet(STATE_BITS);
      updateDescription();
    } 
  }
  
  // Encoded message texts and option keywords.
  private static String[] strings = { 
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars(""))
  };
  
  // Output prefix for each debug type, indexed by type.
  private static final String[] prefixes = { 
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars(""))
  };
  
  static {
    // Static initializers run in text order, so strings and prefixes are already filled when
    // parseConfig reads them.
    String usage = decodeString(decodeChars(""));
    try {
      helpText = usage;
      // DebugPropertyAction runs through AccessController.doPrivileged with this class's own
      // permissions, and its result becomes the raw config text.
      config = AccessController.doPrivileged(new DebugPropertyAction());
      parseConfig();
      updateDescription();
    } catch (Exception e) {
      // On any failure KDC tracing is enabled as a fallback, config is dropped and description is
      // not computed.
      System.err.println(decodeString(decodeChars("")) + e.toString());
      flags.set(KDC);
      config = null;
    } 
  }
  
  private static void parseConfig() {
    // A null config sets only the OFF bit, which on() ignores, so nothing prints.
    if (config == null) {
      flags.set(OFF);
      return;
    } 
    // The characters in strings[34] serve as token delimiters.
    StringTokenizer st = new StringTokenizer(config, strings[34]);
    String token = null;
    while (st.hasMoreTokens()) {
      token = st.nextToken();
      // Tokens are matched case-insensitively from left to right. The keyword in this test
      // discards all earlier bits and stops, so a category token followed by it ends with an empty
      // set; the next keyword sets ALL and also stops the loop.
      if (token.equalsIgnoreCase(strings[27])) {
        flags = new BitSet(STATE_BITS);
        break;
      } 
      if (token.equalsIgnoreCase(strings[33])) {
        flags.set(ALL);
        break;
      } 
      if (token.equalsIgnoreCase(strings[36])) {
        flags.set(KDC);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[18])) {
        flags.set(CCACHE);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[20])) {
        flags.set(AS);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[22])) {
        flags.set(TGS);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[24])) {
        flags.set(CRYPTO);
        continue;
      } 
      // Some categories accept either of two keywords.
      if (token.equalsIgnoreCase(strings[26]) || token.equalsIgnoreCase(strings[29])) {
        flags.set(CONFIG);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[30])) {
        flags.set(KTAB);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[32]) || token.equalsIgnoreCase(strings[35])) {
        flags.set(EXCEPTION);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[17])) {
        flags.set(RCACHE);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[19])) {
        flags.set(UTIL);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[21]) || token.equalsIgnoreCase(strings[23])) {
        flags.set(TOOL);
        continue;
      } 
      // A help keyword prints the usage text and ends the whole JVM with status 0; unmatched
      // tokens are skipped without any message.
      if (token.equalsIgnoreCase(strings[25]) || token.equalsIgnoreCase(strings[28]) || token.equalsIgnoreCase("") || token.equalsIgnoreCase(strings[31])) {
        System.out.println(helpText);
        System.out.flush();
        System.exit(0);
      } 
    } 
    if (flags.size() == 0)
      flags.set(KDC); 
  }
  
  // First decoding stage: only single-character texts are changed here.
  private static char[] decodeChars(String source) {
    // toCharArray gives a fresh array, so decodeString can change it in place.
    char[] target = source.toCharArray();
    // Only one-character input is changed; empty and longer input is returned as it is.
    if (target.length < 2) {
      if (target.length != 0)
        target[0] = (char)(target[0] ^ 0x7C); 
      return target;
    } 
    return target;
  }
  
  // Second decoding stage: XOR every character with a five-value key cycle.
  private static String decodeString(char[] source) {
    char[] charArray = source;
    int len = charArray.length;
    // The key depends on the index modulo 5: index 0 uses 85, and index 6 uses 112 because 6 mod 5
    // is 1.
    for (int i = 0; i < len; ) {
      char c = charArray[i];
      int key;
      switch (i % 5) {
        case 0:
          key = 85;
          break;
        case 1:
          key = 112;
          break;
        case 2:
          key = 44;
          break;
        case 3:
          key = 38;
          break;
        default:
          key = 124;
          break;
      } 
      charArray[i] = (char)(c ^ key);
      i++;
    } 
    // intern returns the shared canonical instance, so equal results are the same object.
    return (new String(charArray)).intern();
  }
}
