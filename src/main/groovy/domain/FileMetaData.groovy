/*
 * Holds one file's order, corpus, local and remote identifiers, path, size, line count and
 * validation report.
 */
package domain

class FileMetaData {
    Integer fileOrder
    String corpus
    String localName
    String remoteId
    String absPath
    Double size
    Integer lines

    ValidationReport report
}
