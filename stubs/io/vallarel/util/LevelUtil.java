/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.util;

import com.ixdaro.type.IFieldType;
import com.selsaren.store.ExtendedContentType;

/**
 * Utilities about the levels of the cubes of the host program.
 */
public final class LevelUtil {

  private LevelUtil() {}

  /**
   * @param type the type of a field
   * @return whether its values are numbers
   */
  public static boolean isNumericType(final IFieldType type) {
    final ExtendedContentType content = type.getContentType();
    return content == ExtendedContentType.INTEGER
        || content == ExtendedContentType.LONG
        || content == ExtendedContentType.FLOAT
        || content == ExtendedContentType.DOUBLE;
  }
}
