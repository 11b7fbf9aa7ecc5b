/*
 * Runtime field annotation with a view id; the default 0, or any non-positive value, means look up
 * by field name.
 */
package com.selrerix.helper.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 应用到各自基类View对象完成自动注入
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ViewInJect {
	int value() default 0;
}
