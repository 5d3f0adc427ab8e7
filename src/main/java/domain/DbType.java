/*
 * Three database kinds, INFO, CORPUS and ACD, as plain enum constants.
 */
package domain;

public enum DbType {INFO, CORPUS, ACD}
