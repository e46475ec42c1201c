package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueStore;
import com.syvirel.biz.pivot.context.impl.AContextValue;
import com.syvirel.biz.pivot.context.impl.Context;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.ICubeFilterBuilder;
import com.syvirel.biz.pivot.context.subcube.ICubeFilterIntersectionWithSubCube;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.visitor.impl.FilterVisitHelper;
import com.syvirel.biz.pivot.context.subcube.visitor.impl.ToStringFilterVisitor;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.SubCubeAxisHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.impl.EqualCondition;
import com.syvirel.fwk.filtering.impl.FalseCondition;
import com.syvirel.fwk.filtering.impl.NotCondition;
import com.syvirel.fwk.filtering.impl.ToStringEqualCondition;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable filter over an ISubCubeProperties. NO_FILTER and NO_ACCESS are shared instances, and
 * much of the code below recognises them by reference (==), not by equals.
 */
public class CubeFilter
		extends AContextValue
		implements ICubeFilter {

	private static final long serialVersionUID = 56L;

	public static final ICubeFilter NO_FILTER = new CubeFilter();

	public static final ICubeFilter NO_ACCESS = new CubeFilter(new SubCubeProperties(false));

	protected final ISubCubeProperties underlying;

	/** the hash code of this ICubeFilter */
	private int hash;

	/** true if the hash code is already computed */
	protected volatile boolean hasHash = false;

	/**
	 * used to keep the previous intersection with a given ISubCubeProperties
	 */
	protected transient ICubeFilterIntersectionWithSubCube cachedIntersection;

	/** Creates a filter that grants access to everything. */
	public CubeFilter() {
		// A SubCubeProperties built with true grants everything.
		this(new SubCubeProperties(true));
	}

	/**
	 * Creates a filter with the underlying {@link ISubCubeProperties}. NB: the underlying
	 * {@link ISubCubeProperties} should be exactly of type SubCubeProperties or IntersectedSubCubeProperties. This is
	 * necessary for example for the {@link ISubCubeProperties#isAccessGranted()} to work properly which does not work
	 * first on other implementations than those. This might create issues when an
	 * {@link ISubCubeProperties#intersect(ISubCubeProperties)} or #union are involved, if the subcubes are of
	 * "unexpected" types.
	 */
	public CubeFilter(ISubCubeProperties underlying) {
		// The assert only runs with assertions enabled. requireNonNull always rejects null.
		assert underlying instanceof SubCubeProperties
				|| underlying instanceof IntersectedSubCubeProperties : "The underlying ISubCubeProperties must be either a SubCubeProperties or an IntersectedSubCubeProperties."
						+ "Found: " + underlying.getClass().getSimpleName();
		this.underlying = Objects.requireNonNull(underlying);
	}

	public static ICubeFilterBuilder builder() {
		// The builder deep-clones NO_FILTER's subcube, so editing it never mutates the shared
		// instance.
		return NO_FILTER.edit();
	}

	protected ISubCubeProperties getUnderlyingSubCube() {
		return underlying;
	}

	/**
	 * Return the {@link ISubCubeProperties} underlying this filter.
	 * @param filter {@link ICubeFilter}
	 * @return the {@link ISubCubeProperties} underlying this filter for valid Filter implementations (null if null)
	 *         IllegalStateException otherwise
	 */
	public static ISubCubeProperties getUnderlyingSubCube(ICubeFilter filter) {

		// A null filter fails instanceof and returns null below. Other ICubeFilter implementations
		// throw.
		if (filter instanceof CubeFilter) {
			return ((CubeFilter) filter).getUnderlyingSubCube();
		}

		if (filter == null) {
			return null;
		}

		throw new IllegalStateException("Filter class is not supported " + filter);
	}

	public static ISubCubeProperties getSubCubeFromContext(IContext context) {

		if (context == null) {
			return null;
		}

		return intersect(context.get(ISubCubeProperties.class), getFromContext(context));
	}

	public static ICubeFilter intersectWithSecurity(ICubeFilter filter, IContext context) {

		if (context == null) {
			return filter;
		}

		return intersect(filter, context.get(ISubCubeProperties.class));
	}

	/**
	 * Returns an instance of {@link ISubCubeProperties} that is a intersection between a given filter and security
	 * subcube. If there is no previous intersection available, computes: its intersection with {@code subcube}, stores
	 * the intersection computed in the filter and returns the intersection
	 * @param subcube {@link ISubCubeProperties} to intersect the filter with
	 * @param filter {@link ICubeFilter} whose subcube is intersected with {@code subcube}
	 * @return {@link ISubCubeProperties} which is the intersection between the filter and the subcube properties
	 */
	public static ISubCubeProperties intersect(ISubCubeProperties subcube, ICubeFilter filter) {

		// NO_FILTER adds no restriction, so the subcube comes back unchanged, even when it is
		// null.
		if (filter == NO_FILTER || filter == null) {
			return subcube;
		}

		final ISubCubeProperties underlying = getUnderlyingSubCube(filter);

		if (subcube == null) {
			return underlying;
		}

		// If there is a previous intersection available then returns it.
		ISubCubeProperties cachedIntersection = filter.getCachedIntersectionFor(subcube);

		if (cachedIntersection != null) {
			return cachedIntersection;
		}

		ISubCubeProperties intersection = underlying == null ? subcube : underlying.intersect(subcube);
		// Stores the intersection computed in the dedicated field
		filter.setCachedIntersection(subcube, intersection);

		return intersection;
	}

	/**
	 * Returns an instance of {@link ICubeFilter} that is the intersection between the given {@code filter} and the
	 * {@code subcube}.
	 * @param filter {@link ICubeFilter} to intersect
	 * @param subcube {@link ISubCubeProperties} intersected with the filter
	 * @return {@link ICubeFilter} resulted from the intersection
	 */
	public static ICubeFilter intersect(ICubeFilter filter, ISubCubeProperties subcube) {

		// Order matters: a null subcube leaves even NO_ACCESS untouched. NO_FILTER wraps subcube
		// as is, so a denying subcube then gives a new filter rather than the NO_ACCESS instance.
		if (subcube == null) {
			return filter;
		} else if (filter == NO_FILTER) {
			return new CubeFilter(subcube);
		} else if (filter == NO_ACCESS || !subcube.isAccessGranted()) {
			return NO_ACCESS;
		}

		// This overload only reads the cache. Only intersect(ISubCubeProperties, ICubeFilter)
		// fills it.
		final ISubCubeProperties cachedIntersection = filter.getCachedIntersectionFor(subcube);
		if (cachedIntersection != null) {
			return new CubeFilter(cachedIntersection);
		} else {
			return new CubeFilter(subcube).intersect(filter);
		}
	}

	/**
	 * Returns an instance of {@link ICubeFilter} that is the intersection between a this-filter and a {@code filter}.
	 * NB: assumes that the {@link ISubCubeProperties} of the this-filter can only be asserted to be a {@code
	 * SubcubeProperties} or an {@code IntersectedSubCubeProperties} in order for the following methods to work
	 * correctly: intersect/union #isAccessDenied, etc
	 * @see {@link CubeFilter#CubeFilter(ISubCubeProperties)}
	 * @param filter {@link ICubeFilter} to intersect
	 * @return {@link ICubeFilter} resulted from the intersection
	 */
	@Override
	public ICubeFilter intersect(ICubeFilter filter) {

		// NO_ACCESS is tested before NO_FILTER, so intersecting the two gives NO_ACCESS. The
		// equals test is cheap on a mismatch because hashes are compared first.
		if (this == filter) {
			return this;
		} else if (this == NO_ACCESS || filter == NO_ACCESS) {
			return NO_ACCESS;
		} else if (this == NO_FILTER) {
			return filter;
		} else if (filter == NO_FILTER) {
			return this;
		} else if (equals(filter)) {
			return this;
		}

		// Throws IllegalStateException if filter is not a CubeFilter.
		return new CubeFilter(underlying.intersect(getUnderlyingSubCube(filter)));
	}

	/**
	 * Never returns null; absence means NO_FILTER.
	 */
	public static ICubeFilter getFromContext(IContextValueStore store) {
		if (store == null) {
			return NO_FILTER;
		}
		ICubeFilter filter = store.get(ICubeFilter.class);
		return filter == null ? NO_FILTER : filter;
	}

	/**
	 * Returns the previous filter, which may be null. The context must not be null.
	 */
	public static ICubeFilter setInContext(IContext context, ICubeFilter filter) {
		ICubeFilter prev = context.get(ICubeFilter.class);
		context.set(ICubeFilter.class, filter);
		return prev;
	}

	/**
	 * Return a filter corresponding to the complement of the subcube associated with the given filter.
	 */
	public static ICubeFilter complement(ICubeFilter filter) {
		// Only granted member paths are read, and measure grants are not carried over. Each path
		// becomes an exclusion, and exclusions intersect. Grants A and B therefore give a filter
		// allowing what is neither A nor B.
		ISubCubeProperties sc = getUnderlyingSubCube(Objects.requireNonNull(filter, "No filter"));

		// We simply swap deny and grant
		final CubeFilterBuilder filterBuilder = (CubeFilterBuilder) builder();
		for (Map.Entry<String, Set<String>> dimension : sc.getRestrictedHierarchies().entrySet()) {
			for (String hierarchy : dimension.getValue()) {
				for (List<?> grantedMembers : sc.getGrantedMembers(dimension.getKey(), hierarchy)) {
					filterBuilder.excludeMembersWithConditions(dimension.getKey(), hierarchy,
							grantedMembers.toArray());
				}
			}
		}

		return filterBuilder.build();
	}

	public static ICubeFilter getSecurityAndFilter(IContext context) {

		ICubeFilter filter = getFromContext(context);
		// With a null context, security is null and the filter from the context (NO_FILTER) is
		// returned unchanged.
		ISubCubeProperties security = context == null ? null : ISubCubeProperties.getFromContext(context);

		return computeSecurityAndFilter(security, filter);
	}

	public static ICubeFilter computeSecurityAndFilter(ISubCubeProperties security, ICubeFilter filter) {

		return intersect(filter, security);
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return ICubeFilter.class;
	}

	/**
	 * Return this instance. {@link CubeFilter} is immutable, so no need to clone.
	 * @return This instance.
	 */
	@Override
	public ICubeFilter clone() {
		// Sharing is sound only while nothing mutates the underlying subcube. The builder uses
		// deepClone for that reason.
		return this;
	}

	/**
	 * Deep clone the provided subcube.
	 */
	protected static ISubCubeProperties clone(ISubCubeProperties subcube) {
		// The builder grants directly into the parts of an IntersectedSubCubeProperties, so each
		// part is cloned recursively rather than copying the wrapper.
		if (subcube instanceof IntersectedSubCubeProperties) {
			return IntersectedSubCubeProperties.intersect(((IntersectedSubCubeProperties) subcube)
					.getIntersectedSubCubeProperties().stream().map(CubeFilter::clone).toArray(ISubCubeProperties[]::new));
		} else {
			return subcube.clone();
		}
	}

	/**
	 * Return a deep clone of this {@link ICubeFilter}.
	 */
	protected CubeFilter deepClone() {
		return new CubeFilter(clone(this.underlying));
	}

	/**
	 * Create a SubCubeAxisHierarchy restricted by this CubeFilter. If the hierarchy is already a
	 * SubCubeAxisHierarchy, its underlying hierarchy is used and its security is intersected with this filter.
	 */
	protected IAxisHierarchy createSubCubeHierarchy(IAxisHierarchy hierarchy) {
		// A fresh context with no parent, holding only the subcube to apply.
		IContext context = new Context(null);
		ISubCubeProperties currentSecurity;
		// Unwraps an existing SubCubeAxisHierarchy and intersects its security with this filter,
		// so wrappers never nest and no restriction is lost.
		if (hierarchy instanceof SubCubeAxisHierarchy) {
			currentSecurity = ((SubCubeAxisHierarchy) hierarchy).context.get(ISubCubeProperties.class);
			hierarchy = ((SubCubeAxisHierarchy) hierarchy).element;
		} else {
			currentSecurity = null;
		}

		ISubCubeProperties scToApply;
		if (currentSecurity != null) {
			scToApply = underlying.intersect(currentSecurity);
		} else {
			scToApply = underlying;
		}

		context.set(ISubCubeProperties.class, scToApply);
		return new SubCubeAxisHierarchy(context, hierarchy);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, int depth) {
		return createSubCubeHierarchy(hierarchy).retrieveMembers(depth);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, Object[] objectPath) {
		return createSubCubeHierarchy(hierarchy).retrieveMembers(objectPath);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, String[] objectPath) {
		return createSubCubeHierarchy(hierarchy).retrieveMembers(objectPath);
	}

	@Override
	public boolean deniesAll() {
		return !getUnderlyingSubCube().isAccessGranted();
	}

	/**
	 * Returns whether a measure is granted in the underlying subcube properties. See
	 * {@link ISubCubeProperties#isMeasureGranted(String)}.
	 */
	@Override
	public boolean isMeasureGranted(String name) {
		return getUnderlyingSubCube().isMeasureGranted(name);
	}

	@Override
	public ICubeFilterBuilder edit() {
		return new CubeFilterBuilder(this);
	}

	@Override
	public int hashCode() {
		// The hash field is written before the volatile hasHash flag, so a reader that sees true
		// also sees the hash. Racing threads compute the same value.
		if (hasHash) {
			return hash;
		}

		return computeHashCode();
	}

	protected int computeHashCode() {
		final int prime = 31;
		int result = 1;

		// 31 * 1 + the subcube hash; a subcube hash of 5 gives 36.
		final int hashCode = prime * result + (underlying == null ? 0 : underlying.hashCode());

		hash = hashCode;
		hasHash = true;

		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so subclasses never equal a CubeFilter.
		if (getClass() != obj.getClass()) {
			return false;
		}
		CubeFilter other = (CubeFilter) obj;
		if (underlying == null) {
			if (other.underlying != null) {
				return false;
			}
		} else if (hashCode() != other.hashCode()) {
			return false;
		} else if (!underlying.equals(other.underlying)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "CubeFilter#" + hashCode() + " with " + this.underlying;
	}

	public static String toString(ICubeFilter filter,
			List<? extends IHierarchy> hierarchies,
			IHierarchicalMapping mapping) {
		return FilterVisitHelper.visit(filter, hierarchies, mapping, new ToStringFilterVisitor());
	}

	/**
	 * Single-use builder. build() nulls underlying, and checkCanWrite then rejects every further
	 * call.
	 */
	protected static class CubeFilterBuilder
			implements ICubeFilterBuilder {

		protected ISubCubeProperties underlying;

		protected CubeFilterBuilder(CubeFilter filter) {
			// Works on a deep copy because grants mutate subcubes in place.
			this.underlying = CubeFilter.getUnderlyingSubCube(filter.deepClone());
		}

		protected void checkCanWrite() {
			if (this.underlying == null) {
				throw new IllegalStateException(
						"This builder has already been built, and cannot be reused. Please call ICubeFilter.edit() to create a new builder");
			}
		}

		@Override
		public ICubeFilterBuilder clear(String dimensionName, String hierarchyName) {
			this.checkCanWrite();

			// Matches by identity only after intersect(NO_ACCESS) has installed that exact
			// instance. A denying subcube reached another way is not caught here.
			if (this.underlying == CubeFilter.getUnderlyingSubCube(NO_ACCESS)) {
				return this;
			}

			this.underlying = this.underlying.removeRestriction(dimensionName, hierarchyName);

			return this;
		}

		@Override
		public ICubeFilterBuilder includeMeasure(String measureName) {
			this.checkCanWrite();

			if (this.underlying == CubeFilter.getUnderlyingSubCube(NO_ACCESS)) {
				return this;
			}

			// Each part is mutated in place, then the wrapper is rebuilt from those parts.
			if (this.underlying instanceof IntersectedSubCubeProperties) {
				for (SubCubeProperties sc : ((IntersectedSubCubeProperties) this.underlying)
						.getIntersectedSubCubeProperties()) {
					sc.grantMeasure(measureName);
				}
				this.underlying = IntersectedSubCubeProperties
						.intersect(((IntersectedSubCubeProperties) this.underlying)
								.getIntersectedSubCubeProperties().toArray(new ISubCubeProperties[] {}));
			} else {
				((SubCubeProperties) this.underlying).grantMeasure(measureName);
			}

			return this;
		}

		@Override
		public ICubeFilterBuilder includeMembersWithConditions(
				String dimensionName, String hierarchyName, Object... memberPath) {

			this.checkCanWrite();

			if (this.underlying == CubeFilter.getUnderlyingSubCube(NO_ACCESS)) {
				return this;
			}

			if (this.underlying instanceof IntersectedSubCubeProperties) {
				for (SubCubeProperties sc : ((IntersectedSubCubeProperties) this.underlying)
						.getIntersectedSubCubeProperties()) {
					sc.grantMembers(dimensionName, hierarchyName, Arrays.asList(memberPath));
				}
				this.underlying = IntersectedSubCubeProperties
						.intersect(((IntersectedSubCubeProperties) this.underlying)
								.getIntersectedSubCubeProperties().toArray(new ISubCubeProperties[] {}));
			} else {
				((SubCubeProperties) this.underlying).grantMembers(dimensionName, hierarchyName, Arrays.asList(memberPath));
			}

			return this;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public ICubeFilterBuilder excludeMembersWithConditions(String dimension, String hierarchy, Object... memberPath) {
			this.checkCanWrite();

			if (this.underlying == CubeFilter.getUnderlyingSubCube(NO_ACCESS)) {
				return this;
			}

			// Each prefix grants "all but this member". For path [a, b]: grant [NOT a], then [a,
			// NOT b]. Intersecting that union with the current subcube denies a/b and everything
			// below it, and nothing else.
			SubCubeProperties denied = new SubCubeProperties(true);
			for (int i = 0; i < memberPath.length; i++) {
				// Grant everything leading to the target Member
				Object[] toGrant = new Object[i + 1];
				// Prefix members are copied as given, conditions or raw values.
				for (int j = 0; j < i; j++) {
					toGrant[j] = memberPath[j];
				}

				// This is our target Member, deny only it.
				Object memberPathPart = memberPath[i];
				// A null member grants nothing at that depth.
				if (memberPathPart == null) {
					toGrant[i] = new FalseCondition();
				} else if (memberPathPart instanceof ICondition) {
					toGrant[i] = new NotCondition((ICondition) memberPathPart);
				} else if (memberPathPart instanceof String) {
					toGrant[i] = new NotCondition(new ToStringEqualCondition((String) memberPathPart));
				} else {
					toGrant[i] = new NotCondition(new EqualCondition(memberPathPart));
				}

				denied.grantMembers(dimension, hierarchy, Arrays.asList(toGrant));
			}

			underlying = underlying.intersect(denied);

			return this;
		}

		@Override
		public ICubeFilterBuilder intersect(ICubeFilter filter) {
			this.checkCanWrite();

			if (filter == CubeFilter.NO_FILTER) {
				return this;
			}

			// If we are already NO_ACCESS no need to further check
			if (this.underlying == CubeFilter.getUnderlyingSubCube(NO_ACCESS)) {
				return this;
			}

			if (filter == CubeFilter.NO_ACCESS) {
				this.underlying = CubeFilter.getUnderlyingSubCube(NO_ACCESS);
			} else {
				this.underlying = this.underlying.intersect(CubeFilter.getUnderlyingSubCube(filter));
			}

			return this;
		}

		@Override
		public ICubeFilter build() {
			this.checkCanWrite();

			ICubeFilter filter;
			// Returns the NO_ACCESS instance so that identity checks elsewhere still recognise it.
			if (this.underlying == CubeFilter.getUnderlyingSubCube(NO_ACCESS)) {
				filter = NO_ACCESS;
			} else if (this.underlying == CubeFilter.getUnderlyingSubCube(NO_FILTER)) {
				filter = NO_FILTER;
			} else {
				filter = new CubeFilter(this.underlying);
			}

			// Consumes the builder.
			this.underlying = null;

			return filter;
		}

	}

	@Override
	public ISubCubeProperties getCachedIntersectionFor(ISubCubeProperties subcube) {
		// The transient field is read once, so the check and the result come from the same entry.
		// The cache is empty again after deserialization.
		final ICubeFilterIntersectionWithSubCube currentIntersection = this.cachedIntersection;
		if (currentIntersection != null
				&& currentIntersection.intersectedWith() == subcube) {
			return currentIntersection.intersectionResult();
		}

		return null;
	}

	@Override
	public void setCachedIntersection(ISubCubeProperties intersectedWith, ISubCubeProperties intersectResult) {
		// Overwrites any previous entry without synchronization. The last writer wins.
		this.cachedIntersection = new CubeFilterIntersection(intersectedWith, intersectResult);
	}

}
