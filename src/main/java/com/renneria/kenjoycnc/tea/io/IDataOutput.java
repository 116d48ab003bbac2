/*
 * Marker interface with no methods; ByteArray implements it for writing.
 */
package com.renneria.kenjoycnc.tea.io;

public interface IDataOutput {
}
