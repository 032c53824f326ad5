/*
 * Holds a user's value for one event parameter.
 */
package com.raltalix.digivents.dto;

import java.util.List;

public class UserExtra {
	private long IdParametro;
	private String Value;	
	
	public String getValue() {
		return Value!=null?Value:"";
	}
	/**
	 * Returns the first event parameter with a matching id, or null if IdParametro is 0 or nothing
	 * matches.
	 */
	public ParametroEvtUser getParamData()
	{
		if (IdParametro!=0)
		{
			List<ParametroEvtUser> params = ApplicationData.getParamsEvtUser();
			for(ParametroEvtUser param : params)
			{
				if (this.IdParametro==param.getId())
				{
					return param;
				}
			}			
		}
		return null;
		
		
	}
	
}
