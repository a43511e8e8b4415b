/*
 * Stand-in for io.realm.annotations.PrimaryKey: no Realm build runs on the JVM. Marks the field
 * the in-memory Realm stand-in keys copyToRealmOrUpdate and createOrUpdateObjectFromJson by.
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
