/*
 * Stand-in for UDPipe's Java binding: the error holder that Pipeline.process fills.
 */
package cz.cuni.mff.ufal.udpipe

class ProcessingError {
    String message

    boolean occurred() {
        message != null
    }
}
