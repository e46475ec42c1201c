/*
 * Builds selection descriptions, meaning a base store plus a list of aliased field paths, through
 * a chain of immutable builder states. fromBaseStore gives a state that still needs fields. Adding
 * one field or all fields gives a buildable state, and usingReference goes back to needing fields
 * under a new join prefix. Each step returns a new builder that carries the resolver, the base
 * store, the current prefix and the fields gathered so far. All-fields selections keep a separate
 * pending list that is merged only on usingReference or build, after a check that rejects alias
 * clashes.
 */
package com.ixdaro.builders;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.impl.ImmutableArrayList;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.desc.build.ISelectionDescriptionBuilder;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.definitions.impl.SelectionDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Helper class capable of building a {@link ISelectionDescription}
 *
 */
public class SimpleSelectionDescriptionBuilder implements ISelectionDescriptionBuilder {

	/**
	 * Null when the no-argument constructor is used; withAllFields and withAllReachableFields
	 * check for that and throw IllegalStateException instead of reading the schema.
	 */
	protected IDatabaseSchemaEntityResolver entityResolver;

	/**
	 * Creates a selection builder without schema context. Methods {@link NeedsFields#withAllFields()} and
	 * {@link NeedsFields#withAllReachableFields(FieldsCollisionHandler)} will be disallowed.
	 *
	 */
	public SimpleSelectionDescriptionBuilder(){}

	/**
	 * Creates a selection builder which has schema context. Will allow the use of
	 * {@link NeedsFields#withAllFields()} and {@link NeedsFields#withAllReachableFields(FieldsCollisionHandler)}.
	 */
	public SimpleSelectionDescriptionBuilder(IDatabaseSchema pSchema){
		this.entityResolver = new DatabaseEntityResolver<>(pSchema);
	}

	@Override
	public NeedsFields fromBaseStore(String pStore) {
		// Starts with an empty join prefix, so the first fields resolve against the base store
		// itself, and with no fields gathered yet.
		return new NotBuildableNeedsFields(
				this.entityResolver,
				pStore,
				JoinPath.empty(),
				ImmutableArrayList.empty());
	}

	/** Abstract builder class for the selection description class*/
	protected abstract static class Builder {

		/** The entity resolver*/
		protected IDatabaseSchemaEntityResolver entityResolver;
		/** Name of the underlying data store*/
		protected final String baseStore;
		/** The JoinPath from {@link #baseStore} to the table whose fields are currently selected*/
		protected final JoinPath prefix;
		/** The list of fields to select*/
		protected final ImmutableList<AliasedField> fields;

		/**Constructor**/
		protected Builder(IDatabaseSchemaEntityResolver pEntityResolver, String pBaseStore, JoinPath pPrefix, ImmutableList<AliasedField> pFields) {
			this.entityResolver = pEntityResolver;
			this.baseStore = pBaseStore;
			this.prefix = pPrefix;
			this.fields = pFields;
		}

	}

	/** Class capable of defining which fields to select but not yet of building a selection description*/
	protected static class NotBuildableNeedsFields extends Builder implements NeedsFields {
		public NotBuildableNeedsFields(IDatabaseSchemaEntityResolver pEntityResolver, String pBaseStore, JoinPath pPrefix, ImmutableList<AliasedField> pFields){
			super(pEntityResolver,pBaseStore,pPrefix,pFields);
		}

		@Override
		public HasSomeFields withField(String pAlias, FieldPath pField) {
			// Delegates to BuildableWithSomeFields so the duplicate-alias check and the prefix
			// prepending are applied the same way for the first field and for later ones.
			return new BuildableWithSomeFields(this.entityResolver,this.baseStore,this.prefix,this.fields).withField(pAlias, pField);
		}

		@Override
		public HasAllFields withAllFields() {
			if(this.entityResolver == null) {
				throw new IllegalStateException("Cannot call withAllFields() if the builder has not been instantiated with a database schema.");
			}
			// Resolves the table reached from the base store by following the current prefix; each
			// of its field names becomes a field whose alias is the bare name and whose path is
			// the prefix plus that name.
			IDataTable table = this.entityResolver.getTable(this.baseStore,this.prefix);
			List<AliasedField> storeFields = new ArrayList<>();
			for (String fieldName : table.getFieldNames()) {
				storeFields.add(AliasedField.create(fieldName, new FieldPath(this.prefix,fieldName)));
			}
			// The generated fields go into the pending subselection rather than into fields, so
			// they can still be excluded or renamed before the merge check runs.
			return new BuildableWithAllFields(this.entityResolver,this.baseStore,this.prefix,this.fields, ImmutableArrayList.of(storeFields));
		}

