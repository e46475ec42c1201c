package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.IFieldTransformer;
import com.ixdaro.store.structure.IUpdateAction;
import com.ixdaro.store.structure.IUpdateActionVisitor;
import com.ixdaro.store.structure.IUpdateFieldsAction;
import com.ixdaro.store.structure.graph.FieldKey;
import com.ixdaro.util.cells.ICellFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IStoreMetadata;

import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Schema change for one store, carrying the field transformers to apply. Each factory gives at
 * most one transformer; combine merges actions on the same store into one.
 */
public class UpdateFieldsAction implements IUpdateFieldsAction {

	private final String storeName;
	private final Supplier<IStoreMetadata> storeMetadata;
	private final Supplier<IAllocationSettings[]> allocationSettings;
	private final IntPredicate initializedFieldPredicate;
	private final List<IFieldTransformer> fieldTransformers;

	/**
	 * To be used when adding or removing a field to the store's schema.
	 *
	 * @param storeName Name of the store where the field is to be added/removed.
	 * @param storeMetadataSupplier A supplier of <b>new</b> store's metadata.
	 * @param allocationSettingsSupplier A supplier of the new allocation settings.
	 * @param initializedFieldPredicate A predicate to check if a specific field of the <b>new</b> store metadata is initialized.
	 * @return A IUpdateFieldsAction.
	 */
	public static UpdateFieldsAction addOrRemoveField(String storeName, Supplier<IStoreMetadata> storeMetadataSupplier, Supplier<IAllocationSettings[]> allocationSettingsSupplier, IntPredicate initializedFieldPredicate) {
		// The transformer list is empty, so combining with this action adds no field transformers.
		return new UpdateFieldsAction(storeName, storeMetadataSupplier, allocationSettingsSupplier, initializedFieldPredicate, List.of());
	}

	/**
	 * To be used when updating a field in the store's schema to be effectively non-nullable.
	 *
	 * @param fieldKey Identifies the store's field which has become effectively non-nullable.
	 * @param storeMetadataSupplier A supplier of <b>new</b> store's metadata.
	 * @param allocationSettingsSupplier A supplier of the new allocation settings.
	 * @param initializedFieldPredicate A predicate to check if a specific field of the <b>new</b> store metadata is initialized.
	 * @param defaultValue The default value to be given to the non-nullable field.
	 * @return A IUpdateFieldsAction.
	 */
	public static UpdateFieldsAction makeNonNullable(FieldKey fieldKey, Supplier<IStoreMetadata> storeMetadataSupplier, Supplier<IAllocationSettings[]> allocationSettingsSupplier, IntPredicate initializedFieldPredicate, Object defaultValue) {
		return new UpdateFieldsAction(fieldKey.getStore(), storeMetadataSupplier, allocationSettingsSupplier, initializedFieldPredicate, List.of(FieldTransformer.makeNonNullable(fieldKey, defaultValue)));
	}

	/**
	 * To be used when updating a field in the store's schema to have another dictionary.
	 *
	 * @param fieldKey Identifies the store's field whose dictionary has change.
	 * @param storeMetadataSupplier A supplier of <b>new</b> store's metadata.
	 * @param allocationSettingsSupplier A supplier of the new allocation settings.
	 * @param initializedFieldPredicate A predicate to check if a specific field of the <b>new</b> store metadata is initialized.
	 * @param previousDictionary The old dictionary.
	 * @param newDictionarySupplier A supplier of the new dictionary.
	 * @return A IUpdateFieldsAction.
	 */
	public static UpdateFieldsAction changeDictionary(FieldKey fieldKey, Supplier<IStoreMetadata> storeMetadataSupplier, Supplier<IAllocationSettings[]> allocationSettingsSupplier, IntPredicate initializedFieldPredicate, IDictionary<?> previousDictionary, Supplier<IWritableDictionary<Object>> newDictionarySupplier) {
		return new UpdateFieldsAction(fieldKey.getStore(), storeMetadataSupplier, allocationSettingsSupplier, initializedFieldPredicate, List.of(FieldTransformer.changeDictionary(fieldKey, previousDictionary, newDictionarySupplier)));
	}

