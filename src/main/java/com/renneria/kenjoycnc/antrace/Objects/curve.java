package com.renneria.kenjoycnc.antrace.Objects;

public class curve{// spline
	
	public int n;// Number of segments.

	public dpoint[][] segmentPoints;// points of each segment
	public int[] tag;
	/**
	 * Tag values are static but not final, so reassigning one affects every curve.
	 */
	public static int cornerTag = 1;
    public static int bezierTag = 2;
}
