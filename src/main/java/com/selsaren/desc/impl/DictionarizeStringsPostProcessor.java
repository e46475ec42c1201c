/*
 * Marks for dictionarization each scalar String field that is not already dictionarized, using the
 * base class's field loop.
 */
package com.selsaren.desc.impl;

import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.literal.ILiteralType;
import com.selsaren.store.Types;

/**
 * Post processor dictionarizing the String fields.
 */
public class DictionarizeStringsPostProcessor extends ADictionarizeFieldPostProcessor {

	/**
	 * Only CONTENT_STRING qualifies, so fields with generic object content and array fields stay
	 * undictionarized.
	 */
	@Override
	protected boolean shouldDictionarize(IStoreDescription store, IFieldDescription field, ILiteralType type) {
		// Dictionarize non-array String field
		return type.getContentType() == Types.CONTENT_STRING && !type.isArray();
	}


}
