/*
 * Supplies the long integer text conversion for a SimpleContextValueTranslator: format writes the
 * decimal string and parse reads it back.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValue;

import java.util.Collections;
import java.util.Map;

/**
 * Long matching translator.
 *
 * @param <C>
 *            Interface of an cube context value holder {@link IContextValue}.
 *
 */
public abstract class LongContextValueTranslator<C extends IContextValue> extends SimpleContextValueTranslator<Long, C> {

  @Override
  protected String format(Long content) {
    return Long.toString(content);
  }

  @Override
  protected Long parse(String value) throws ContextValueTranslationException {
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      // Non-numeric text, an empty string, null or a number beyond the long range arrives here and
      // is reported with key() and the raw value.
      throw new ContextValueTranslationException("value is not a long integer", key(), value, e);
    }
  }

  @Override
  public Map<String, String> getAvailableProperties() {
    return Collections.singletonMap(key(), "LONG");
  }
}
