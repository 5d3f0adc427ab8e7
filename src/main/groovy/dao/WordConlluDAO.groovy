/*
 * DAO for WordConllu rows, built on BaseDAO with both corpus and Acd configuration names.
 */
package dao

import domain.WordConllu

public class WordConlluDAO extends BaseDAO{
  public WordConlluDAO(String corpusDBConfName, String acdDBConfName) {
    super(corpusDBConfName, acdDBConfName)
  }

  public void insertWords(List<WordConllu> words, Map<String, Long> sentenceIdMap) {
    
  }

}
