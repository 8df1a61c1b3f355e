// Stand-in for com.activeandroid.annotation.Column (ActiveAndroid ORM): marks a Model field stored
// as a table column; the table is created from these (index, index groups, NOT NULL, UNIQUE with
// its conflict action).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    enum ConflictAction {
        FAIL, REPLACE
    }

    /** Column name; empty means the field's name. */
    String name() default "";

    boolean index() default false;

    /** Fields sharing a group name get one index over all of them. */
    String[] indexGroups() default {};

    boolean notNull() default false;

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;
}
