/*
 * Eight constants naming the value kinds for text metadata, from bool to date.
 */
package domain;

public enum TextMetadataType {
    bool, varchar333, text, bigint, floating, array_vc, array_int, date;
}
