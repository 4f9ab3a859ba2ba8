package com.ibm.jsse2;

/**
 * The handshake state of a connection in client mode.
 */
final class ClientHandshaker extends Handshaker {
}
