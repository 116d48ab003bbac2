/*
 * Checked exception that carries only a message string.
 */
package com.renneria.kenjoycnc.utils;

public class GcodeParserException extends Exception{
	public GcodeParserException(String text) {
		super(text);		
	}
}
