/*
 * Subclasses DataProvider without adding or overriding members, so it inherits both empty-bodied
 * methods.
 */
package com.raltalix.digivents.dataproviders;

public class AgendaDataProvider extends DataProvider {
}
