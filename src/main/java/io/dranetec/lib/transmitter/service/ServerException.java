/*
 * Exception with a message, used for server-side failures.
 */
package io.dranetec.lib.transmitter.service;

class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }
}
