/*
 * Links a governor and a dependent word node as one dependency edge.
 */
package domain

class QueryDepEdge {
  Long id
  List<String> deps
  Long ruleId
  QueryWordNode governor
  QueryWordNode dependent
  String alias
  Long from
  Long to
}
