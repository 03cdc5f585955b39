package io.dranetec.lib.transmitter.service;

/**
 * Custom class for throwing No Connection Exception.
 *
 */

class NoConnectionException extends Exception {

    /**
     * Checked exception that carries only a message, with no cause.
     */
    public NoConnectionException(String message) {
        super(message);
    }
}
