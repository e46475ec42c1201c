package com.syvirel.biz.pivot.context.subcube.visitor.impl;

import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.util.impl.EnvTest;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.SubCubeNode;
import com.syvirel.biz.pivot.context.subcube.impl.SubCubeTree;
import com.syvirel.biz.pivot.context.subcube.visitor.ISubCubeVisitor;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.impl.EqualCondition;
import com.syvirel.fwk.filtering.impl.FalseCondition;
import com.syvirel.fwk.filtering.impl.InCondition;
import com.syvirel.fwk.filtering.impl.NotCondition;
import com.syvirel.fwk.filtering.impl.ToStringEqualCondition;
import com.syvirel.fwk.filtering.impl.TrueCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * This class is in charge of walking through the subcube tree and access
 * all authorization properties.<br/>
 * It then delegates the processed location in the subcube to an underlying {@link ISubCubeVisitor} instance
 * to process as it pleases.
 * <br/>
 * This walking {@link ICondition}s then subcube tree node values of nth level until there are no more properties
 * to write. Alternatively walker might back out if it reaches the limit of the given query's hierarchy filter.
 *
 * @see ISubCubeVisitor
 *
 * @param <T> the result of a filter visit
 *
 */
public class SubCubeWalker<T> {
	
	/** The level for {@link IHierarchy hierarchies} that has an ALL member. */
	protected static final int ALL_LEVEL = -2;
	
	/** The cube mapping, used to {@link #getMappingCoordinate(int, int) get the mapping coordinates}. */
	protected final IHierarchicalMapping mapping;
	
	/** The compiler to which the walk methods delegate their evaluations. */
	protected final ISubCubeVisitor<T> visitor;
	
	/** The {@link IHierarchy}s to explore for discriminator conversions from name to coordinates. */
	protected final List<? extends IHierarchy> hierarchies;
	

	/**
	 * Constructor.
	 *
	 * @param visitor the visitor for this walker
	 * @param hierarchies the hierarchies on which to apply the visitor
	 * @param mapping the cube mapping
	 */
	public SubCubeWalker(ISubCubeVisitor<T> visitor, List<? extends IHierarchy> hierarchies, IHierarchicalMapping mapping) {
		// The delegate is always wrapped, so every operation the walker calls is simplified. The
		// walker's own "== visitor.alwaysFalse()" pruning depends on this.
		this.visitor = new OptimizingSubCubeVisitor<>(visitor);
		this.mapping = mapping;
		this.hierarchies = hierarchies;
	}

	/**
	 * Computes the dimension name holding the given hierarchy.
	 *
	 * @param hierarchy hierarchy from which to shortcut the dimension name
	 *
	 * @return the dimension name holding the given hierarchy, or the hierarchy name when it has no dimension info (only expected within tests, see {@link EnvTest#ensureCalledWithinTests()})
	 */
	protected static String getDimensionName(IHierarchy hierarchy) {
		IDimensionInfo dimensionInfo = hierarchy.getHierarchyInfo().getDimensionInfo();
		if(dimensionInfo == null) {
			EnvTest.ensureCalledWithinTests();
			return hierarchy.getHierarchyInfo().getName();
		}
		return dimensionInfo.getName();
	}

