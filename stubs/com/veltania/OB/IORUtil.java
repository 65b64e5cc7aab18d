// Stand-in for the host ORB's IOR utilities (the host ORB can't be had): only the octet dump.
package com.veltania.OB;

public final class
IORUtil
    {
    /**
     * Sixteen octets a line, in hex and as ASCII (a dot for what can't be printed).
     */
    public static String
    dump_octets(byte[] oct, int offset, int length)
        {
        StringBuilder dump = new StringBuilder();
        for (int line = offset; line < offset + length; line += 16)
            {
            StringBuilder ascii = new StringBuilder();
            for (int i = line; i < line + 16; i++)
                {
                if (i >= offset + length)
                    {
                    dump.append("   ");
                    continue;
                    }
                int b = oct[i] & 0xff;
                dump.append(String.format("%02x ", b));
                ascii.append(b >= 32 && b < 127 ? (char) b : '.');
                }
            dump.append(' ').append(ascii).append('\n');
            }
        return dump.toString();
        }
    }
