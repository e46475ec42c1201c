/*
 * Describes a schema as a list of regular pivot instances, a list of distributed pivot instances,
 * and a database selection that feeds the regular pivots. The list setters turn null into an empty
 * list, and clone rebuilds both lists from element clones. validate checks each pivot, including
 * that its filter condition names only aliases the selection provides. It then requires at least
 * one pivot of either kind, requires and validates the selection when any regular pivot exists,
 * and forbids mixing cubes with and without an epoch dimension. equals and hashCode cover the two
 * lists and the selection.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IFilterDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;
import com.syvirel.fwk.IClone;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.filtering.IAccessor;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;
import com.syvirel.fwk.filtering.IMultipleAccessor;
import com.syvirel.fwk.filtering.ISingleAccessor;
import com.syvirel.fwk.filtering.ISubCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Default implementation of {@link IActivePivotSchemaDescription}.
 * 
 */
public class ActivePivotSchemaDescription extends ResourceDescription implements IActivePivotSchemaDescription {

	/** Serial UID */
	private static final long serialVersionUID = 60000l;

	/** List containing the descriptions of the regular ActivePivots */
	protected List<? extends IActivePivotInstanceDescription> activePivotInstanceDescriptions =
		new ArrayList<>();

	/** List containing the distributed ActivePivots */
	protected List<? extends IDistributedActivePivotInstanceDescription> distributionDescriptions =
		new ArrayList<>();

	/** Selection definition of the Datastores of this schema */
	protected ISelectionDescription selectionDescription;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ISelectionDescription getDatabaseSelection() {
		return this.selectionDescription;
	}

	@Override
	public void setDatabaseSelection(ISelectionDescription selection) {
		this.selectionDescription = selection;
	}

	@Override
	public void setActivePivotInstanceDescriptions(
			List<? extends IActivePivotInstanceDescription> activePivotInstanceDescriptions) {
		// A null argument becomes an empty list, so after this setter validate and clone can
		// iterate the list without a null check.
		this.activePivotInstanceDescriptions = activePivotInstanceDescriptions != null
				? activePivotInstanceDescriptions
				: new ArrayList<>();
	}

	@Override
	public List<? extends IActivePivotInstanceDescription> getActivePivotInstanceDescriptions() {
		return this.activePivotInstanceDescriptions;
	}

	/**
	 * @return all the first-level ActivePivot instances descriptions for distributed ActivePivots.
	 */
	@Override
	public List<? extends IDistributedActivePivotInstanceDescription> getDistributedActivePivotInstanceDescriptions() {
		return this.distributionDescriptions;
	}

