package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.ITagAcceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * {@link ITagAcceptor} made of rules, each one a tag pattern with the level it gives. The first rule
 * whose pattern matches one of the tags of an event gives its level.
 */
public class TagAcceptor implements ITagAcceptor {

	/** The tag pattern of each rule */
	protected final List<Pattern> patterns;

	/** The level of each rule */
	protected final List<Level> levels;

	/**
	 * @param patterns The tag pattern of each rule
	 * @param levels The level of each rule
	 */
	protected TagAcceptor(List<Pattern> patterns, List<Level> levels) {
		this.patterns = patterns;
		this.levels = levels;
	}

	/**
	 * Parses a specification of rules, such as <code>jdbc*=FINE,query=INFO</code>: rules separated by
	 * commas, each one a tag pattern, where <code>*</code> stands for any characters, an equal sign
	 * and the name or value of a {@link Level}.
	 *
	 * @param specification The specification
	 * @return The acceptor of these rules
	 * @throws IllegalArgumentException if a rule has no tag pattern, no level, or an unknown level
	 */
	public static TagAcceptor createFromStringSpecification(String specification) {
		final List<Pattern> patterns = new ArrayList<>();
		final List<Level> levels = new ArrayList<>();
		for (final String rule : specification.split(",")) {
			if (rule.trim().isEmpty()) {
				continue;
			}
			final int separator = rule.indexOf('=');
			final String tagPattern = separator < 0 ? "" : rule.substring(0, separator).trim();
			final String level = separator < 0 ? "" : rule.substring(separator + 1).trim();
			if (tagPattern.isEmpty() || level.isEmpty()) {
				throw new IllegalArgumentException("Invalid rule '" + rule.trim() + "' in the tag specification '"
						+ specification + "': expected tagPattern=LEVEL");
			}
			final String[] parts = tagPattern.split("\\*", -1);
			final StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
			for (int i = 1; i < parts.length; ++i) {
				regex.append(".*").append(Pattern.quote(parts[i]));
			}
			patterns.add(Pattern.compile(regex.toString()));
			levels.add(Level.parse(level.toUpperCase()));
		}
		return new TagAcceptor(Collections.unmodifiableList(patterns), Collections.unmodifiableList(levels));
	}

	@Override
	public Level getLevel(Set<String> tags) {
		for (int i = 0; i < this.patterns.size(); ++i) {
			for (final String tag : tags) {
				if (this.patterns.get(i).matcher(tag).matches()) {
					return this.levels.get(i);
				}
			}
		}
		return null;
	}

}
