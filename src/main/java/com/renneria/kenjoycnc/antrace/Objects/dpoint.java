/*
 * Mutable point with public double x and y coordinates.
 */
package com.renneria.kenjoycnc.antrace.Objects;

public class dpoint {
	public double x;
	public double y;
}
