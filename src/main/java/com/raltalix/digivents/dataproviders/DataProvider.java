/*
 * Base provider whose constructor and download method have empty bodies.
 */
package com.raltalix.digivents.dataproviders;

import com.raltalix.digivents.components.DataProviderCallback;

public class DataProvider {
	
	public DataProvider() {
		
	}
	
	/**
	 * The callback is not invoked here.
	 */
	public void downloadDataAsync(DataProviderCallback callback) {
		
	}
}
