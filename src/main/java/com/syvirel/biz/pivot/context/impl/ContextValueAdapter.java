package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueAdapter;
import com.syvirel.biz.pivot.context.IContextValueTranslator;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * 
 * Overall Context values adapter between the repositories (where context values are stored as Strings) and the Context
 * Values (where context values are full-fledged objects).
 * 
 *
 */
public class ContextValueAdapter implements IContextValueAdapter {

	/** Class logger */
	private static final Logger LOGGER = Logger.getLogger(ContextValueAdapter.class.getName());

	/**
	 * Translators
	 */
	protected final Map<Class<? extends IContextValue>, IContextValueTranslator<IContextValue>> translatorsMap;

	/** Collection of contained keys. It caches the keys of every translator.{@link IContextValueTranslator#key()} */
	protected final Set<String> keys;

	/**
	 * Rejects two translators for the same context interface, and any key containing '.'. The dot
	 * separates a translator key from its property names (e.g. drillthrough.maxrows), so a key
	 * must not contain one.
	 */
	public ContextValueAdapter(Collection<? extends IContextValueTranslator<IContextValue>> translators) {
		// Insertion order is kept, so decode runs the translators and returns their values in the
		// order they were supplied.
		translatorsMap = new LinkedHashMap<Class<? extends IContextValue>, IContextValueTranslator<IContextValue>>();
		keys = new HashSet<String>();

		for (IContextValueTranslator<IContextValue> translator : translators) {
			// The duplicate is found from put's return value. The map is already overwritten by
			// then, but the exception aborts construction, so no instance is left in that state.
			IContextValueTranslator<?> existing = translatorsMap.put(translator.getContextInterface(), translator);

			if (existing != null) {
				throw new IllegalArgumentException("Providing multiple translators"
						+ " for the same context value interface is not allowed."
						+ " Please ensure that only one translator is defined"
						+ " for the following interface : " + translator.getContextInterface().getSimpleName());
			}

			final String translatorKey = translator.key();
			if (translatorKey.contains(".")) {
				throw new IllegalArgumentException(String.format(
						"Context value translator must not contain '.'. Invalid key `%s` for translator %s for type %s",
						translatorKey, translator.getClass().getName(), translator.getContextInterface()));
			}
			keys.add(translatorKey);
		}
	}

	public static ContextValueAdapter createFromRegistry() {
		return new ContextValueAdapter(getRegistryTranslators());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static Collection<IContextValueTranslator<IContextValue>> getRegistryTranslators() {
		return (Collection) Registry.getPlugin(IContextValueTranslator.class).values();
	}

	@Override
	public List<IContextValue> decode(Map<String, String> repository) throws ContextValueTranslationException {
		// Validation runs first, so an unknown root fails the whole decode before any translator
		// runs.
		testAllRepositoryIsTranslatable(repository);

		final List<IContextValue> values = new ArrayList<IContextValue>(repository.size());

		IContextValue cv = null;
		for (IContextValueTranslator<? extends IContextValue> translator : translatorsMap.values()) {
			cv = translator.decode(repository);
			// A translator returns null when the repository holds nothing for it. Those are
			// skipped, so an empty repository gives an empty list.
			if (cv != null) {
				values.add(cv);
			}
		}

		return values;
	}

	/**
	 * A Repository may contains only FlatProperties. They may either be :
	 * <ul>
	 * <li>directly in the repository and accessible with a key (for example
	 * <code>authentication.schemes</code>)</li>
	 * <li>in one of the subElements of the repository (for example <code>drillthrough.calculatedColumnRefs</code>)</li>
	 * </ul>
	 * This method will check that all keys provided are inside one of these translator (accessible via
	 * {@link IContextValueTranslator#key()}.
	 */
	protected void testAllRepositoryIsTranslatable(Map<String, String> repository) throws ContextValueTranslationException {
		final Set<String> roots = StringMapRepositoryAdapter.getRoots(repository);
		for (String root : roots) {
			if (!keys.contains(root)) {
				// TODO Refine exception to contain more details.
				final StringBuilder message = new StringBuilder("No translator found for the given root: ");
				message.append(root);
				message.append(", available values are: ");
				boolean first = true;
				// HashSet order, so the listed keys can appear in any order.
				for (String key : keys) {
					if (!first) {
						message.append(", ");
					}
					first = false;
					message.append(key);
				}
				throw new ContextValueTranslationException(message.toString(), null, null, null);
			}
		}
	}

	@Override
	public void encode(List<? extends IContextValue> contextValues, Map<String, String> repository) {
		// A null list is a no-op, and the repository is left unchanged.
		if (contextValues != null) {
			for (IContextValue cv : contextValues) {
				if (cv instanceof FlatContextValuesHolder) {
					final Map<String, String> map = ((FlatContextValuesHolder) cv).getMapping();
					// Holder mappings are copied verbatim without any translator. A later value
					// overwrites an earlier one that uses the same repository key.
					repository.putAll(map);
				} else
				// or use a Translator
				{
					if (cv == null) {
						LOGGER.info("Null context value has been ignored while encoding.");
					} else {
						// The lookup is by exact context interface only; a value reporting a
						// sub-interface finds no translator and is dropped with a warning.
						IContextValueTranslator<IContextValue> translator = translatorsMap.get(cv.getContextInterface());
						if (translator != null) {
							translator.encode(cv, repository);
						} else {
							LOGGER.warning("No translator for Context value " + cv + ". Ignored...");
						}
					}
				}
			}
		}
	}

	@Override
	public Set<Class<? extends IContextValue>> getSupportedInterfaces() {
		// Returns the adapter's own key set rather than a copy.
		return translatorsMap.keySet();
	}

	@Override
	public Set<String> getSupportedKeys() {
		// Returns the internal set, the same one that decode validates against.
		return keys;
	}
}
