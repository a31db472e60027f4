/*
 * Runtime-retained method annotation whose required value tags a method as public, private or test
 * scope.
 */
package com.normezo.test.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 仅用作注解，标记公开的接口
 */

@Retention (RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface API {
    SCOPE value();
    // Scopes accepted by the annotation.
    enum SCOPE {
        PUBLIC, PRIVATE, TEST;
    }
}