	/**
	 * Walks the subcube tree and calls back the underlying compiler.
	 *
	 * @param subcube the subcube to walk
	 *
	 * @return the final result of the subcube visit
	 */
	public T walkSubCube(ISubCubeProperties subcube) {
		// A null subcube places no restriction, while a subcube without access grants nothing.
		if(subcube == null) {
			return visitor.alwaysTrue();
		} else if(!subcube.isAccessGranted()) {
			return visitor.alwaysFalse();
		}

		// Holds one disjunction per tree node across all hierarchies, and they are ANDed at the
		// end. If no hierarchy has a tree, the list stays empty and the AND yields TRUE.
		List<T> targets = new ArrayList<>();
		for (IHierarchy hierarchy : hierarchies) {
			if (hierarchy == null) {
				continue;
			}

			SubCubeTree tree = (SubCubeTree) subcube.getSubCubeTree(getDimensionName(hierarchy), hierarchy.getName());
			if (tree == null) {
				continue;
			}

			// Later code indexes hierarchies by this ordinal, so the list must be ordered by the
			// mapping's hierarchy ordinals.
			int hierOrdinal = this.mapping.getHierarchyOrdinal(hierarchy.getHierarchyInfo());
			for (SubCubeNode node : tree.getNodes()) {
				List<T> nodePatterns = new ArrayList<>();
				// Level ordinals start at 1 and are shifted down by one when mapped. With an ALL
				// member, ordinal 1 is the ALL level.
				walkNode(node, hierOrdinal, 1, visitor.alwaysTrue(), nodePatterns);
				targets.add(visitor.or(nodePatterns));
			}
		}
		return visitor.and(targets);
	}

	/**
	 * Walks the subcube tree in a recursive way, with memory of the current level and associated pattern.
	 * <p>
	 * Stops on leaf nodes and once the current result is always false.
	 *
	 * @param node the node to visit
	 * @param hierOrdinal the ordinal of the hierarchy of the node
	 * @param levelOrdinal the ordinal of the level of the node
	 * @param currentResult the current value for the visit before walking children
	 * @param visitResults the accumulator for the results of the resulting visits
	 */
	protected void walkNode(final SubCubeNode node, final int hierOrdinal, final int levelOrdinal, final T currentResult, final List<T> visitResults) {
		// Each root-to-leaf path adds exactly one result. A path already reduced to FALSE is cut
		// short, and this reference check works because the delegate returns a constant instance.
		if(node.getChildren().size() == 0 || currentResult == visitor.alwaysFalse()) {
			visitResults.add(currentResult);
		} else {
			// Computed once and shared by the condition walk and the value walk of this node.
			int mappingCoord = getMappingCoordinate(hierOrdinal, levelOrdinal);
			
			// Walk through conditions
			walkConditions(node, hierOrdinal, levelOrdinal, mappingCoord, currentResult, visitResults);

			// Walk down through actual values
			walkValues(node, hierOrdinal, levelOrdinal, mappingCoord, currentResult, visitResults);
		}
	}

	/**
	 * Simply calls back {@link #walkNode(SubCubeNode, int, int, Object, List)} after filtering the {@code currentResult} with the current children's conditions.
	 * <br/>
	 * The conditions are not applied if the level is transparent for the current {@link #visitor}.
	 *
	 * @param node the node whose conditions are walked
	 * @param hierOrdinal the ordinal of the hierarchy of the node
	 * @param levelOrdinal the ordinal of the level of the node
	 * @param mappingCoord the mapping coordinate of the node
	 * @param currentResult the current value for the visit before walking children
	 * @param visitResults the accumulator for the results of the resulting visits
	 */
	protected void walkConditions(final SubCubeNode node, final int hierOrdinal, final int levelOrdinal, final int mappingCoord, final T currentResult, final List<T> visitResults) {
		// Evaluated once for the node rather than once per condition.
		boolean shouldNotVisitLevel = shouldNotVisitLevel(mappingCoord);
		for (ICondition condition : node.getConditions()) {
			// If shouldIgnoreAnalysisLevels, we do not walk conditions
			T mergedResult;
			// On an ignored analysis level the condition adds nothing, but its subtree is still
			// walked with the unchanged result.
			if(shouldNotVisitLevel) {
				mergedResult = currentResult;
			} else {
				T alteredResult = walkCondition(hierOrdinal, levelOrdinal, mappingCoord, condition);
				mergedResult = visitor.and(currentResult, alteredResult);
			}
			walkNode(node.getChildren().get(condition), hierOrdinal, levelOrdinal + 1, mergedResult, visitResults);
		}
	}

