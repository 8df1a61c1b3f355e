// Stand-in for com.activeandroid.annotation.Table (ActiveAndroid ORM): names the SQLite table of a
// Model class; without it the table takes the class's simple name.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();
}
