package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Base class dictionarizing fields
 */
public abstract class ADictionarizeFieldPostProcessor extends ADatastoreSchemaDescriptionPostProcessor {

	/**
	 * Every store is rebuilt even when none of its fields change; references and dictionary groups
	 * are passed through as they are.
	 */
	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		final Collection<IStoreDescription> storeDescriptions = original.getStoreDescriptions()
				.stream()
				.map(storeDescription -> {
					final List<IFieldDescription> fields = storeDescription.getFields()
							.stream()
							.map(field -> {
								// Already dictionarized fields return here and never reach
								// shouldDictionarize, so subclasses are only asked about the
								// others.
								if (field.isDictionarized()) {
									//nothing to do
									return field;
								}

								// An unknown data type fails the whole pass, even for a field the
								// subclass would not have dictionarized.
								final ILiteralType liteType = LiteralType.getType(field.getDataType());
								if (liteType == null) {
									throw new IllegalArgumentException("Invalid data type ["
											+ field.getDataType()
											+ "] in field ["
											+ field.getName()
											+ "]");
								}
								if (shouldDictionarize(storeDescription, field, liteType)) {
									// Dictionarize field
									return FieldDescription.from(field).isDictionarized(true).build();
								} else {
									return field;
								}
							})
							.collect(Collectors.toList());
					return StoreDescription.simpleBuilder(storeDescription).fields(fields).build();
				})
				.collect(Collectors.toList());
		return new DatastoreSchemaDescription(
				storeDescriptions,
				original.getReferenceDescriptions(),
				original.getDictionaryGroups());
	}

	/**
	 * Predicate to know if a field should be dictionarized or not.
	 *
	 * @param store The store to consider.
	 * @param field The field to consider.
	 * @param type The literal type of the field to consider.
	 *
	 * @return <code>True</code> if {@code field} should be dictionarized, <code>false</code> otherwise.
	 */
	protected abstract boolean shouldDictionarize(IStoreDescription store, IFieldDescription field,
			ILiteralType type);


}
