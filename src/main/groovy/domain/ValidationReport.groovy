/*
 * Accumulates validation results: non-empty text count, metadata field counts, errors and word
 * spaces, each starting empty or zero.
 */
package domain

class ValidationReport {
    Integer nonEmptyTextsDetected = 0
    Map textMetadataFields = [:]
    Map textMetadataFieldsCounts = [:]
    Map unkTextMetadataFieldsCounts = [:]
    Map missingTextMetadataFieldsCounts = [:]
    Map errors = [:]
    Long wordSpaces = 0
}
