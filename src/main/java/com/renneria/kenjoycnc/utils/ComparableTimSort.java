/*
 * Holds sort working state: a gallop threshold of 7, a stack of run bases and lengths (40 entries
 * each) with its current size, and a 256-slot scratch array.
 */
package com.renneria.kenjoycnc.utils;

class ComparableTimSort {

    private int MIN_GALLOP = 7;

    private int stackSize = 0;

    private Object[] tmp = new Object[256];

    private final int[] runBase = new int[40];
    private final int[] runLen = new int[40];


}
