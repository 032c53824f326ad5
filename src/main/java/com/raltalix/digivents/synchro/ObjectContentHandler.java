package com.raltalix.digivents.synchro;

import android.util.Log;

import com.raltalix.digivents.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Content handler that deserializes instances of the class given to the constructor.
 *    
 */
public class ObjectContentHandler extends BaseContentHandler {

	/**
	 * List containing the deserialized objects.  
	 */
	private List<Object> res = null;
	
	/**
	 * Must name a class with an accessible no-argument constructor, because createNewObject
	 * instantiates it through newInstance.
	 */
	private Class clazz;
	
	public ObjectContentHandler(Class clazz) {
		super();
		this.clazz = clazz;
	}

	@Override
	protected void createResultList() {		
		res = new ArrayList<Object>();
	}

	@Override
	protected Object createNewObject() {
		try {
			// Any instantiation failure is rethrown unchecked, so parsing stops instead of
			// yielding a partial object.
			return clazz.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void addResultObject(Object obj) {	
		res.add(obj);
	}

	@Override
	protected void setProperty(Object obj, String name, Object value, String type, String preview, String group, String invisible, String titolo, String ordineLista, String label, String zoom, String fullWidth, String allineamento, String tipoOrdinamento) {
		try {			
			// Only fields declared on the object's own class are found, not inherited ones; a
			// missing field throws and is skipped by the catch below.
			Field f = obj.getClass().getDeclaredField(name);
			
			boolean acc = f.isAccessible();
			
			f.setAccessible(true);
			f.set(obj, value);
			// Restores the field's previous accessibility flag.
			f.setAccessible(acc);
			
			if (name.equalsIgnoreCase("DataOra"))
            {
                // The value must be a Date here. Any other type throws after the field has already
                // been set, and the catch swallows it.
                if (Utility.dammiAnno((Date) value) < 2000) {
                    Log.e("DATA", value.toString());
                }
            }
			

		} catch (Exception e) {
			// properties without a matching field are ignored
		}
	}


	/**
	 * Gets the parsed list of objects.
	 * 
	 * @return the list of parsed objects.
	 */
	public List<Object> getObject() {
		return res;
	}
}