	/**
	 * Walks down through the tree's actual values, and merges the {@link ISubCubeVisitor#in(int, Iterator) in}
	 * operators when possible.<br/>
	 * The values are not filtered on if the level is transparent.
	 *
	 * @param node the node whose values are walked
	 * @param hierOrdinal the ordinal of the hierarchy of the node
	 * @param levelOrdinal the ordinal of the level of the node
	 * @param mappingCoord the mapping coordinate of the node
	 * @param currentResult the current value for the visit before walking children
	 * @param visitResults the accumulator for the results of the resulting visits
	 */
	protected void walkValues(final SubCubeNode node, final int hierOrdinal, final int levelOrdinal, final int mappingCoord, final T currentResult, final List<T> visitResults) {
		// When this holds, all values of the level collapse into a single IN result and their
		// children are not walked. Condition children were already handled by walkConditions.
		if(shouldStopWalkAtThisLevel(hierOrdinal, levelOrdinal, mappingCoord, node)) {
				// Merge all the values of this level into a single IN operator
				Stream<Object> acceptedValues = collectAcceptedValuesSingleLevel(hierOrdinal, levelOrdinal, mappingCoord, node);
				T visitResult = computeIfLevelShouldBeVisited(mappingCoord, c -> walkInDiscriminators(c, acceptedValues.iterator()));
				visitResults.add(visitResult);
		} else {
			// Walk down each child value with an equality on its discriminator
			Set<Map.Entry<Object, SubCubeNode>> children = node.getChildren().entrySet();
			for (Map.Entry<Object, SubCubeNode> child : children) {
				Object value = child.getKey();
				// Condition keys belong to walkConditions, and null keys are skipped.
				if(!(value instanceof ICondition) && value != null) {
					T equalsResult = computeIfLevelShouldBeVisited(
							mappingCoord, 
							c -> {
								if(value instanceof String) {
									return walkEqualString(hierOrdinal, levelOrdinal, c, (String) value);
								} else {
									return walkEqualDiscriminator(c, value);
								}
							}
						);
					
					// A FALSE equality makes the recursive call stop at once on its pruning check.
					walkNode(child.getValue(), hierOrdinal, levelOrdinal + 1, visitor.and(currentResult, equalsResult), visitResults);
				}
			}
		}
	}

	/**
	 * If levels should be visited, return their filtering result. Otherwise always return {@code true}
	 *
	 * @param mappingCoord the mapping coordinate of the level
	 * @param supplier function to apply if the level ought to be analyzed
	 *
	 * @return the result of applying {@code supplier} if the level should be visited, the visitor's always true value otherwise
	 */
	protected T computeIfLevelShouldBeVisited(int mappingCoord, IntFunction<T> supplier) {
		// TRUE is neutral in AND, so an ignored level drops out of the filter.
		if(shouldNotVisitLevel(mappingCoord)) {
			return visitor.alwaysTrue();
		} else {
			return supplier.apply(mappingCoord);
		}
	}

	/**
	 * Checks if a visitor should stop walking at this level, depending on if this level is an analysis level
	 * and if there is only leaf values under the current level in the {@link SubCubeTree} 
	 *
	 * @param hierOrdinal the ordinal of the hierarchy of the current node
	 * @param levelOrdinal the ordinal of the level of the current node
	 * @param mappingCoord the mapping coordinate of the current node
	 * @param node the current node
	 * 
	 * @return {@code true} if the walk should stop at this level, {@code false} otherwise
	 */
	protected boolean shouldStopWalkAtThisLevel(int hierOrdinal, int levelOrdinal, int mappingCoord, SubCubeNode node) {
		// Index of the first real level: 1 when level 0 is the ALL member, otherwise 0.
		int firstLvlIndex = mapping.hierarchyHasAll(hierOrdinal) ? 1 : 0;
		// Only the first real level can stop the walk. For example, with an ALL member that is
		// levelOrdinal 2, and without one it is levelOrdinal 1.
		if(levelOrdinal - 1 != firstLvlIndex) {
			return false;
		}
		
		// Analysis levels are always walked value by value.
		if(mapping.isAnalysisLevel(mappingCoord)) { // The mapping coordinate also indicates if a level is an analysis level or not
			return false;
		}
		
		// The hierarchy has no level below this one. For example, with an ALL member it has 2
		// levels in total.
		if(mapping.getLevels(hierOrdinal).size() == (1 + firstLvlIndex)) {
			return true;
		}
		
		return node.getRestrictionMaximumDepth() == firstLvlIndex;
	}

