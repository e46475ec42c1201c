package com.selsaren.store.part.impl;

import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioningDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Parses the text form of a partitioning, the one given by {@link IPartitioningDescription#toHumanString()}:
 * sub-partitionings separated by <code>|</code>, each being
 * <ul>
 * <li><code>field</code> or <code>value(field)</code>: one partition per value of the field,</li>
 * <li><code>hashN(field)</code>: the values of the field modulo N,</li>
 * <li><code>hashN(field1, field2, ...)</code>: the combined values of several fields modulo N, at most once,</li>
 * </ul>
 * or only <code>Adaptive(field1, ...)</code> parts, or <code>Constant</code> (or nothing) for a single partition.
 */
public class PartitioningParser {

	/** A function applied to fields: its name, an optional number, and its fields */
	private static final Pattern FUNCTION = Pattern.compile("^([A-Za-z]+?)(\\d*)\\s*\\((.*)\\)$");

	/** A plain field name */
	private static final Pattern FIELD = Pattern.compile("^[^()|,\\s]+$");

	private PartitioningParser() {
		// static methods only
	}

	/**
	 * @param description the text form of a partitioning
	 * @return the description of the partitioning
	 * @throws ConfigurationException if the text is not a valid partitioning
	 */
	public static IPartitioningDescription parsePartitioning(final String description) {
		final String text = description == null ? "" : description.trim();
		if (text.isEmpty() || text.equalsIgnoreCase(ConstantPartitioningDescription.HUMAN_STRING)) {
			return ConstantPartitioningDescription.INSTANCE;
		}
		final PartitioningDescriptionBuilder builder = new PartitioningDescriptionBuilder();
		final List<String> adaptiveFields = new ArrayList<>();
		List<String> moduloFields = null;
		int modulo = -1;
		int parts = 0;
		for (final String part : text.split("\\|")) {
			final String subPartitioning = part.trim();
			parts++;
			if (FIELD.matcher(subPartitioning).matches()) {
				builder.addSubPartitioning(subPartitioning, IdentityFunctionDescription.INSTANCE);
				continue;
			}
			final Matcher function = FUNCTION.matcher(subPartitioning);
			if (!function.matches()) {
				throw invalid(text, "'" + subPartitioning + "' is neither a field nor a function of fields.");
			}
			final String name = function.group(1);
			final List<String> fields = parseFields(function.group(3), text);
			if (name.equals(AdaptivePartitioningDescription.ADAPTIVE_HUMAN_STRING) && function.group(2).isEmpty()) {
				adaptiveFields.addAll(fields);
				parts--;
			} else if (name.equals(IdentityFunctionDescription.FUNCTION_NAME) && function.group(2).isEmpty() && fields.size() == 1) {
				builder.addSubPartitioning(fields.get(0), IdentityFunctionDescription.INSTANCE);
			} else if (name.equals(ModuloFunctionDescription.FUNCTION_NAME) && !function.group(2).isEmpty()) {
				final int n = parseModulo(function.group(2), text);
				if (fields.size() == 1) {
					builder.addSubPartitioning(fields.get(0), new ModuloFunctionDescription(n));
				} else if (moduloFields == null) {
					moduloFields = fields;
					modulo = n;
				} else {
					throw invalid(text, "Only one modulo on several fields is allowed.");
				}
			} else {
				throw invalid(text, "Unknown function '" + name + function.group(2) + "'.");
			}
		}
		if (!adaptiveFields.isEmpty()) {
			if (parts > 0) {
				throw invalid(text, "An adaptive partitioning cannot be combined with other partitionings.");
			}
			return new AdaptivePartitioningDescription(adaptiveFields);
		}
		if (moduloFields == null) {
			return builder.build();
		}
		return new MultipleFieldsModuloPartitioningDescriptionBuilder(builder, moduloFields.toArray(new String[0]), modulo).build();
	}

	private static List<String> parseFields(final String fields, final String text) {
		final List<String> result = Arrays.stream(fields.split(","))
				.map(String::trim)
				.collect(Collectors.toCollection(ArrayList::new));
		for (final String field : result) {
			if (!FIELD.matcher(field).matches()) {
				throw invalid(text, "'" + field + "' is not a field name.");
			}
		}
		return result;
	}

	private static int parseModulo(final String modulo, final String text) {
		try {
			return Integer.parseInt(modulo);
		} catch (NumberFormatException e) {
			throw invalid(text, "'" + modulo + "' is not a valid modulo.");
		}
	}

	private static ConfigurationException invalid(final String text, final String reason) {
		return new ConfigurationException("Invalid partitioning '" + text + "': " + reason,
				"Write the partitioning as sub-partitionings separated by '|', such as 'field1 | hash4(field2)'.");
	}

}
