/*
 * Runtime-retained type annotation carrying one int; CustomWebViewActivity passes its layout id
 * here.
 */
package com.lanmero.api.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ContentView {
	public int value();
}
