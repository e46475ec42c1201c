/*
 * Builds the measure dimension of a pivot from its description. createMeasureDimension first
 * builds the dimension info, derives the hierarchy info from it, then gathers the measure members
 * and hands all three to the subclass's own createMeasureDimension. The members come from the
 * description's native measures, then its post-processor descriptions, then any extra measures a
 * subclass adds through createOtherMeasures. Subclasses also provide the other dimensions through
 * createDimensions.
 */
package com.syvirel.biz.pivot.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.ContributorsCountMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.UpdateTimestampMeasure;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IMeasuresDescription;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public abstract class ADimensionsFactory {
	protected final String pivotId;
	/**
	 * Source of the native measure and post-processor descriptions read by createMeasureMembers.
	 */
	protected final IActivePivotDescription description;
	
	public abstract List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> createDimensions();
	
	public IMultiVersionDimension<? extends IMeasureHierarchy> createMeasureDimension() {
		final IDimensionInfo dimensionInfo = HierarchiesUtil.buildMeasureDimensionInfo();
        // The hierarchy info is derived from the dimension info, so the dimension info has to be
        // built first.
        final IHierarchyInfo hierarchyInfo = HierarchiesUtil.buildMeasureHierarchyInfo(dimensionInfo);
        return createMeasureDimension(dimensionInfo, hierarchyInfo, createMeasureMembers());
	}
	
	protected abstract IMultiVersionDimension<? extends IMeasureHierarchy> createMeasureDimension(IDimensionInfo dimensionInfo, IHierarchyInfo hierarchyInfo, Collection<? extends IMeasureMember> measureMembers);
	
	/**
	 * The result is unmodifiable, so subclasses add measures by overriding createOtherMeasures,
	 * not by changing this list.
	 */
	public List<IMeasureMember> createMeasureMembers() {
		final List<IMeasureMember> measureMembers = new ArrayList<IMeasureMember>();
		measureMembers.addAll(createMeasureMembers(description.getMeasuresDescription()));
        measureMembers.addAll(createOtherMeasures());
        return Collections.unmodifiableList(measureMembers);
	}
	
	/**
	 * Native measures come before post-processed ones, and each group keeps the order in which the
	 * description returns it.
	 */
	protected List<IMeasureMember> createMeasureMembers(IMeasuresDescription measureDesc) {
		final List<IMeasureMember> measureMembers = new ArrayList<IMeasureMember>();        
        for (final INativeMeasureDescription desc : measureDesc.getNativeMeasures()) {
        	measureMembers.add(toMeasureMember(desc));
        }
        for (final IPostProcessorDescription desc : measureDesc.getPostProcessorsDescription()) {
        	measureMembers.add(toMeasureMember(desc));
        }
		return measureMembers;
	}
	
	/**
	 * Hook that adds no measures by default; whatever an override returns is appended after the
	 * description's measures.
	 */
	protected List<IMeasureMember> createOtherMeasures() {
		return Collections.emptyList();
	}
	
	/**
	 * Only two native names are recognized: "contributors.COUNT" gives a ContributorsCountMeasure
	 * and "update.TIMESTAMP" an UpdateTimestampMeasure. Any other name throws, which aborts the
	 * whole createMeasureMembers call.
	 */
	private IMeasureMember toMeasureMember(INativeMeasureDescription desc) {
        if("contributors.COUNT".equals(desc.getName())) {
            return new ContributorsCountMeasure(desc);
        } else if("update.TIMESTAMP".equals(desc.getName())) {
            return new UpdateTimestampMeasure(desc);
        } else {
            throw new IxdaRoRuntimeException("Unknown native measure: " + desc.getName() + ".");
        }
    }
	
	private IMeasureMember toMeasureMember(IPostProcessorDescription desc) {
		// A missing property set is replaced by an empty Properties, so setProperties below never
		// receives null.
		final Properties properties = desc.getProperties()==null ? new Properties() : desc.getProperties();
		// Registry.create receives the description's name, plugin key, folder, formatter, group
		// and visibility; the properties are applied afterwards through setProperties.
		@SuppressWarnings("unchecked")
		final IPostProcessedMeasure measure = Registry.create(IPostProcessedMeasure.class, 
				desc.getName(), 
				desc.getPluginKey(), 
				desc.getFolder(),
				desc.getFormatter(),
				desc.getGroup(),
				desc.isVisible());
		measure.setProperties(properties);
		return measure;
	}

	public ADimensionsFactory(String pivotId, IActivePivotDescription description) {
		super();
		this.pivotId = pivotId;
		this.description = description;
	}
}
