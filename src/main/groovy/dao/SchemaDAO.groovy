/*
 * Reads PostgreSQL catalog data for the corpus database through connections opened by BaseDAO.
 * Each method opens its own Sql connection, closes it in a finally block, and logs and swallows
 * any exception, so callers get a fallback result instead of an error.
 */
package dao

import domain.Corpus
import domain.DbType

import groovy.sql.Sql

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Database related server methods.  
 */
public class SchemaDAO extends BaseDAO{

  private static final transient Logger log = LoggerFactory.getLogger("dao.SchemaDAO")
  
  public SchemaDAO(String corpusDBConfName) {
    // The one-argument form passes DbType.CORPUS to BaseDAO in place of a second configuration
    // name.
    super(corpusDBConfName,DbType.CORPUS)
  }
  
  public SchemaDAO(String corpusDBConfName,String acdDBConfName) {
    super(corpusDBConfName,acdDBConfName)
  }
  
  public Boolean checkCorpusSchemaExist(){
     Sql db = null
     Boolean schemaExists=false
     
     try {
       db = getCorpusDB()
       // count(*) comes back under the column name "count", so the result is true only when a
       // schema with that name is listed.
       schemaExists=db.firstRow('SELECT count(*) FROM information_schema.schemata WHERE schema_name = ?',[corpusSchemaName])['count']>0 
       
     } catch (Exception e) {
       if(log.isErrorEnabled())
         log.error(e.getMessage())
       e.printStackTrace()
     }finally{
       db?.close()
     }
     
     // Stays false if the query throws.
     schemaExists
  }
  
  public void calculateCorpusSize(Corpus crp){
    Sql db = null
    
    try {
      db = getCorpusDB()
      // The query matches at most one table, word_conllu, in the schema named by crp.corpus; sizes
      // come back as text such as "12 MB".
      db.eachRow('''
              SELECT relname as "Table",
              pg_size_pretty(pg_total_relation_size(relid)) As "size",
              pg_size_pretty(pg_total_relation_size(relid) - pg_relation_size(relid)) as "externalSize"
              FROM pg_catalog.pg_statio_user_tables
            where relname in ('word_conllu')
            and schemaname=?
            ORDER BY pg_total_relation_size(relid) DESC
        ''',[crp.corpus]){
        r->
        crp.size=r.size
        // If no row matches or the query fails, the Corpus keeps its previous size and
        // externalSize.
        crp.externalSize=r.externalSize
      }
      
    } catch (Exception e) {
      if(log.isErrorEnabled())
        log.error(e.getMessage())
      e.printStackTrace()
    }finally{
      db?.close()
    }
  }

  
}
