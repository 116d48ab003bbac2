/*
 * Empty class with no fields or methods, carrying no behaviour.
 */
package com.renneria.kenjoycnc.gcodeTools.imageMatch;

public class Gray {

}
