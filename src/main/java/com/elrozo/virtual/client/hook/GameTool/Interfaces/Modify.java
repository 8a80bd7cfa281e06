/*
 * Declares two boolean-returning operations that each take a base string, an offset string and an
 * array of hex strings.
 */
package com.elrozo.virtual.client.hook.GameTool.Interfaces;

public interface Modify {
	boolean setModify(String base,String offset,String[] hex_array);
	boolean setModify1(String base,String offset,String[] hex_array);
}
