/*
 * Abstract serializable base exposing one shared encoding-name constant, UTF-8.
 */
package com.ralnovel.app.bean;

import java.io.Serializable;

/**
 * Base类，封装了String的编码
 */
public abstract class Base implements Serializable {
	public final static String UTF8 = "UTF-8";

}
