/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.pivot.impl;

/**
 * A cube of the host program.
 */
public class CubeImpl {

  private final String name;

  /**
   * @param name the name of the cube
   */
  public CubeImpl(final String name) {
    this.name = name;
  }

  /**
   * @return the name of the cube
   */
  public String getName() {
    return this.name;
  }
}