	/**
	 * To be used when updating a field in the store's schema to have another data type.
	 *
	 * @param fieldKey Identifies the store's field whose data type has change.
	 * @param storeMetadataSupplier A supplier of <b>new</b> store's metadata.
	 * @param allocationSettingsSupplier A supplier of the new allocation settings.
	 * @param initializedFieldPredicate A predicate to check if a specific field of the <b>new</b> store metadata is initialized.
	 * @param transformation The transformation to be applied for the previous data type to the new one.
	 * @return A IUpdateFieldsAction.
	 */
	public static UpdateFieldsAction changeType(FieldKey fieldKey, Supplier<IStoreMetadata> storeMetadataSupplier, Supplier<IAllocationSettings[]> allocationSettingsSupplier, IntPredicate initializedFieldPredicate, ICellFunction transformation) {
		return new UpdateFieldsAction(fieldKey.getStore(), storeMetadataSupplier, allocationSettingsSupplier, initializedFieldPredicate, List.of(FieldTransformer.changeType(fieldKey, transformation)));
	}

	@Override
	public void accept(IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean implies(IUpdateAction otherAction) {
		// An update field action does not imply anything.
		return false;
	}

	@Override
	public IUpdateFieldsAction combine(IUpdateFieldsAction otherAction) throws IllegalArgumentException {
		// Only this concrete class can be combined, because the private fields of the other action
		// are read directly.
		if (!(otherAction instanceof UpdateFieldsAction)) {
			throw new IllegalArgumentException("Cannot combine " + this.getClass().getSimpleName() + " with " + otherAction.getClass().getSimpleName() + ".");
		}
		// The cast cannot fail here, since the instanceof check above has passed.
		final UpdateFieldsAction action = (UpdateFieldsAction) otherAction;

		if (!storeName.equals(action.storeName)) {
			throw new IllegalArgumentException("Cannot combine two actions that do not impact the same store: " + storeName + " and " + action.storeName + ".");
		}
		// The suppliers and predicate of this action are kept; both actions are assumed to share them.
		return new UpdateFieldsAction(
			storeName,
			storeMetadata,
			allocationSettings,
			initializedFieldPredicate,
			combineFieldTransformers(action));
	}

	/**
	 * Yields one transformer per distinct field name. Names keep the order in which they first
	 * appear: this action's names first, then new names from the other action. Transformers for
	 * the same field are folded with IFieldTransformer::combine, this action's before the other's.
	 * Example: this [a, b] and other [b, c] give [a, b combined with b, c]. If a name matches no
	 * transformer, orElseThrow raises NoSuchElementException.
	 */
	private List<IFieldTransformer> combineFieldTransformers(UpdateFieldsAction action) {
		return Stream
				.concat(getTransformedFieldNames().stream(), action.getTransformedFieldNames().stream())
				.distinct()
				.map(
					fieldName -> Stream.concat(fieldTransformers.stream(), action.fieldTransformers.stream())
					.filter(
						fieldTransformer -> fieldTransformer.getFieldName().equals(fieldName))
					.reduce(IFieldTransformer::combine)
					.orElseThrow())
				.collect(Collectors.toList());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" +
				"storeName=" + storeName +
				", fieldTransformers(" + fieldTransformers.size() + "): " + fieldTransformers +
				"}";
	}

	/**
	 * Private constructor; instances are created through the static factory methods.
	 */
	private UpdateFieldsAction(
			String storeName,
			Supplier<IStoreMetadata> storeMetadata,
			Supplier<IAllocationSettings[]> allocationSettings,
			IntPredicate initializedFieldPredicate,
			List<IFieldTransformer> fieldTransformers) {
		// The list is kept as given, not copied. Factories pass immutable List.of lists, while
		// combine passes the list built by Collectors.toList.
		this.storeName = storeName;
		this.storeMetadata = storeMetadata;
		this.allocationSettings = allocationSettings;
		this.initializedFieldPredicate = initializedFieldPredicate;
		this.fieldTransformers = fieldTransformers;
	}

	@Override
	public String getStoreName() {
		return storeName;
	}

	@Override
	public Supplier<IStoreMetadata> getStoreMetadata() {
		return storeMetadata;
	}

	@Override
	public Supplier<IAllocationSettings[]> getAllocationSettings() {
		return allocationSettings;
	}

	@Override
	public IntPredicate getInitializedFieldPredicate() {
		return initializedFieldPredicate;
	}

	@Override
	public List<IFieldTransformer> getFieldTransformers() {
		// Returns the stored list itself.
		return fieldTransformers;
	}
}
