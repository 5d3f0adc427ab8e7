/*
 * Groovy bean for one database connection's schema, type, JDBC URL, credentials, pool size and
 * parent id.
 */
package domain

class DbConnector {
  String schemaName
  DbType type
  String jdbcUrl
  String user
  String password
  Integer maxPoolSize
  Boolean isDefault
  Integer parentId
  
}
