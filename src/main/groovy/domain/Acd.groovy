/*
 * Groovy bean holding an Acd's name, corpus, default flag and entry, chain and occ counts.
 */
package domain

class Acd {
  String name
  String corpus
  Long entries
  Long chains
  Long occs
  Boolean isDefault

}
