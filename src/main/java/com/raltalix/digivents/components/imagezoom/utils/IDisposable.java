/*
 * Declares one method, dispose, with no arguments and no result; implementers decide its effect.
 */
package com.raltalix.digivents.components.imagezoom.utils;

public interface IDisposable {
	void dispose();
}
