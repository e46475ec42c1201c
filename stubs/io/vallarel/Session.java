/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel;

import com.ixdaro.lic.impl.IxdaRoLicense;
import com.ixdaro.lic.impl.Licensing;

/**
 * A session of the host program.
 */
public class Session {

  /**
   * Tells whether the session runs under the community licence, which does not enable the
   * DirectQuery plug-ins. It does unless the installed licence is valid and enables DirectQuery.
   *
   * @return true under the community licence
   */
  public boolean isCommunityLicense() {
    if (!Licensing.checkLicense()) {
      return true;
    }
    final IxdaRoLicense license = Licensing.getLicense();
    return license == null || !license.getDirectQueryEnabled();
  }
}
