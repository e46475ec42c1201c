/*
 * Holds a snapshot of a dimension at one epoch: its metadata, one version per hierarchy and a
 * default hierarchy version. The public constructor reads each multi-version hierarchy's most
 * recent version when it runs, so MultiVersionDimension.commit builds it only after
 * commitHierarchies has finished. rewrite produces a new snapshot at another epoch by swapping
 * each held hierarchy version for its rewritten counterpart from the context.
 * registerUnderlyingBases forwards the consumer to every listed hierarchy version and then to the
 * default.
 */
package com.syvirel.biz.pivot.cube.dimension.impl;

import com.ixdaro.pivot.internal.structure.IInternalDimensionVersion;
import com.ixdaro.pivot.internal.structure.IInternalHierarchyVersion;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AVersion;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Versioned dimension for use with a {@link MultiVersionDimension}.
 * <p>
 * Calling method of {@link MultiVersionDimension} which updates the content of this class,
 * creates a new version.
 */
public class DimensionVersion<V extends IHierarchyVersion> extends AVersion implements IInternalDimensionVersion<V> {

    /** Serial UID */
    private static final long serialVersionUID = 1L;

    /** List the versions of dimension hierarchies */
    protected List<V> versionsHierarchies;
    /** Dimension's meta-information */
    protected final IDimensionInfo dimensionInfo;

    /**
     * Resolved separately from the list, through its own getMostRecentVersion call on the default
     * multi-version hierarchy.
     */
    protected V defaultHierarchy;

	/**
	 * Constructor
	 * 
	 */
    public DimensionVersion(IEpoch epoch,
            					List<? extends IMultiVersionHierarchy> hierarchies,
								IDimensionInfo dimensionInfo,
								IMultiVersionHierarchy defaultHierarchy) {
        super(epoch);
        this.dimensionInfo = dimensionInfo;
        // This cast is unchecked because of erasure; a version that is not really a V is not
        // rejected here and only fails where it is used as a V.
        this.defaultHierarchy = (V) defaultHierarchy.getMostRecentVersion();

        // Versions are added in the order of the given hierarchies, so index i of getHierarchies
        // matches hierarchy i of the dimension.
        List<V> versionsHierachies = new ArrayList<>();
        for (IMultiVersionHierarchy mvHierarchy : hierarchies) {
            versionsHierachies.add((V) mvHierarchy.getMostRecentVersion());
        }
        
        // Collect all versions of the dimension hierarchies
        this.versionsHierarchies = versionsHierachies;
    }

    /**
     * Used by rewrite with versions that are already resolved; the list is stored as given,
     * without a copy.
     */
    protected DimensionVersion(IEpoch epoch,
    		IDimensionInfo dimensionInfo,
    		List<V> versionHierarchies,
    		V defaultHierarchy) {
    	
        super(epoch);
        this.dimensionInfo = dimensionInfo;
        this.versionsHierarchies = versionHierarchies;
        this.defaultHierarchy = defaultHierarchy;
    }
    
	@Override
	public int getOrdinal() {
        return this.dimensionInfo.getOrdinal();
	}

	@Override
	public String getName() {
        return this.dimensionInfo.getName();
	}

	@Override
	public Properties getProperties() {
		return this.dimensionInfo.getProperties();
	}
    
	@Override
	public IDimensionInfo getDimensionInfo() {
		return this.dimensionInfo;
	}
	@Override
	public List<V> getHierarchies() {
	    return this.versionsHierarchies;
	}

    @Override
    public V getDefaultHierarchy() {
        return this.defaultHierarchy;
    }

	@Override
	public String toString() {
		return QfsToStringBuilder.describe(this)
				.append("id", this.dimensionInfo.getName())
				.append("ordinal", Integer.valueOf(this.dimensionInfo.getOrdinal()))
				.append("epoch", this.epoch.toHumanString())
				.toString();
	}

	@Override
	public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
		// Each hierarchy version must implement IInternalHierarchyVersion, otherwise the cast
		// throws ClassCastException.
		this.versionsHierarchies.stream()
				.map(IInternalHierarchyVersion.class::cast)
				.forEach(h -> h.registerUnderlyingBases(baseConsumer));
		((IInternalHierarchyVersion) this.defaultHierarchy).registerUnderlyingBases(baseConsumer);
	}

	@Override
	public DimensionVersion<V> rewrite(IEpoch newEpoch, IPivotVersionTreeRewriting.IPivotVersionRewriteContext rewriteContext) {
		// The mapping keeps the original order, and the new snapshot shares the same dimension
		// info object.
		final List<V> newHierarchies = this.versionsHierarchies.stream()
				.map(hv -> (V) rewriteContext.getRewrittenVersion((IInternalHierarchyVersion) hv))
				.collect(Collectors.toList());
		// The default goes through the same context lookup, so it maps to the rewritten version of
		// the same hierarchy version.
		final V newDefaultHierarchy = (V) rewriteContext.getRewrittenVersion((IInternalHierarchyVersion) this.defaultHierarchy);
		return new DimensionVersion<>(newEpoch, this.dimensionInfo, newHierarchies, newDefaultHierarchy);
	}
}
