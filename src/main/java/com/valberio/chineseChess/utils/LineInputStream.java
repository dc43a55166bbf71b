/*
 * Reads GBK-encoded text lines from a byte stream one byte at a time, consuming nothing beyond the
 * current line. readLine treats LF as the terminator and drops CR. It keeps any byte of 0x80 or
 * more together with the byte after it, so a trail byte is never taken for a line break.
 */
package com.valberio.chineseChess.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class LineInputStream
{
    private InputStream in;

    public LineInputStream(InputStream in)
    {
        this.in = in;
    }

    void close()
    {
        try
        {
            in.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the trimmed line, or null once the stream is exhausted with nothing buffered; read
     * errors also yield null. For example, bytes "ab\r\n" give "ab", and three spaces before end
     * of stream give an empty string, not null.
     */
    public String readLine()
    {
        String result = null;
        int trailByte = 0;
        int curChar = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            while (true)
            {
                curChar = in.read();
                if (curChar == -1)
                {
                    break;
                }
                if (curChar == 0xA)
                {
                    // a line break always yields a line, even an empty one
                    return new String(baos.toByteArray(), "GBK").trim();
                }
                if (curChar < 0x80)
                {
                    if (curChar != 0xD)
                        baos.write((char) curChar);
                }
                else
                {
                    // GBK double-byte character: read the trailing byte too
                    trailByte = in.read();
                    if (trailByte == -1)
                    {
                        baos.write((char) curChar);
                        break;
                    }
                    else
                    {
                        baos.write((char) curChar);
                        baos.write((char) trailByte);
                    }
                }
            }

            if (baos.size() == 0)
                result = null;
            else
                result = new String(baos.toByteArray(), "GBK").trim();
        }
        catch (Exception e)
        {
        }
        return result;
    }
}