	@Override
	public void setDistributedActivePivotInstanceDescriptions(
			List<? extends IDistributedActivePivotInstanceDescription> distributionDescriptions) {
		// As for the regular pivots, a null argument becomes an empty list.
		this.distributionDescriptions = distributionDescriptions != null
				? distributionDescriptions
				: new ArrayList<>();
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public ActivePivotSchemaDescription clone() {
		try {
			// Clone of the name and the list of activePivotInstanceDescriptions.
			final ActivePivotSchemaDescription clone = (ActivePivotSchemaDescription) super.clone();
			// After the superclass copy, both pivot lists are rebuilt from element clones, so the
			// clone's pivots can be changed without touching this schema's pivots.
			clone.activePivotInstanceDescriptions = this.activePivotInstanceDescriptions.stream()
					.map(IClone::clone)
					.collect(Collectors.toList());

			// The selection is assigned rather than cloned, so the clone and this schema share the
			// same selection object.
			clone.setDatabaseSelection(this.selectionDescription);
			clone.setDistributedActivePivotInstanceDescriptions(this.distributionDescriptions.stream()
					.map(IClone::clone)
					.collect(Collectors.toList()));

			return clone;
		} catch (final CloneNotSupportedException e) {
			// When super.clone fails, callers receive null instead of an exception.
			return null;
		}
	}

	/**
	 * Validates each pivot description, checks that there is at least one pivot description,
	 * then validates the database selection and checks that cubes with and without epoch
	 * dimension are not mixed.
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// The value at position 0 of parameters is passed to each regular pivot's validation,
		// while the selection later receives the whole parameters array.
		final IDatabaseSchemaEntityResolver databaseResolver = getValidationParameter(parameters, 0);

		int numRegularPivots = 0;
		for (final IActivePivotInstanceDescription activePivotInstanceDescription : this.activePivotInstanceDescriptions) {
			try {
				activePivotInstanceDescription.validate(databaseResolver);

				// Checks that the pivot's filter condition uses only fields selected from the
				// database. The IllegalArgumentException it throws is not an
				// IxdaRoRuntimeException, so it escapes this catch unwrapped.
				validatePivotCondition(activePivotInstanceDescription);

				// Counts only pivots that passed, so in the error message it is the failing
				// pivot's zero-based index, and after the loop it is the number of regular pivots.
				numRegularPivots++;
			} catch (final IxdaRoRuntimeException e) {
				throw new DescriptionException("The activepivot with index #" + numRegularPivots
						+ " is not valid.", e);
			}
		}

		int numDistPivots = 0;
		for (IDistributedActivePivotInstanceDescription distributionDescription : this.distributionDescriptions) {
			try {
				// Each distributed pivot is validated against its own id.
				distributionDescription.validate(distributionDescription.getId());
				numDistPivots++;
			} catch (IxdaRoRuntimeException e) {
				throw new DescriptionException(
						"The distributed activepivot with index #" + numDistPivots + " is not valid.", e);
			}
		}

		// Example: zero regular pivots and one distributed pivot give a total of 1 and pass this
		// check.
		if ((numRegularPivots + numDistPivots) == 0) {
			throw new DescriptionException("There must be at least a pivot description");
		}

		// Validate database selection
		if (numRegularPivots > 0) {
			if (this.selectionDescription == null) {
				throw new DescriptionException("The database selection must not be null.");
			} else {
				try {
					this.selectionDescription.validate(parameters);
				} catch (final IxdaRoRuntimeException e) {
					throw new DescriptionException("The database selection is not valid.", e);
				}
			}
		}

		String cubeWithEpochDim = null;
		String cubeWithoutEpochDim = null;
		for (final IActivePivotInstanceDescription activePivotInstanceDescription : this.activePivotInstanceDescriptions) {
			// Read through the pivot description and its epoch dimension description; the
			// resulting Boolean is unboxed by the test below.
			final Boolean useEpochHierarchy = activePivotInstanceDescription
					.getActivePivotDescription()
					.getEpochDimensionDescription()
					.isEnabled();
			if (useEpochHierarchy) {
				cubeWithEpochDim = activePivotInstanceDescription.getId();
			} else {
				cubeWithoutEpochDim = activePivotInstanceDescription.getId();
			}
			// Each variable keeps the id of the last cube of its kind seen, and the test runs
			// after every cube, so the exception fires on the first cube that completes a mix: for
			// cubes A (epoch), B (epoch), C (no epoch), it fires at C and names B and C.
			if (null != cubeWithEpochDim && null != cubeWithoutEpochDim) {
				// This is an IxdaRoRuntimeException rather than a DescriptionException, and it is
				// raised only after every pivot and the selection have passed.
				throw new IxdaRoRuntimeException(String.format(
						"Cannot mix cubes with and without epoch dimension in the same schema: %s and %s",
						cubeWithEpochDim,
						cubeWithoutEpochDim));
			}
		}
	}

	/**
	 * Called by validate for each regular pivot after that pivot's own validation passes; a pivot
	 * with no filter, or a filter with no condition, is not checked.
	 */
	private void validatePivotCondition(IActivePivotInstanceDescription pivotDescription) {
		Optional.ofNullable(pivotDescription.getFilterDescription())
				.map(IFilterDescription::getCondition)
				// A missing selection is reported by validate after the pivots are checked.
				.filter(condition -> this.getDatabaseSelection() != null)
				.ifPresent(condition -> {
			// The allowed names are the aliases of the selection's fields, so a condition must
			// refer to a field by its alias.
			final Set<String> allowedFields = this.getDatabaseSelection()
					.getSelectionFields()
					.getValues()
					.stream()
					.map(AliasedField::getAlias)
					.collect(Collectors.toUnmodifiableSet());
			assertCondition(condition, allowedFields);
		});
	}

	/**
	 * Assert that a datastore listening condition does not use a field not available in the datastore.
	 *
	 * @param condition the condition to check
	 * @param allowedFields the fields that can be used in the condition
	 * @throws IllegalArgumentException if a field that is not allowed is present in the condition
	 */
	private static void assertCondition(ICondition condition, Set<String> allowedFields) throws IllegalArgumentException {
		// Logical conditions are checked by recursing into each child, so nested condition trees
		// are walked down to their leaves.
		if (condition instanceof ILogicalCondition) {
			final ILogicalCondition logicalCondition = (ILogicalCondition) condition;
			ICondition[] subConditions = logicalCondition.getConditions();
			// A logical condition without a child array has nothing to check and passes.
			if (subConditions == null) {
				return;
			}
			for (ICondition subCondition : subConditions) {
				assertCondition(subCondition, allowedFields);
			}
		} else if (condition instanceof ISubCondition) {
			IAccessor accessor = ((ISubCondition) condition).getAccessor();
			if (accessor instanceof ISingleAccessor) {
				final ISingleAccessor singleAccessor = (ISingleAccessor) accessor;
				// Only the first element of the property chain is compared against the allowed
				// aliases; later elements are not checked.
				final String fieldName = singleAccessor.getProperty().getPropertyChain().get(0).getExpression();
				if (!allowedFields.contains(fieldName)) {
					throw new IllegalArgumentException("The condition " + condition
							+ " requires the field '"
							+ fieldName
							+ "' which is not present in the fields you want to listen to: "
							+ allowedFields);
				}
			} else {
				// Every accessor that is not a single accessor is cast to a multiple accessor, and
				// each of its properties is checked by its first chain element, as above.
				final IMultipleAccessor multiAccessor = (IMultipleAccessor) accessor;
				IProperty[] properties = multiAccessor.getProperties();
				for (IProperty property : properties) {
					final String fieldName = property.getPropertyChain().get(0).getExpression();
					if (!allowedFields.contains(fieldName)) {
						throw new IllegalArgumentException("The condition " + condition
								+ " requires the field '"
								+ fieldName
								+ "' which is not present in the fields you want to listen to: "
								+ allowedFields);
					}
				}
			}
		} else if (condition != null) {
			// A null condition passes; any condition that is neither logical nor a sub-condition
			// is rejected.
			throw new IllegalArgumentException("This type of condition is not supported: " + condition);
		}
	}

	@Override
	public int hashCode() {
		// Combines only the three fields declared in this class, the same ones equals compares;
		// state held by the superclass is not included.
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.activePivotInstanceDescriptions == null
				? 0
				: this.activePivotInstanceDescriptions.hashCode());
		result = prime * result + (this.selectionDescription == null ? 0 : this.selectionDescription.hashCode());
		result = prime * result + (this.distributionDescriptions == null ? 0 : this.distributionDescriptions.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means a subclass instance never equals an instance of this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ActivePivotSchemaDescription other = (ActivePivotSchemaDescription) obj;
		if (this.activePivotInstanceDescriptions == null) {
			if (other.activePivotInstanceDescriptions != null) {
				return false;
			}
		} else if (!this.activePivotInstanceDescriptions.equals(other.activePivotInstanceDescriptions)) {
			return false;
		}
		if (this.selectionDescription == null) {
			if (other.selectionDescription != null) {
				return false;
			}
		} else if (!this.selectionDescription.equals(other.selectionDescription)) {
			return false;
		}
		if (this.distributionDescriptions == null) {
			if (other.distributionDescriptions != null) {
				return false;
			}
		} else if (!this.distributionDescriptions.equals(other.distributionDescriptions)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Pivots appear as their ids only; the selection is shown through its own toString.
		return QfsToStringBuilder.describe(this)
				.append("ActivePivots",
						this.activePivotInstanceDescriptions,
						IActivePivotInstanceDescription::getId)
				.append("Distributed ActivePivots",
						this.distributionDescriptions,
						IDistributedActivePivotInstanceDescription::getId)
				.append("selection", this.selectionDescription)
				.toString();
	}
}