	/**
	 * Collects all non-{@code null} values if the {@code node} has non {@link ICondition} children.
	 * <p>
	 * String values are converted into discriminators, and values that cannot be converted are dropped.
	 * 
	 * @param hierOrdinal the ordinal of the hierarchy of the current node
	 * @param levelOrdinal the ordinal of the level of the current node
	 * @param mappingCoord the mapping coordinate of the current node
	 * @param node the node to collect discriminators from
	 * 
	 * @return the stream of accepted discriminators
	 */
	protected Stream<Object> collectAcceptedValuesSingleLevel(int hierOrdinal, int levelOrdinal, int mappingCoord, SubCubeNode node) {
		// Lazy: conversion runs only when the returned stream is consumed.
		return node.getChildren().keySet().stream() // All non-null values
				.filter(o -> !(o instanceof ICondition) && o != null)
				// Discriminator conversion:
				.map(value -> {
					Object allowedValue;
					if(value instanceof String) {
						allowedValue = getDiscriminatorFromString(hierOrdinal, levelOrdinal, mappingCoord, (String) value);
					} else {
						allowedValue = value;
					}
					return allowedValue;
				})
				// Avoid adding a null value to the accepted values
				.filter(Objects::nonNull);
	}

	/**
	 * Walks the conditions and map them to the corresponding {@link ICondition}
	 *
	 * @param hierOrdinal ordinal of the current hierarchy
	 * @param levelOrdinal ordinal of the current level
	 * @param mappingCoord mapping coordinate of the current level/hierarchy pair
	 * @param condition the condition to convert
	 *
	 * @return the condition representation inside the visitor's language
	 */
	protected T walkCondition(final int hierOrdinal, final int levelOrdinal, final int mappingCoord, final ICondition condition) {
		if (condition instanceof EqualCondition) {
			final Object param = ((EqualCondition) condition).getMatchingParameter();
			return walkEqualDiscriminator(mappingCoord, param);
		} else if (condition instanceof NotCondition) {
			// Only the first operand of the NotCondition is translated.
			final ICondition underlying = ((NotCondition) condition).getConditions()[0];
			return visitor.not(walkCondition(hierOrdinal, levelOrdinal, mappingCoord, underlying));
		} else if (condition instanceof ToStringEqualCondition) {
			String param = ((ToStringEqualCondition) condition).getMatchingParameter();
			return walkEqualString(hierOrdinal, levelOrdinal, mappingCoord, param);
		} else if (condition instanceof InCondition) {
			// Unchecked cast: the IN parameter must be a Collection.
			final Collection<Object> param = (Collection<Object>) ((InCondition) condition).getMatchingParameter();
			return walkInDiscriminators(mappingCoord, param.iterator());
		} else if (condition instanceof FalseCondition) {
			return visitor.alwaysFalse();
		} else if (condition instanceof TrueCondition) {
			return visitor.alwaysTrue();
		} else if (condition == null) {
			return walkEqualDiscriminator(mappingCoord, null);
		}
		return walkUnknownCondition(hierOrdinal, levelOrdinal, mappingCoord, condition);
	}

