/*
 * Runtime-retained field annotation pairing a resource id with a ResType, the two inputs that
 * ResLoader.loadRes takes.
 */
package com.lanmero.api.view.annotation;

import com.lanmero.api.view.ResType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResInject {
	public int id();
	public ResType type();
}
