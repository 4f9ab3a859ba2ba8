package com.ibm.jsse2;

/**
 * The handshake state of a connection: the id of the cipher suite it runs.
 */
abstract class Handshaker {

    int suiteId;
}
