/*
 * Groovy bean for a corpus's counts and description; SchemaDAO fills its size text fields.
 */
package domain

class Corpus {

  String corpus
  Long words
  Long sentences
  Long texts
  String size
  String externalSize
  String description
  Boolean isDefault
}