		@Override
		public HasAllFields withAllReachableFields(FieldsCollisionHandler pRenamingPolicy) {
			if(this.entityResolver == null) {
				throw new IllegalStateException("Cannot call withAllReachableFields() if the builder has not been instantiated with a database schema.");
			}
			final Collector<JoinPath, ?, Collection<JoinPath>> toCollection = Collectors.toCollection(ArrayList::new);
			// Groups every reachable field path by field name, collecting the join paths under
			// which that name occurs; a name reachable both on the base table and through one join
			// maps to two paths.
			final Map<String, Collection<JoinPath>> reachableFields = this.entityResolver.getAllReachableFields(this.baseStore,this.prefix).stream().collect(Collectors.groupingBy(FieldPath::getField, Collectors.mapping(FieldPath::getPath, toCollection)));
			final Map<String, FieldPath> resolvedFields;
			// Only when some name maps to several paths is the caller's renaming policy consulted;
			// otherwise the built-in no-collision handler resolves every name.
			if (FieldsCollisionHandler.hasNoCollision(reachableFields)){
				resolvedFields = FieldsCollisionHandler.NO_COLLISION.handle(reachableFields);
			} else {
				resolvedFields = pRenamingPolicy.handle(reachableFields);
			}
			// Each resolved entry's key becomes the alias and its value the field path.
			List<AliasedField> selectionFields = resolvedFields.entrySet().stream()
					.map(e -> AliasedField.create(e.getKey(),e.getValue()))
					.collect(Collectors.toList());
			return new BuildableWithAllFields(this.entityResolver,this.baseStore,this.prefix,this.fields, ImmutableArrayList.of(selectionFields));
		}
	}

	/**Class capable of building a selection description and of defining fields to select*/
	protected static class BuildableWithSomeFields extends Builder implements HasSomeFields {
		public BuildableWithSomeFields(IDatabaseSchemaEntityResolver pEntityResolver, String pBaseStore, JoinPath pPrefix, ImmutableList<AliasedField> pFields) {
			super(pEntityResolver, pBaseStore, pPrefix, pFields);
		}

		@Override
		public NeedsFields usingReference(JoinPath pPrefix) {
			// Only the prefix changes; the fields gathered so far are passed on unchanged, and
			// later fields resolve relative to the new reference.
			return new NotBuildableNeedsFields(this.entityResolver,this.baseStore,pPrefix,this.fields);
		}

		@Override
		public HasSomeFields withAlias(String pName, String pAlias) {
			return new BuildableWithSomeFields(this.entityResolver,this.baseStore,this.prefix,changeAlias(this.fields, pName, pAlias));
		}

		@Override
		public BuildableWithSomeFields excluding(String... pFields) {
			// Passing true makes an alias that is not present raise IllegalArgumentException.
			return new BuildableWithSomeFields(this.entityResolver, this.baseStore, this.prefix, removeFields(true, this.fields, pFields));
		}

		@Override
		public HasSomeFields withField(String pAlias, FieldPath pField) {
			checkAlreadyContainsName(this.fields, pAlias);
			// The given path is made absolute by prepending the current prefix, so under a prefix
			// reached through a reference, field x is stored as that prefix followed by x.
			return new BuildableWithSomeFields(this.entityResolver,this.baseStore,this.prefix,this.fields.add(AliasedField.create(pAlias, pField.preprend(this.prefix))));
		}

		@Override
		public ISelectionDescription build() {
			return new SelectionDescription(this.baseStore,this.fields.toList());
		}

		protected static void checkAlreadyContainsName(ImmutableList<AliasedField> fields, String pAlias) {
			// Aliases must be unique across the gathered fields, so a second field with the same
			// alias is rejected as soon as it is added rather than at build time.
			if (fields.some(f -> pAlias.equals(f.getAlias()))) {
				throw new IllegalStateException("Current set of fields already contains field with alias " + pAlias);
			}
		}
	}

