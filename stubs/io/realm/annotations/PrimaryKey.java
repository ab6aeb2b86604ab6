/*
 * Stand-in for io.realm.annotations.PrimaryKey (Realm Java): marks the field whose value identifies a
 * row, so copyToRealmOrUpdate replaces the stored object with the same key.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
