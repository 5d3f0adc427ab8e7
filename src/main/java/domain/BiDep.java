/*
 * Carries two ids, four lemma and pos strings, and a dependency type, in package-private fields.
 */
package domain;

public class BiDep {
    Long governorId;
    Long depdendentId;
    String governorLemma;
    String governorPos;
    String dependentLemma;
    String dependentPos;
    String dependencyType;
}
