package com.selsaren.store.query.plan.condition.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.IBaseCondition;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.condition.IDynamicCondition;
import com.ixdaro.database.commons.internal.condition.ImplementationCode;
import com.ixdaro.datastore.condition.ICustomCondition;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.condition.impl.ComparisonCompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.record.IRecordFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConditionCompiler {

	/**
	 * Compiles the given condition description into a compiled condition.<br>
	 * The given field indexes are used to associate each field into its index in the record format.
	 *
	 * @param desc
	 * @param fieldIndexes
	 * @param format
	 * @param dictionaries
	 * @return the compiled condition
	 */
	public static ICompiledCondition compile(
			ICondition desc,
			Map<FieldPath, Integer> fieldIndexes,
			IRecordFormat format,
			Map<FieldPath, IDictionary<Object>> dictionaries) {
		// Anything that is not a base condition is taken to be custom. The assert only checks this
		// when assertions are enabled, so otherwise a wrong type fails at the cast.
		if (desc instanceof IBaseCondition) {
			return compileBaseCondition((IBaseCondition)desc, fieldIndexes, format, dictionaries);
		} else {
			assert desc instanceof ICustomCondition;
			final ICustomCondition customCondition = (ICustomCondition)desc;
			// Dictionaries are handed over before wrapping, so the condition has them before any
			// compiled instance uses it.
			provideDictionariesToCondition(customCondition, dictionaries);
			return new CustomCompiledCondition(customCondition, createMapping(desc.getFieldPaths(), fieldIndexes));
		}
	}

	/**
	 * Create mapping from the position of each condition field into its index
	 *
	 * @param conditionFields
	 * @param fieldIndexes
	 * @return the mapping
	 */
	private static int[] createMapping(List<FieldPath> conditionFields, Map<FieldPath, Integer> fieldIndexes) {
		final int[] mapping = new int[conditionFields.size()];
		for (int i = 0; i < conditionFields.size(); i++) {
			// Unboxing throws NullPointerException if a condition field has no entry in
			// fieldIndexes. For example, fields [a, b] with indexes {a=3, b=0} give the mapping
			// [3, 0].
			final int index = fieldIndexes.get(conditionFields.get(i));
			mapping[i] = index;
		}
		return mapping;
	}

	/**
	 * Provides to the {@link ICustomCondition} the {@link IDictionary} it requires if it has any.
	 *
	 * @param customCondition
	 * @param dictionariesByField
	 */
	private static void provideDictionariesToCondition(ICustomCondition customCondition, Map<FieldPath, IDictionary<Object>> dictionariesByField) {
		// The id is the field's position in getFieldPaths(), which is the same ordering that
		// createMapping uses.
		for (int requiredInformationId = 0; requiredInformationId < customCondition.getFieldPaths().size(); requiredInformationId++) {
			final FieldPath field = customCondition.getFieldPaths().get(requiredInformationId);
			final IDictionary<Object> dictionary = dictionariesByField.get(field);
			if (dictionary != null) {
				// it will be null if not needed
				customCondition.onDictionary(requiredInformationId, dictionary);
			}
		}
	}

	protected static ICompiledCondition compileBaseCondition(IBaseCondition ecd, Map<FieldPath, Integer> fieldIndexes, IRecordFormat format, Map<FieldPath, IDictionary<Object>> dictionaries) {
		// Simplification may return TRUE or FALSE, a single sub condition, or a custom condition.
		// Results that are not base conditions go back through compile.
		ICondition transformed = transform(ecd);
		if (!(transformed instanceof IBaseCondition)) {
			return compile(transformed, fieldIndexes, format, dictionaries);
		}
		ecd = (IBaseCondition) transformed;

		// Built for every condition, including codes such as AND or TRUE whose branch never uses
		// it.
		final IOperand valueExtractor;
		if (ecd.hasConstantOperand()) {
			valueExtractor = new ObjectConstantOperand((IConstantCondition)ecd);
		} else {
			valueExtractor = new ObjectDynamicOperand((IDynamicCondition)ecd);
		}

		final IDictionary<Object> dictionary;
		final int fieldIndex;
		final int fieldType;
		// Only single-field conditions resolve a dictionary, index and type. Multi-field ones get
		// null and -1.
		if (ecd.getFieldPaths().size() == 1) {
			final FieldPath field = ecd.getFieldPaths().get(0);
			dictionary = dictionaries.get(field);
			// Throws NullPointerException if the field is missing from fieldIndexes.
			fieldIndex = fieldIndexes.get(field);
			fieldType = format.getType(fieldIndex);
		} else {
			dictionary = null;
			fieldIndex = -1;
			fieldType = -1;
		}

		switch (ecd.getImplementationCode()) {
		case EQ:
		case L:
		case LE:
		case G:
		case GE:
			return new ComparisonCompiledCondition(fieldIndex, fieldType, ecd.getImplementationCode(), valueExtractor, dictionary);
		case LIKE:
			return new LikeCompiledCondition(fieldIndex, dictionary, valueExtractor);
		case CONTAINS_IGNORE_CASE:
			return new ContainsIgnoreCaseCompiledCondition(fieldIndex, dictionary, valueExtractor);
		case IN:
			// A dictionarized field gets set operands that work on dictionary positions instead of
			// raw objects.
			if (dictionary == null) {
				final IOperand valueSetOperand = ecd.hasConstantOperand()
						? new ObjectConstantSetOperand((IConstantCondition) ecd)
						: new ObjectDynamicSetOperand((IDynamicCondition) ecd);
				return new InCompiledCondition(fieldIndex, valueSetOperand);
			} else {
				final IDictionaryOperand dictionaryValueSetOperand = ecd.hasConstantOperand()
						? new DictionaryConstantSetOperand((IConstantCondition) ecd, dictionary)
						: new DictionaryDynamicSetOperand((IDynamicCondition) ecd, dictionary);
				return new InDictionaryCompiledCondition(fieldIndex, dictionaryValueSetOperand);
			}
		case FALSE:
			return new FalseCompiledCondition();
		case TRUE:
			return new TrueCompiledCondition();
		case AND:
			// Children go through compile, so custom children are handled and nested AND/OR are
			// simplified again.
			return new AndCompiledCondition(compileChildren(ecd, fieldIndexes, format, dictionaries));
		case OR:
			return new OrCompiledCondition(compileChildren(ecd, fieldIndexes, format, dictionaries));
		case NOT:
			// Only the first sub condition is compiled.
			return new NotCompiledCondition(compile(ecd.getSubConditions()[0], fieldIndexes, format, dictionaries));
		default:
			throw new UnsupportedOperationException("Unknonw implementation code: " + ecd.getImplementationCode());
		}
	}

	/**
	 * Only AND and OR are rewritten. Every other code is returned unchanged.
	 */
	protected static ICondition transform(IBaseCondition ecd) {
		switch (ecd.getImplementationCode()) {
			case AND:
				return simplifyAndCondition(ecd);
			case OR:
				return simplifyOrCondition(ecd);
			default:
				return ecd;
		}
	}

	/**
	 * Simplifies the provided {@code Or} condition and returns an equivalent condition.
	 * <p>
	 * Sub conditions that evaluate at the same result within the context of the condition are removed.
	 * <p>
	 * The following simplifications are done:
	 * <ul>
	 * <li>Remove {@code false} sub conditions</li>
	 * <li>The condition evaluates to {@code true} if any sub condition evaluates to {@code true}</li>
	 * <li>If only one sub condition remains, this sub condition is returned</li>
	 * <li>If no sub condition remains, the returned condition always evaluates to {@code false}</li>
	 * </ul>
	 *
	 * @param orCond
	 * 				the "or" condition to simplify.
	 *
	 * @return an equivalent condition to {@code orCond}.
	 */
	protected static ICondition simplifyOrCondition(IBaseCondition orCond) {
		assert orCond.getImplementationCode().equals(ImplementationCode.OR);
		ICondition[] subConditions = orCond.getSubConditions();
		if (subConditions.length == 0) {
			return BaseConditions.FALSE;
		}

		final List<ICondition> filteredConditions = new ArrayList<>();
		for (final ICondition cond : subConditions) {
			if (cond instanceof IBaseCondition
					&& ((IBaseCondition) cond).getImplementationCode() == ImplementationCode.FALSE) {
				continue;
			} else if (cond instanceof IBaseCondition
					&& ((IBaseCondition) cond).getImplementationCode() == ImplementationCode.TRUE) {
				// One TRUE decides the whole OR, so later sub conditions are not even transformed.
				return BaseConditions.TRUE;
			} else {
				if (cond instanceof IBaseCondition) {
					// Nested base children are simplified recursively, while custom children are
					// kept as they are.
					filteredConditions.add(transform((IBaseCondition) cond));
				} else {
					filteredConditions.add(cond);
				}
			}

		}
		if (filteredConditions.isEmpty()) {
			// All conditions are "false"
			return BaseConditions.FALSE;
		} else if (filteredConditions.size() == 1) {
			// The single survivor is returned unwrapped and may not be a base condition, which
			// compileBaseCondition handles by calling compile.
			return filteredConditions.get(0);
		}
		// Else
		return BaseConditions.or(filteredConditions);
	}

	/**
	 * Simplifies the provided {@code And} condition and returns an equivalent condition.
	 * <p>
	 * Sub conditions that evaluate at the same result within the context of the condition are removed.
	 * <p>
	 * The following simplifications are done:
	 * <ul>
	 * <li>Remove {@code true} sub conditions</li>
	 * <li>The condition evaluates to {@code false} if any sub condition evaluates to {@code false}</li>
	 * <li>If only one sub condition remains, this sub condition is returned</li>
	 * <li>If no sub condition remains, the returned condition always evaluates to {@code true}</li>
	 * </ul>
	 *
	 * @param andCond
	 *            the "and" condition to simplify.
	 *
	 * @return an equivalent condition to {@code andCond}.
	 */
	protected static ICondition simplifyAndCondition(IBaseCondition andCond) {
		assert andCond.getImplementationCode().equals(ImplementationCode.AND);
		final var subConditions = andCond.getSubConditions();
		if(subConditions.length == 0) {
			return BaseConditions.TRUE;
		}

		final List<ICondition> filteredConditions = new ArrayList<>();
		for (final ICondition cond : andCond.getSubConditions()) {
			if (cond instanceof IBaseCondition
					&& ((IBaseCondition) cond).getImplementationCode() == ImplementationCode.TRUE) {
				continue;
			} else if (cond instanceof IBaseCondition
					&& ((IBaseCondition) cond).getImplementationCode() == ImplementationCode.FALSE) {
				// One FALSE decides the whole AND, so later sub conditions are left unprocessed.
				return BaseConditions.FALSE;
			} else {
				if (cond instanceof IBaseCondition) {
					// Nested base children are simplified recursively, while custom children are
					// kept as they are.
					filteredConditions.add(transform((IBaseCondition) cond));
				} else {
					filteredConditions.add(cond);
				}
			}

		}
		if (filteredConditions.isEmpty()) {
			// All conditions are "true"
			return BaseConditions.TRUE;
		} else if (filteredConditions.size() == 1) {
			// The single survivor is returned without an AND wrapper.
			return filteredConditions.get(0);
		}
		// Else
		return BaseConditions.and(filteredConditions);
	}

	/**
	 * Children keep their original order in the result array.
	 */
	protected static ICompiledCondition[] compileChildren(IBaseCondition ecd, Map<FieldPath, Integer> fieldIndexes, IRecordFormat format, Map<FieldPath, IDictionary<Object>> dictionaries) {
		final ICompiledCondition[] compiled = new ICompiledCondition[ecd.getSubConditions().length];
		for (int i = 0; i < ecd.getSubConditions().length; i++) {
			compiled[i] = compile(ecd.getSubConditions()[i], fieldIndexes, format, dictionaries);
		}
		return compiled;
	}
}
