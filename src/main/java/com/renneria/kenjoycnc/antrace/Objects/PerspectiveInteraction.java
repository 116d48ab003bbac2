/*
 * Subclass of ImageInteraction that adds no members of its own.
 */
package com.renneria.kenjoycnc.antrace.Objects;

public class PerspectiveInteraction extends ImageInteraction {
}
