/*
 * Runtime class annotation giving the layout resource id that autoSetContentView passes to
 * setContentView.
 */
package com.selrerix.helper.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * 应用到BaseActivity中的类,自动解析设置setContentView
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ContentView {
	int value() default 0;
}
