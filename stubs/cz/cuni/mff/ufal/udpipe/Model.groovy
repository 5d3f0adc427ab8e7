/*
 * Stand-in for UDPipe's Java binding (no registry serves it): not a trained model. load only checks
 * that the model file can be read; the Pipeline that runs on it splits, tags and attaches tokens by
 * plain rules.
 */
package cz.cuni.mff.ufal.udpipe

class Model {
    final String path

    private Model(String path) {
        this.path = path
    }

    /** Like the binding, answers null when the file cannot be loaded. */
    static Model load(String fname) {
        new File(fname).canRead() ? new Model(fname) : null
    }
}
