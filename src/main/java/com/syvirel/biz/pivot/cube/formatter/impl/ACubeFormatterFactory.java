package com.syvirel.biz.pivot.cube.formatter.impl;

import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatterFactory;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.impl.AliasFormatter;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 *
 * An abstract implementation of {@link ICubeFormatterFactory}.
 *
 *
 * @see ICubeFormatter
 *
 */
public abstract class ACubeFormatterFactory extends PluginValue
		implements ICubeFormatterFactory {

	/** The key holding the factory */
	protected final String pluginKey;

	/** Default Locale for this factory */
	protected final Locale locale;

	/**
	 * Constructor.
	 * @param pluginKey factory's plugin key
	 */
	protected ACubeFormatterFactory(final String pluginKey) {
		// The locale is parsed from the plugin key itself.
		this(pluginKey, MdxContextUtil.parseLocale(pluginKey));
	}

	protected ACubeFormatterFactory(final String pluginKey, final Locale locale) {
		super();
		this.pluginKey = pluginKey;
		this.locale = locale;
	}

	@Override
	public ICubeFormatter create(final String cubeName, final IMdxContext mdxContext) {
		// This is the shared map from getDictionaries(). It is only read unless aliases are
		// present, and then a copy is made before any change.
		Map<String, Map<String, String>> cache = getDictionaries();
		// Inject measures aliases into the cache if any is provided
		if (!mdxContext.getMeasureAliases().isEmpty()) {
			// Existing measure captions fall back to the GENERAL dictionary, then to an empty map.
			// Aliases are thus merged with whatever captions would otherwise apply.
			final Map<String, String> captionInContentService = get(cache,
					ACubeFormatter.Type.MEASURES.getType(),
					get(cache, ACubeFormatter.Type.GENERAL.getType(), Collections.emptyMap()));

			final Map<String, String> captions = mergeCaptionsMap(captionInContentService,
					mdxContext.getMeasureAliases());

			// Copy the dictionaries before replacing the measure captions.
			cache = new HashMap<>(cache);
			// The put goes into the copy made just above, so the map returned by getDictionaries()
			// stays unchanged for later create calls.
			cache.put(ACubeFormatter.Type.MEASURES.getType(), captions);
		}

		// Create formatters
		final Map<String, IFormatter> formatters = new HashMap<>(
				createFormatters(
						getDictionary(ACubeFormatter.Type.FORMATTERS.getType()),
						mdxContext.getFormatters(),
						cache,
						locale));
		// Create and return new cube formatter
		return new CubeFormatter(locale,
				cubeName,
				cache,
				formatters);
	}

	/**
	 * Get the given key value out of a map and return the given default value if an entry with the given key could not be found.
	 *
	 * @param <K> The type of keys maintained by this map.
	 * @param <V> The type of mapped values.
	 * @param map Map to work on
	 * @param key Key to fetch
	 * @param defaultValue Default value, returned if no value is mapped with the given key
	 * @return The object mapped to the given key or {@code defaultValue} if no value is bind to {@code key}.
	 */
	public static <K, V> V get(final Map<K, ? extends V> map, final K key, final V defaultValue) {
		// A key mapped to null is treated the same as a missing key.
		final V v = map.get(key);
		return null != v ? v : defaultValue;
	}

	/**
	 * Merge the captions from the {@link IMdxContext} with the ones from the Content Service. <br>
	 * The captions from the Content Service are used as a priority, and thus overwrite
	 * the measures aliases (==> measures captions) from the {@link MdxContext}.
	 *
	 * @param captionInContentService The measures aliases data from from the dictionary
	 * @param aliasInMdxContext The measures aliases from the {@link MdxContext} of the query
	 * @return The merged measures captions map
	 */
	protected Map<String, String> mergeCaptionsMap(final Map<String, String> captionInContentService,
			final Map<String, String> aliasInMdxContext) {
		// When one side is empty, the other input map is returned itself, not a copy.
		if (aliasInMdxContext.isEmpty()) {
			return captionInContentService;
		} else if (captionInContentService.isEmpty()) {
			return aliasInMdxContext;
		}

		// The capacity is the sum of both sizes, the most entries the merge can hold.
		final Map<String, String> merged = new HashMap<>(captionInContentService.size() + aliasInMdxContext.size());

		merged.putAll(aliasInMdxContext);

		// Captions from the Content Service are used as a priority, and thus overwrite the ones from the MDXContext.
		merged.putAll(captionInContentService);

		return merged;
	}

	/**
	 * Creates formatters from given parameters.
	 *
	 * @param csFormatters The formatters from the Cube's Content Service
	 * @param mdxCtxFormatters The formatters from the {@code IMdxContext}
	 * @param captions The connection dictionaries
	 * @param locale The locale of the cube
	 * @return The raw Cube formatters
	 */
	protected Map<String, IFormatter> createFormatters(
			final Map<String, String> csFormatters,
			final Map<String, String> mdxCtxFormatters,
			final Map<String, Map<String, String>> captions,
			final Locale locale) {
		final Map<String, IFormatter> formatters = new HashMap<>(csFormatters.size() + mdxCtxFormatters.size());

		// We need to check whether the String formatters desc are defined from the mdxContext service
		for (final Map.Entry<String, String> entry : mdxCtxFormatters.entrySet()) {
			String desc;
			final String key = entry.getKey();
			// For a key present in both maps, the Content Service description wins. The MDX
			// context only decides which keys this loop builds.
			if (csFormatters.containsKey(key)) {
				desc = csFormatters.get(key);
			} else {
				desc = entry.getValue();
			}
			final IFormatter formatter = createFormatter(captions,
					locale,
					desc);
			// A formatter that cannot be built aborts the whole creation; no partial map is
			// returned.
			if (formatter != null) {
				formatters.put(entry.getKey(), formatter);
			} else {
				throw new IllegalStateException(
						"The Cube formatter cannot be properly initialized : Could not instantiate the following formatter : " + entry.getValue());
			}
		}

		// The second pass adds Content Service formatters whose keys the MDX context did not
		// mention. Shared keys were already built in the first loop.
		for (final Map.Entry<String, String> entry : csFormatters.entrySet()) {
			if (!mdxCtxFormatters.containsKey(entry.getKey())) {
				final IFormatter formatter = createFormatter(captions,
						locale,
						entry.getValue());

				if (formatter != null) {
					formatters.put(entry.getKey(), formatter);
				} else {
					throw new IllegalStateException(
							"The Cube formatter cannot be properly initialized : Could not instantiate the following formatter : "
									+ entry.getValue());
				}
			}
		}
		return formatters;
	}

	/**
	 * Instantiate a new {@link IFormatter} from its String description and a {@link Locale}.
	 *
	 * @param dictionaries
	 *            Connection dictionaries
	 * @param locale
	 *            The {@link Locale}
	 * @param desc
	 *            {@link IFormatter} String desc
	 * @return A new {@link IFormatter}
	 */
	protected IFormatter createFormatter(final Map<String, Map<String, String>> dictionaries,
			final Locale locale,
			final String desc) {
		// If dictionary desc ==> AliasFormatter
		if (dictionaries.containsKey(desc)) {
			// A description that names a dictionary key, such as "_MEASURES_", gives an
			// AliasFormatter over that dictionary. This check comes before any attempt to parse
			// the text as a formatter.
			return new AliasFormatter(dictionaries.get(desc));
		}
		// Else recreate formatter from given String
		else {
			return MdxContextUtil.createFormatter(desc, locale);
		}
	}

	/**
	 * Get the captions for a given formatter type.
	 * Return empty map if nothing is returned from the dictionaries.
	 */
	protected Map<String, String> getDictionary(final String type) {
		// Reads getDictionaries() directly, so the measure aliases merged in create are not seen
		// here.
		final Map<String, String> m = getDictionaries().get(type);
		return null == m ? Collections.emptyMap() : m;
	}

	@Override
	public String description() {
		return pluginKey;
	}

	@Override
	public Object key() {
		return pluginKey;
	}

	/***
	 * Get the global captions dictionaries
	 *
	 * @return dictionaries
	 */
	protected abstract Map<String, Map<String, String>> getDictionaries();
}
