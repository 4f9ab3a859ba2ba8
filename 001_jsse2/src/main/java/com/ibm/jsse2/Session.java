package com.ibm.jsse2;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLException;

/**
 * The socket behind an {@link AppInputStream}: it reads the records of the connection.
 */
class Session extends Socket {

    Handshaker handshaker;

    /**
     * Reads the next record from the socket into the given record, whose data is then valid.
     */
    void readRecord(InputRecord record) throws IOException {
        record.processInput(getInputStream(), getOutputStream());
        record.setActive(true);
    }

    /**
     * Returns the number of bytes that the socket holds beyond the current record.
     */
    int bufferedBytes() throws IOException {
        return getInputStream().available();
    }

    /**
     * Closes the socket and throws the failure as an I/O exception.
     */
    void handleException(Exception e) throws IOException {
        close();
        if (e instanceof IOException) {
            throw (IOException) e;
        }
        throw new SSLException(e);
    }
}