	/**Class capable of building a selection description and of defining fields to select*/
	protected static class BuildableWithAllFields extends Builder implements HasAllFields {

		/** Additional fields directly added to this subselection*/
		protected final ImmutableList<AliasedField> currentFields;

		public BuildableWithAllFields(IDatabaseSchemaEntityResolver pEntityResolver, String pBaseStore, JoinPath pPrefix, ImmutableList<AliasedField> pFields, ImmutableList<AliasedField> pCurrentFields){
			super(pEntityResolver,pBaseStore,pPrefix,pFields);
			this.currentFields = pCurrentFields;
		}

		@Override
		public NeedsFields usingReference(JoinPath pPrefix) {
			checkCanMergeFields();
			// Runs the merge check first, then appends the pending subselection to the gathered
			// fields before switching to the new prefix.
			return new NotBuildableNeedsFields(this.entityResolver,this.baseStore,pPrefix,this.fields.addAll(this.currentFields));
		}

		@Override
		public BuildableWithAllFields withAlias(String name, String pAlias) {
			// Renames only inside the pending subselection; an alias that is not found there
			// raises IllegalArgumentException.
			return new BuildableWithAllFields(this.entityResolver, this.baseStore, this.prefix, this.fields, changeAlias(this.currentFields, name, pAlias));
		}

		@Override
		public BuildableWithAllFields excluding(String... pFields) {
			// Removes the aliases from both the gathered and the pending lists and ignores aliases
			// missing from either, unlike except, which touches only the pending list and throws
			// on an unknown alias.
			return new BuildableWithAllFields(this.entityResolver, this.baseStore, this.prefix, removeFields(false, this.fields, pFields), removeFields(false, this.currentFields, pFields));
		}

		@Override
		public ISelectionDescription build() {
			checkCanMergeFields();
			// The merged list keeps the earlier fields first, followed by the pending
			// subselection.
			return new SelectionDescription(this.baseStore,this.fields.addAll(this.currentFields).toList());
		}

		@Override
		public BuildableWithAllFields except(String... pFields) {
			return new BuildableWithAllFields(this.entityResolver, this.baseStore, this.prefix, this.fields,  removeFields(true, this.currentFields, pFields));
		}

		/**
		 * If the gathered fields contain alias id and the subselection also contains id, this
		 * throws; renaming one of them with withAlias or dropping it with except lets the merge go
		 * ahead.
		 */
		protected void checkCanMergeFields() {
			// A duplicate is any subselection element whose alias is already used in fields.
			if (this.fields.some(f -> this.currentFields.some(c -> c.getAlias().equals(f.getAlias())))) {
				throw new IllegalStateException("Cannot merge current subselection " + this.currentFields + " into the rest of the fields " + this.fields + " because there are duplicates. Use HasField.except() or .withAlias(String)");
			}
		}
	}

	/**
	 * Handles the aliases one at a time and filters out every field carrying each alias; when
	 * throwOnNotFound is false a missing alias is simply skipped, and the error message lists the
	 * original fields, not the partly filtered ones.
	 */
	private static ImmutableList<AliasedField> removeFields(boolean throwOnNotFound, ImmutableList<AliasedField> fields, String... pFields) {
		ImmutableList<AliasedField> newFields = fields;
		for (String alias : pFields) {
			assert alias != null;
			if (!newFields.some(f -> alias.equals(f.getAlias()))) {
				if (throwOnNotFound) {
					throw new IllegalArgumentException("There is no field with alias " + alias + " in current fields " + fields);
				}
			}
			newFields = newFields.filter(f -> !alias.equals(f.getAlias()));
		}
		return newFields;
	}

	private static ImmutableList<AliasedField> changeAlias(ImmutableList<AliasedField> fields, String pName, String pAlias) {
		if (!fields.some(f -> pName.equals(f.getAlias()))) {
			throw new IllegalArgumentException("Cannot find a field with alias: " + pName + ". Available fields are " + fields);
		}
		// Every field carrying the old alias is replaced by one with the new alias and the same
		// path; the other fields keep their order.
		return fields.map(f -> pName.equals(f.getAlias()) ? AliasedField.create(pAlias, f.getFieldPath()) : f );
	}

}
