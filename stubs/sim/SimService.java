// Stand-in: takes the place of a device and its vendor's device service, neither of which can be had
// here. It keeps the device's state and works out its CheckHealthText from it.
package sim;

import jpos.JposConst;
import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 *
 * A simulated device service: opened, claimed and enabled are plain state.<p>
 */
public class SimService implements BaseService, JposServiceInstance {
  String logicalName;
  boolean opened;
  boolean claimed;
  boolean enabled;
  boolean freezeEvents;
  String checkHealthText = "";

  public void open(String logicalName, EventCallbacks callbacks) throws JposException{
    this.logicalName = logicalName;
    opened = true;
  }

 /**
  * Works out the text from the level asked for, the device and whether it is claimed.
  */
  public void checkHealth(int level) throws JposException{
    if(!enabled){
      throw new JposException(JposConst.JPOS_E_DISABLED, logicalName + " is not enabled");
    }
    String levelName = level == JposConst.JPOS_CH_INTERACTIVE ? "Interactive"
                     : level == JposConst.JPOS_CH_EXTERNAL ? "External" : "Internal";
    checkHealthText = levelName + " CheckHealth of " + logicalName + ": OK, "
                    + (claimed ? "claimed" : "not claimed");
  }

  public String getCheckHealthText() throws JposException{ return checkHealthText; }
  /**
   * The timeout is ignored and the claim always succeeds, while a JavaPOS service that cannot
   * claim the device within the timeout throws JPOS_E_TIMEOUT.
   */
  public void claim(int timeout) throws JposException{ claimed = true; }
  public void release() throws JposException{ claimed = false; }
  public boolean getClaimed() throws JposException{ return claimed; }
  public boolean getDeviceEnabled() throws JposException{ return enabled; }
  public void setDeviceEnabled(boolean enabled) throws JposException{ this.enabled = enabled; }
  public boolean getFreezeEvents() throws JposException{ return freezeEvents; }
  public void setFreezeEvents(boolean freezeEvents) throws JposException{ this.freezeEvents = freezeEvents; }
  public String getDeviceServiceDescription() throws JposException{ return "Simulated device service"; }
  public int getDeviceServiceVersion() throws JposException{ return 1014000; }
  public String getPhysicalDeviceDescription() throws JposException{ return "Simulated " + logicalName; }
  public String getPhysicalDeviceName() throws JposException{ return logicalName; }
  public int getState() throws JposException{ return opened ? JposConst.JPOS_S_IDLE : JposConst.JPOS_S_CLOSED; }
  public void directIO(int command, int[] data, Object object) throws JposException{}
  public void deleteInstance() throws JposException{}

  public void close() throws JposException{
    opened = claimed = enabled = false;
  }
}
