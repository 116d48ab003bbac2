package com.renneria.kenjoycnc.antrace.Objects;

/**
 * siblingPath and childPath link paths into a tree; both default to null.
 */
public class path {// Class of storage path information
	public curve curve;

	public path siblingPath;
	public path childPath;
}
