package com.selsaren.desc.impl;

import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.literal.ILiteralType;
import com.selsaren.store.Types;

/**
 * Post processor turning on the dictionary mode for objects fields.
 */
public class DictionarizeObjectsPostProcessor extends ADictionarizeFieldPostProcessor {

	/**
	 * Array fields are never dictionarized here, whatever their content type.
	 */
	@Override
	protected boolean shouldDictionarize(IStoreDescription store, IFieldDescription field, ILiteralType type) {
		// Dictionarize non-array Object (or String) field
		return (type.getContentType() == Types.CONTENT_OBJECT || type.getContentType() == Types.CONTENT_STRING)
				&& !type.isArray();
	}

}
