// Stand-in: replaces the JavaPOS device controls library (jpos.CashDrawer, jpos.Keylock, ...), which
// is not served here. Only the members that LanreVia calls do work; the rest forward to the service.
package jpos;

import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.BaseService;

/**
 *
 * The shared base of the replacement device controls.<br><p>
 *
 * open finds the device service through the JavaPOS Config Loader; every other call forwards to
 * that service. A JposException from the loader or the service passes on unchanged.<p>
 */
public class BaseJposControl implements BaseControl {
  JposServiceConnection connection;
  BaseService service;

 /**
  * Connects to the service registered under the logical name and opens it.
  */
  public void open(String logicalName) throws JposException{
    // The service is opened with null callbacks here, where the library's controls pass their own
    // EventCallbacks to the service.
    JposServiceConnection found = JposServiceLoader.findService(logicalName);
    found.connect();
    connection = found;
    service = (BaseService)found.getService();
    service.open(logicalName, null);
  }

 /**
  * Closes the service, then disconnects from it.
  */
  public void close() throws JposException{
    try{
      service.close();
    }
    finally{
      connection.disconnect();
      connection = null;
      service = null;
    }
  }

  /**
   * Before open, service is null here, so these calls fail with a NullPointerException; the
   * library's controls throw a JposException with JPOS_E_CLOSED.
   */
  public void claim(int timeout) throws JposException{ service.claim(timeout); }
  public void setDeviceEnabled(boolean enabled) throws JposException{ service.setDeviceEnabled(enabled); }
  public void checkHealth(int level) throws JposException{ service.checkHealth(level); }
  public String getCheckHealthText() throws JposException{ return service.getCheckHealthText(); }

  public boolean getClaimed() throws JposException{ return service.getClaimed(); }
  public String getDeviceControlDescription(){ return getClass().getName(); }
  public int getDeviceControlVersion(){ return 1014000; }
  public boolean getDeviceEnabled() throws JposException{ return service.getDeviceEnabled(); }
  public String getDeviceServiceDescription() throws JposException{ return service.getDeviceServiceDescription(); }
  public int getDeviceServiceVersion() throws JposException{ return service.getDeviceServiceVersion(); }
  public boolean getFreezeEvents() throws JposException{ return service.getFreezeEvents(); }
  public void setFreezeEvents(boolean freezeEvents) throws JposException{ service.setFreezeEvents(freezeEvents); }
  public String getPhysicalDeviceDescription() throws JposException{ return service.getPhysicalDeviceDescription(); }
  public String getPhysicalDeviceName() throws JposException{ return service.getPhysicalDeviceName(); }
  public int getState(){
    try{ return service.getState(); }
    catch(Exception e){ return JposConst.JPOS_S_CLOSED; }
  }
  public void directIO(int command, int[] data, Object object) throws JposException{ service.directIO(command, data, object); }
  public void release() throws JposException{ service.release(); }
}
