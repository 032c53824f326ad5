package com.raltalix.digivents.components;

import com.raltalix.digivents.dto.DigiventsQueryResult;

/**
 * Callback per l'esito di una query
 *
 */

public interface DigiventsQueryCallback {

	/**
	 * onError receives the failure in place of a DigiventsQueryResult.
	 */
	public void onComplete(DigiventsQueryResult result);
	public void onError (Exception e);
}
