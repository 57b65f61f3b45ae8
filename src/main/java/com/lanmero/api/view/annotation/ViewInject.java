/*
 * Runtime-retained field annotation holding a view id and a parentId that is 0 when left out.
 */
package com.lanmero.api.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	public int value();
	public int parentId() default 0;
}
