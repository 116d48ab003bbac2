package com.renneria.kenjoycnc.antrace.Objects;

public class curve{// spline
	
	public int segmentCount;// Number of segments.

	public dpoint[][] controlPoints;// points of each segment
	public int[] tags;
	/**
	 * Tag values are static but not final, so reassigning one affects every curve.
	 */
	public static int cornerTag = 1;
    public static int bezierTag = 2;
}
