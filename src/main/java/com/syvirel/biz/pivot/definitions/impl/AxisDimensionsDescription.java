/*
 * Validates a list of dimension descriptions: each entry must be non-null, pass its own
 * validation, and have a name not seen earlier in the list. A null or empty list is accepted only
 * when the registry property allowing no dimensions is set; otherwise it is rejected.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionsDescription;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class implementing the {@link IAxisDimensionsDescription} contract.
 *
 */
public class AxisDimensionsDescription extends ADescriptionWithImports<IAxisDimensionDescription> implements
IAxisDimensionsDescription {

	private static final long serialVersionUID = 6994277973063275919L;

	public AxisDimensionsDescription() {
		super();
	}

	public AxisDimensionsDescription(List<IAxisDimensionDescription> values) {
		super();
		this.values = values;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		if (values != null && !values.isEmpty()) {
			int idx = 0;
			final Set<String> registeredDimension = new HashSet<>();
			for (final IAxisDimensionDescription description : values) {
				if (description == null) {
					throw new DescriptionException("The dimension with index #" + idx + " must not be null.");
				}

				try {
					// Runs before the name check, so an invalid entry reports invalidity even if
					// its name is also a duplicate.
					description.validate();
				} catch (final IxdaRoRuntimeException e) {
					throw new DescriptionException("The dimension with index #" + idx + " is not valid.", e);
				}

				// For dimensions Date, Book, Date, the third fails here after passing its own
				// validation.
				if (registeredDimension.contains(description.getName())) {
					throw new DescriptionException("There are at least 2 dimensions with the same name: " + description.getName());
				}
				registeredDimension.add(description.getName());
				++idx;
			}
		} else {
			// When the property is unset, the default false applies and an empty list fails.
			if (!PropertyRegistry.getBoolean(IxdaRoProperty.ALLOW_NO_DIMENSIONS_PROPERTY, false)) {
				throw new DescriptionException("Axis dimensions list must define at least 1 dimension.");
			}
		}
	}

}
