// Stand-in: takes the place of a device vendor's service factory; no device or vendor service can be
// had here.
package sim;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 *
 * Creates a SimService for each registry entry that names this class as its factoryClass.<p>
 */
public class SimServiceFactory implements JposServiceInstanceFactory {
  /**
   * Both arguments are ignored and every call returns a new SimService, so each open gets its own
   * state whatever the entry says.
   */
  public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException{
    return new SimService();
  }
}
