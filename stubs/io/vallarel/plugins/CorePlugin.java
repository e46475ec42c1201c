/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.plugins;

import io.vallarel.Session;

/**
 * A plug-in of the host program.
 */
public interface CorePlugin {

  /**
   * @return the name of the plug-in
   */
  String getName();

  /**
   * Sets the plug-in up for a session.
   *
   * @param session the session
   */
  void setup(Session session);
}
