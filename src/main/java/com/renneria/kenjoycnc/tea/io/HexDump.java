/*
 * Renders byte arrays as uppercase hexadecimal text, two digits per byte, joined by the separator
 * while spaced is set.
 */
package com.renneria.kenjoycnc.tea.io;

public class HexDump
{
  private static char separator = ' ';

  private static boolean spaced = true;

  private static final char[] HEX_DIGITS = {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
    'A', 'B', 'C', 'D', 'E', 'F'
  };

  private static char[] BITS = { '0', '1' };

  private static final byte[] BIT_MASKS = {-128, 64, 32, 16, 8, 4, 2, 1 };

  public static String toHexString(byte[] bytes)
  {
    StringBuffer buffer = new StringBuffer();
    int i = bytes.length;
    for (int j = 0; j < i; j++)
    {
      appendHexByte(bytes[j], buffer);
      // The separator goes only between bytes: {0x0A, 0xFF} gives "0A FF" with no trailing space.
      if (j < i - 1 & spaced)
        buffer.append(separator);
    }
    return buffer.toString();
  }

  private static void appendHexByte(byte value, StringBuffer buffer)
  {
    // Masking with 0xF0 before shifting keeps the sign out, so byte -1 yields index 15, which is
    // 'F'.
    buffer.append(HEX_DIGITS[((value & 0xF0) >> 4)]);
    buffer.append(HEX_DIGITS[(value & 0xF)]);
  }

}
