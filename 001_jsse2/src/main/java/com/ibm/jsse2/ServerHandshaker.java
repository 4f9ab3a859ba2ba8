package com.ibm.jsse2;

/**
 * The handshake state of a connection in server mode.
 */
final class ServerHandshaker extends Handshaker {
}
