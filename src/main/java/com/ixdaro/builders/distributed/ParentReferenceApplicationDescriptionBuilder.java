/*
 * Describes one application inside a query cluster, started by
 * DelegatingQueryClusterDescriptionBuilder.withApplication with the application id. Either method
 * creates a DistributedApplicationDefinition and returns the parent with it added, ending this
 * sub-builder.
 */
package com.ixdaro.builders.distributed;

import com.ixdaro.desc.build.distributed.IClusterDefinitionBuilder;
import com.selsaren.util.impl.QfsStrings;
import com.syvirel.biz.pivot.definitions.impl.QueryClusterDefinition;

public class ParentReferenceApplicationDescriptionBuilder
  implements IClusterDefinitionBuilder.IApplicationDescriptionBuilderWithId {

	protected final DelegatingQueryClusterDescriptionBuilder parent;
	protected final String applicationId;

	public ParentReferenceApplicationDescriptionBuilder(final DelegatingQueryClusterDescriptionBuilder parent, final String applicationId) {
		this.parent = parent;
		this.applicationId = applicationId;
	}

	@Override
	public IClusterDefinitionBuilder.IBuildableQueryClusterDescriptionBuilder withDistributingFields(final String... fields) {
		// The fields are joined with ',' as separator; the lambda formats a message naming a
		// field, and its text says fields must not contain that separator.
		final String joinedFields =
		  QfsStrings.join(
			value -> "The distributed fields should not contain any comma, remove the commas in field '"
			  + value
			  + "'.",
			",",
			fields
		  );
		return parent.addApplication(new QueryClusterDefinition.DistributedApplicationDefinition(
		  applicationId,
		  joinedFields
		));
	}

	@Override
	public IClusterDefinitionBuilder.IBuildableQueryClusterDescriptionBuilder withoutDistributingFields() {
		// The application is added with null distributing fields.
		return parent.addApplication(new QueryClusterDefinition.DistributedApplicationDefinition(
		  applicationId,
		  null
		));
	}
}
