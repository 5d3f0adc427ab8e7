/*
 * Field annotation naming a database column, retained at runtime so reflection can read it while
 * the program runs.
 */
package domain

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBColumnAnnot {
    String Name()
}
