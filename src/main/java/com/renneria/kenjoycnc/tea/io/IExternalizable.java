/*
 * Marker interface declaring no methods, so implementers take on no obligations.
 */
package com.renneria.kenjoycnc.tea.io;

public interface IExternalizable {
}
