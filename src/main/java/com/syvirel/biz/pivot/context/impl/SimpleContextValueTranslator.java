package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueTranslator;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.Map;

/**
 * Base class for atomic context value translator. <br/><br/>
 *
 * <b>All</b> methods declared by {@link IContextValueTranslator} are implemented.
 *
 * @param <T>   The type of the actual context value: {@link String} or {@link Integer} or ...
 * @param <C>   The type of the instance
 *
 */
public abstract class SimpleContextValueTranslator<T,C extends IContextValue> extends PluginValue implements IContextValueTranslator<C>{
	@Override
	public String description(){
		return getClass().getSimpleName();
	}

	@Override
	public void encode(C value, Map<String, String> repository) {
		final T content = getContent(value);
		if(content == null){
			repository.remove(key());
		}else{
			repository.put(key(), format(content));
		}
	}

	@Override
	public C decode(Map<String, String> repository) throws ContextValueTranslationException {
		final String code = repository.get(key());
		if(code == null){
			//No value, return null
			return null;
		}
		return createInstance(parse(code));
	}

	@Override
	public void clear(Map<String, String> repository) {
		repository.remove(key());
	}


	/**
	 * Format the content to a {@link String}
	 * @param content The content to format
	 * @return The formatted content
	 */
	protected abstract String format(T content);

	/**
	 * Parse a {@link String} into content
	 * @param content The str to parse
	 * @return the parsed content
	 * @throws ContextValueTranslationException if the translation fail
	 */
	protected abstract T parse(String content) throws ContextValueTranslationException;

	/**
	 * Create a new instance from the content
	 * @param content The content
	 * @return The created instance
	 */
	protected abstract C createInstance(T content);

	/**
	 * Get the content from the instance
	 * @param instance The instance to translate
	 * @return The instance content
	 */
	protected abstract T getContent(C instance);
}
