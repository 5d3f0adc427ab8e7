/*
 * A WordConllu that also records whether it belongs to a treelet, and which one.
 */
package domain

public class ConcordanceWord extends WordConllu{
  Boolean isPartOfTreelet
  Long treeletId
  
}
