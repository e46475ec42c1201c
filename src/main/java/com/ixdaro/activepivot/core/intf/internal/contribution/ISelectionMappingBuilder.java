package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.ixdaro.copper.HierarchySchemaCoordinate;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.selsaren.condition.ICondition;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.selection.ISelection;

import java.util.List;
import java.util.Map;

/**
 * Internal API used to build an {@link ISelectionMapping}.
 *
 */
public interface ISelectionMappingBuilder {
	
	/**
	 * Contributes a local hierarchy to the mapping
	 * 
	 * @param coordinate the {@link HierarchySchemaCoordinate} the coordinate of the local hierarchy
	 * @param selection the {@link ISelection} reachable by this hierarchy
	 * @param contributedCondition the {@link ICondition} used by each added mapping to the mapping builder or
	 *        {@code null} if the filtering must be done on {@link ISelectionMapping#getAdditionalCondition()}
	 * @param contributeAutoclear whether the hierarchy must be cleared by the {@link ISelectionMapping}
	 *
	 * @throws IllegalArgumentException if contributedCondition is set but the hierarchy coordinate is not
	 * @throws IllegalStateException if the hierarchy head is not reachable by the selection
	 */
	void contribute(
			HierarchySchemaCoordinate coordinate,
			ISelection selection,
			ICondition contributedCondition,
			boolean contributeAutoclear
	) throws IllegalStateException, IllegalArgumentException;

	/**
	 * Contributes a virtual provider to the mapping.
	 *
	 * @param coordinate the {@link ProviderCoordinate} the coordinate of the provider
	 * @param queryTable the name of the resulting pseudo table for the {@link IStoreRecordContribution}s
	 * @param queryFields the fields referenced in the resulting {@link IStoreRecordContribution#getDatabaseRecord(boolean) store contribution}
	 * @param queryAggregates the aggregate functions applied to the {@code queryFields}. The order of the functions
	 *                        is related to the one of the {@link IStoreRecordContribution#getAggregatedRecord(boolean)}
	 * @param queryCondition the additional condition applied to the mapping
	 * @param queryExpressions the additional expressions referenced ({@link BasicAggregatedFunction#COUNT})
	 *
	 * @see ISelectionMapping#contribute(String, List, Map, Map, ICondition, boolean, IxdaRoPropertyExtractor)
	 */
	void contributeProvider(
			ProviderCoordinate coordinate,
			String queryTable,
			List<AliasedField> queryFields,
			List<IAggregatedElement> queryAggregates,
			ICondition queryCondition,
			Map<AliasedField, Object> queryExpressions
	);

	/**
	 * Builds the {@link ISelectionMapping}.
	 * 
	 * @return the built {@link ISelectionMapping}
	 */
	ISelectionMapping build() throws IllegalStateException;
}
