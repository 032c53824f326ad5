/*
 * Callback interface with no methods; it declares only a type.
 */
package com.raltalix.digivents.components;

public interface DataProviderCallback {
}
