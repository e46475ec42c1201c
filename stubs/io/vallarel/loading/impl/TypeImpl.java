/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.loading.impl;

import com.ixdaro.type.IFieldType;
import io.vallarel.loading.Type;

import lombok.Value;

/**
 * Default {@link Type}.
 */
@Value
public class TypeImpl implements Type {

  /** The type of the field holding the column. */
  IFieldType fieldType;
}