	/**
	 * If the condition is unknown, filter each {@link IAxisMember} of the current level using the condition, then convert them to an {@link ISubCubeVisitor#in(int, Iterator) in} operator
	 * <br/>
	 * For all unknown yet reasonnable conditions that have a way to evaluate the discriminator values.
	 *
	 * @param hierOrdinal ordinal of the current hierarchy
	 * @param levelOrdinal ordinal of the current level
	 * @param mappingCoord mapping coordinate of the current level/hierarchy pair
	 * @param condition the condition to transform
	 *
	 * @return the condition converted into a {@link ISubCubeVisitor#in(int, Iterator) in} operator
	 *
	 * @see ISubCubeVisitor
	 */
	protected T walkUnknownCondition(int hierOrdinal, int levelOrdinal, int mappingCoord, final ICondition condition) {
		// Indexes hierarchies by the mapping ordinal and needs an IAxisHierarchy. Members are
		// filtered lazily by their discriminator, and if none passes, the optimizing IN yields
		// FALSE.
		Iterator<? extends IAxisMember> members = ((IAxisHierarchy) hierarchies.get(hierOrdinal)).membersIterator(levelOrdinal - 1);
		Iterator<Object> acceptedValues = StreamSupport.stream(Spliterators.spliteratorUnknownSize(members, Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.DISTINCT), false)
						.map(IAxisMember::getDiscriminator)
						.filter(condition::evaluate).iterator();
		return walkInDiscriminators(
				mappingCoord,
				acceptedValues
		);
	}

	/**
	 * Converts the String representation of the value to its equivalent discriminator value, then calls back {@link #walkEqualDiscriminator(int, Object) walkEqualDiscriminator}
	 * <br/>
	 * Their might be a converter available on the level if specific.
	 * <br/>
	 * Also used for {@link #ALL_LEVEL} value, where the string is the discriminator.
	 *
	 * @param hierOrdinal ordinal of the current hierarchy
	 * @param levelOrdinal ordinal of the current level
	 * @param mappingCoord mapping coordinate of the current level/hierarchy pair
	 * @param param the string to convert into a "real" {@link IAxisMember#getDiscriminator()} value
	 *
	 * @return the visitor's always true value if the String parameter is {@code null}, its always false value if the parameter
	 * could not be converted, the equality on the converted discriminator otherwise
	 */
	protected T walkEqualString(int hierOrdinal, int levelOrdinal, int mappingCoord, final String param) {
		// A null name places no restriction.
		if(param == null) {
			return visitor.alwaysTrue();
		}

		Object allowedValue = getDiscriminatorFromString(hierOrdinal, levelOrdinal, mappingCoord, param);
		// Null only comes from a level converter, because lookup through members falls back to the
		// name itself.
		if(allowedValue == null) { // Not found through conditions, members or converters
			return visitor.alwaysFalse();
		}
		return walkEqualDiscriminator(mappingCoord, allowedValue);
	}

	/**
	 * Converts an equality operator, handling a subcube queried with the ALL member
	 *
	 * @param mappingCoord the level's mapping coordinate (can be {@link #ALL_LEVEL})
	 * @param param the discriminator deemed equal ("AllMember" in subcube if the hierarchy has one)
	 * @return the subcube visit's representation of an {@link ISubCubeVisitor#equals(int, Object) equality} between {@code param} and {@code mappingCoord}
	 */
	protected T walkEqualDiscriminator(int mappingCoord, final Object param) {
		if (param == null) {
			return visitor.alwaysTrue();
		} else if (mappingCoord == ALL_LEVEL) {
			// On the ALL level only the literal "AllMember" matches, and any other value rules the
			// path out.
			return "AllMember".equals(param) ? visitor.alwaysTrue() : visitor.alwaysFalse();
		} else {
			return visitor.equals(mappingCoord, param);
		}
	}

	/**
	 * Converts an {@link InCondition} operator, handling a subcube queried with the ALL member
	 *
	 * @param mappingCoord the level's mapping coordinate (can be {@link #ALL_LEVEL})
	 * @param acceptedValues the set of accepted discriminators (will it contain the subcube ALL member?)
	 * @return the subcube visit's representation of a {@link ISubCubeVisitor#in(int, Iterator) membership} of {@code mappingCoord} in the {@code acceptedValues}.
	 */
	protected T walkInDiscriminators(int mappingCoord, Iterator<Object> acceptedValues) {
		if(acceptedValues == null) {
			return visitor.alwaysTrue();
		} else if (mappingCoord == ALL_LEVEL) {
			// No accepted value on the ALL level means no match.
			if(!acceptedValues.hasNext()) {
				return visitor.alwaysFalse();
			}

			boolean found = false;
			// Stops at the first "AllMember", leaving the rest of the iterator unread.
			while (!found && acceptedValues.hasNext()) {
				found = "AllMember".equals(acceptedValues.next());
			}
			return found ? visitor.alwaysTrue() : visitor.alwaysFalse();
		} else {
			return visitor.in(mappingCoord, acceptedValues);
		}
	}

