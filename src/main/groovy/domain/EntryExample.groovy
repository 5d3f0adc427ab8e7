/*
 * Plain data holder for one rule's id, text, dtype list, count and examples string.
 */
package domain

class EntryExample {
    Long rule_id
    String rule
    List<String> dtype
    Long cnt
    String examples
}
