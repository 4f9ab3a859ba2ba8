/*
 * Hands decrypted application data from a Session to callers as a byte stream. Each read drains
 * the InputRecord buffer and, once it is empty, asks the session to read the next record into it,
 * stopping with end of stream once the session reports it is closed. Failures while reading go to
 * the session's handleException, after which the read reports end of stream. A static block reads
 * a system property under a privileged action and, when it matches a constant, lets available()
 * also count bytes the session has buffered.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class AppInputStream extends InputStream
{

    AppInputStream(Session session)
    {
        singleByte = new byte[1];
        buffer = new InputRecord();
        source = session;
    }

    @Override
    public int available()
        throws IOException
    {
        // Reports 0 once the session is closed or the buffer is not active; otherwise the count is
        // the unread bytes of the current record, plus session.bufferedBytes() only when the
        // property flag is set.
        if(!source.isClosed() && buffer.isActive())
        {
            int available = buffer.available();
            if(!enabledByProperty)
                return available;
            else
                return available + source.bufferedBytes();
        } else
        {
            return 0;
        }
    }

    @Override
    public synchronized int read()
        throws IOException
    {
        // Any result of 0 or less from the bulk read becomes -1; the byte is masked so values 0x80
        // to 0xFF come back as 128 to 255 rather than negative.
        if(read(singleByte, 0, 1) <= 0)
            return -1;
        else
            return singleByte[0] & 0xff;
    }

    @Override
    public synchronized int read(byte bytes[], int offset, int length)
        throws IOException
    {
        if(bytes == null)
            throw new NullPointerException();
        // Comparing length with bytes.length - offset cannot wrap the way offset + length could
        // for large values.
        if(offset < 0 || length < 0 || length > bytes.length - offset)
            throw new IndexOutOfBoundsException();
        if(source.isClosed())
            return -1;
        try
        {
            // Loops until at least one byte is copied: an empty buffer triggers a record read, and
            // a read that yields 0 for a nonzero request goes round again. Because the empty check
            // comes first, a zero-length request still waits for a record when nothing is
            // buffered.
            do
            {
                if(buffer.available() == 0)
                {
                    source.readRecord(buffer);
                    if(source.isClosed())
                        return -1;
                } else
                {
                    // Never asks the buffer for more than it holds or than the caller has room
                    // for; for example 100 bytes buffered and a length of 4096 copies 100.
                    int toRead = Math.min(length, buffer.available());
                    int read = buffer.read(bytes, offset, toRead);
                    if(length == 0 && read == 0)
                        return 0;
                    if(read == 0 && debug != null && Debug.isOn(strings[1]))
                        System.out.println(strings[0]);
                    if(read != 0)
                        return read;
                }
            } while(true);
        }
        catch(Exception exception)
        {
            // If handleException returns instead of throwing, the read falls through and reports
            // end of stream.
            source.handleException(exception);
        }
        return -1;
    }

    @Override
    public synchronized long skip(long remaining)
        throws IOException
    {
        long skipped;
        // Skipping reads into the static 1024-byte array and discards what lands there, so each
        // pass skips at most 1024 bytes; a request of 2500 asks for 1024, 1024 and 452. A read of
        // 0 or less ends the loop early and the count skipped so far is returned.
        for(skipped = 0L; remaining > 0L;)
        {
            int chunk = (int)Math.min(remaining, skipBuffer.length);
            chunk = read(skipBuffer, 0, chunk);
            if(chunk <= 0)
                break;
            remaining -= chunk;
            skipped += chunk;
        }

        return skipped;
    }

    @Override
    public void close()
        throws IOException
    {
        source.close();
    }

    // Reverses the single-character XOR step of the string constant encoding.
    private static char[] toChars(String s)
    {
        char chars[] = s.toCharArray();
        int length;
        do
        {
            length = chars.length;
            if(length != 1)
                return chars;
        } while(length == 0);
        // Only a one-character string is changed here; every other length is returned as is.
        chars[0] ^= 0x34;
        return chars;
    }

    // Reverses the rolling XOR encoding of the string constants.
    private static String decode(char chars[])
    {
        // Each char is XORed with the key chosen by its index modulo 5, so index 7 uses the key of
        // case 2.
        int index = 0;
        while(index < chars.length)
        {
            int key;
            switch(index % 5)
            {
            case 0:
                key = 37;
                break;

            case 1:
                key = 14;
                break;

            case 2:
                key = 47;
                break;

            case 3:
                key = 96;
                break;

            default:
                key = 52;
                break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    private Session source;

    /**
     * Holds the record currently being consumed; reads drain it and refill it through
     * source.readRecord.
     */
    InputRecord buffer;

    private static final byte skipBuffer[] = new byte[1024];

    private final byte singleByte[];

    /**
     * Set once by the static initializer; when true, available() also counts the session's
     * buffered bytes.
     */
    private static boolean enabledByProperty;

    private static final Debug debug;

    private static final String strings[];

    static
    {
        strings = new String[] {
            decode(toChars("")),
            decode(toChars(""))
        };
        debug = Debug.getInstance(decode(toChars("")));
        // The lookup runs under doPrivileged so this class's own permissions apply rather than
        // those of the calling code; the second decoded name is the property key and the first is
        // its default.
        String property = (String)AccessController.doPrivileged(new PrivilegedAction() {

            private final String strings[];

            {
                // String constants are stored with a rolling XOR encoding.
                String encoded[] = { "", "" };
                strings = new String[encoded.length];
                for(int index = 0; index < encoded.length; index++)
                {
                    char chars[] = encoded[index].toCharArray();
                    int position = 0;
                    while(position < chars.length)
                    {
                        int key;
                        switch(position % 5)
                        {
                        case 0:
                            key = 81;
                            break;

                        case 1:
                            key = 19;
                            break;

                        case 2:
                            key = 96;
                            break;

                        case 3:
                            key = 114;
                            break;

                        default:
                            key = 127;
                            break;
                        }
                        chars[position] = (char)(chars[position] ^ key);
                        position++;
                    }
                    strings[index] = new String(chars).intern();
                }
            }

            @Override
            public Object run()
            {
                return System.getProperty(strings[1], strings[0]);
            }
        });
        // The comparison ignores case; any value that does not match leaves the flag false.
        if(decode(toChars("")).equalsIgnoreCase(property))
        {
            if(debug != null && Debug.isOn(strings[1]))
                System.out.println(decode(toChars("")));
            enabledByProperty = true;
        } else
        {
            enabledByProperty = false;
        }
    }
}