	/**
	 * Converts the {@link String} representation for the member of this hierarchy and level into its matching
	 * discriminator.
	 * <p>
	 * @param hierOrdinal the ordinal of the {@link IHierarchy hierarchy} where the discriminator is expected
	 * @param levelOrdinal the level ordinal of the level where the discriminator is expected
	 * @param mappingCoord the current mapping coordinate for query construction
	 * @param param the discriminator's {@link String} representation
	 * @return the converted discriminator
	 */
	protected Object getDiscriminatorFromString(int hierOrdinal, int levelOrdinal, int mappingCoord, final String param) {
		if(param == null) {
			return null;
		}
		// The string is kept as it is, so walkEqualDiscriminator can compare it with "AllMember".
		if (mappingCoord == ALL_LEVEL) {
			return param;
		}
		
		// 1. Try to convert the name into a discriminator thanks to level converters provided by the user
		Function<String, Object> converter = this.mapping.getLevelInfo(mappingCoord).getNameToDiscriminatorConverter();
		if(converter != null) {
			// The converter's result is returned as it is, including null.
			return converter.apply(param);
		}

		// 2. Try to convert the name thanks to hierarchy 
		// Warn : potentially blocking
		CancellationUtils.checkCurrentInterruption();
		// One slot per level up to this one, with only this level's slot set. For example,
		// levelOrdinal 3 gives [null, null, param].
		String[] path = new String[levelOrdinal];
		path[levelOrdinal - 1] = param;
		Iterator<? extends IAxisMember> matchingMembers = ((IAxisHierarchy) this.hierarchies.get(hierOrdinal)).membersIterator(path);
		if(!matchingMembers.hasNext()) {
			// 3. We were unable to find a discriminator thanks to hierarchy members, return the name
			return param;
		}
		// Only the first matching member is used.
		return matchingMembers.next().getDiscriminator();
	}
	
	/**
	 * 
	 * @param mappingCoord the coordinate of a level in the {@link #mapping}
	 * 
	 * @return {@code true} if the visitor ignores analysis levels and the level
	 * {@linkplain #isAnalysisLevel(int) is an analysis level},
	 * {@code false} otherwise
	 */
	protected boolean shouldNotVisitLevel(int mappingCoord){
		return visitor.shouldIgnoreAnalysisLevels() && isAnalysisLevel(mappingCoord);
	}
	
	/**
	 * @param mappingCoord the coordinate of a level in the {@link #mapping}
	 *  
	 * @return {@code true} if the level is an analysis level,
	 * {@code false} otherwise.
	 */
	protected boolean isAnalysisLevel(int mappingCoord) {
		return mapping.isAnalysisLevel(mappingCoord);
	}

	/**
	 * Return the mapping coordinate of the current hierarchy/level pair.
	 *
	 * @param hierOrdinal ordinal of the hierarchy
	 * @param levelOrdinal ordinal of the level
	 *
	 * @return the coordinate of the level/hierarchy pair inside the mapping, or {@link #ALL_LEVEL} for the ALL level
	 *
	 * @see IHierarchicalMapping
	 */
	protected int getMappingCoordinate(final int hierOrdinal, final int levelOrdinal) {
		// With an ALL member, ordinal 1 is the ALL level and gets no mapping coordinate. Otherwise
		// ordinal n maps to level index n - 1, so levelOrdinal 1 without ALL is index 0.
		if (mapping.hierarchyHasAll(hierOrdinal) && levelOrdinal == 1) {
			return ALL_LEVEL;
		}
		return this.mapping.getCoordinate(hierOrdinal, levelOrdinal - 1);
	}
}
