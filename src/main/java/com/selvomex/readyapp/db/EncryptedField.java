/*
 * Marks fields and stays readable by reflection at runtime; the foreign attribute defaults to
 * false.
 */
package com.selvomex.readyapp.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ java.lang.annotation.ElementType.FIELD })
public @interface EncryptedField {

    boolean foreign() default false;
}
