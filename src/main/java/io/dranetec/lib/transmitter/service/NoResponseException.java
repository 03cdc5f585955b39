package io.dranetec.lib.transmitter.service;

/**
 * Custom class for throwing No Response Exception.
 *
 */

class NoResponseException extends Exception {

    /**
     * Checked exception that carries only a message, with no cause.
     */
    public NoResponseException(String message) {
        super(message);
    }
}
