/*
 * Records one subsumption link between two items, by id and key, with frequencies.
 */
package domain

class Subsumption {
  Long id
  Long subsumingId
  Long subsumedId
  String subsumingKey
  String subsumedKey
  Long freq
  Long childFreq
  Float dependence
}
