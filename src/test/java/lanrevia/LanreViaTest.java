/*
 * Drives the LanreVia window on the Swing event thread with synthetic mouse events and button
 * clicks, then checks the device tree, the tooltips, whether the CheckHealth button is enabled and
 * the text shown afterwards. start builds a fresh LanreVia and expands every row, so mouse can
 * find bounds for device rows; mouse and click then aim at the centre of the row with a given
 * label. mouse and click must run after start and inside onEdt, while checkHealth wraps itself in
 * onEdt. The tests expect the JavaPOS registry to hold CashDrawer1, CashDrawer2 and Keylock1; the
 * failure test adds two entries and removes them in finally. The window-closing test runs main in
 * a child JVM because closing is expected to end the whole process.
 */
package lanrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

import org.junit.Test;

/**
 *
 * What LanreVia does, driven through its listeners with the registry and stand-ins of stubs/.<p>
 */
public class LanreViaTest {
  LanreVia tool;

  /**
   * invokeAndWait blocks until the job has run on the event thread and rethrows its failure
   * wrapped in an InvocationTargetException, so reads after onEdt see the finished state and
   * failed assertions inside the job still fail the test.
   */
  private void onEdt(Runnable job) throws Exception{
    SwingUtilities.invokeAndWait(job);
  }

  // Builds the window and expands every category, so device rows have bounds.
  private void start() throws Exception{
    onEdt(() -> {
      tool = new LanreVia();
      for(int i = 0 ; i < tool.jTree1.getRowCount() ; i++){
        tool.jTree1.expandRow(i);
      }
    });
  }

  // A null rowName points below the last row.
  private MouseEvent mouse(int id, String rowName){
    int last = tool.jTree1.getRowCount() - 1;
    Rectangle r = tool.jTree1.getRowBounds(last);
    // Two row heights down clears the last row: a last row at y=36 with height 18 moves to y=72,
    // so the event lands at y=81, on no row. A name that matches no row keeps this point, and if
    // labels repeat, the last match wins.
    r.translate(0, 2 * r.height);
    for(int i = 0 ; i <= last ; i++){
      if(tool.jTree1.getPathForRow(i).getLastPathComponent().toString().equals(rowName)){
        r = tool.jTree1.getRowBounds(i);
      }
    }
    // dispatchEvent hands the event to the tree's mouse listeners at once on this thread, so its
    // effects are visible as soon as mouse returns.
    MouseEvent e = new MouseEvent(tool.jTree1, id, 0, InputEvent.BUTTON1_DOWN_MASK, r.x + r.width / 2,
                                  r.y + r.height / 2, 1, false, MouseEvent.BUTTON1);
    tool.jTree1.dispatchEvent(e);
    return e;
  }

  // A press (the tree selects the row) and a release (LanreVia enables the button or not).
  private void click(String rowName){
    mouse(MouseEvent.MOUSE_PRESSED, rowName);
    mouse(MouseEvent.MOUSE_RELEASED, rowName);
  }

  /**
   * The text field is read after invokeAndWait returns, when the click and the synchronous doClick
   * have both finished.
   */
  private String checkHealth(String rowName) throws Exception{
    onEdt(() -> {
      click(rowName);
      tool.jButton1.doClick();
    });
    return tool.jTextField1.getText();
  }

  @Test
  public void treeGroupsEveryDeviceUnderItsCategory() throws Exception{
    start();
    // TreeMap orders categories by name and each device list is sorted, so the expected string
    // does not depend on the order of the registry.
    Map<String, String> tree = new TreeMap<>();
    TreeNode root = (TreeNode)tool.jTree1.getModel().getRoot();
    for(int c = 0 ; c < root.getChildCount() ; c++){
      TreeNode category = root.getChildAt(c);
      List<String> devices = new ArrayList<>();
      for(int d = 0 ; d < category.getChildCount() ; d++){
        devices.add(category.getChildAt(d).toString());
      }
      Collections.sort(devices);
      tree.put(category.toString(), devices.toString());
    }
    assertFalse(tool.jTree1.isRootVisible());
    assertEquals("{CashDrawer=[CashDrawer1, CashDrawer2], Keylock=[Keylock1]}", tree.toString());
  }

  @Test
  public void mouseMoveShowsTheEntryAsTooltipOfDeviceRowsOnly() throws Exception{
    start();
    String[] tips = new String[2];
    onEdt(() -> {
      tips[0] = tool.jTree1.getToolTipText(mouse(MouseEvent.MOUSE_MOVED, "CashDrawer2"));
      // The row labelled Keylock is a category, so its tooltip is expected to be null, while a
      // device row gives the HTML list of its registry entry.
      tips[1] = tool.jTree1.getToolTipText(mouse(MouseEvent.MOUSE_MOVED, "Keylock"));
    });
    assertEquals("<html>LogicalName : CashDrawer2<br>ServiceClass : sim.SimService<br>"
                 + "DeviceCategory : CashDrawer<br>VendorName : Simulated Devices<br>"
                 + "VendorURL : http://localhost/sim<br>JposVersion : 1.14<br>"
                 + "ProductDescription : Simulated cash drawer, till 2<br>ProductName : Sim CashDrawer<br>"
                 + "ProductURL : http://localhost/sim/cashdrawer<br></html>", tips[0]);
    assertNull(tips[1]);
  }

  @Test
  public void releaseEnablesCheckHealthOnDeviceRowsOnly() throws Exception{
    start();
    boolean[] enabled = new boolean[4];
    // Traced: Keylock1 enables the button (true), and a release on empty space leaves it as it was
    // (true). The CashDrawer category row disables it (false), and empty space again leaves it as
    // it was (false).
    onEdt(() -> {
      click("Keylock1");
      enabled[0] = tool.jButton1.isEnabled();
      click(null);
      enabled[1] = tool.jButton1.isEnabled();
      click("CashDrawer");
      enabled[2] = tool.jButton1.isEnabled();
      click(null);
      enabled[3] = tool.jButton1.isEnabled();
    });
    assertEquals("[true, true, false, false]", Arrays.toString(enabled));
  }

  @Test
  public void checkHealthShowsTheDeviceText() throws Exception{
    start();
    // The claimed or not claimed ending is SimService's claim state when checkHealth ran, so
    // LanreVia is expected to hold a claim on CashDrawer1 but not on Keylock1.
    assertEquals("Interactive CheckHealth of CashDrawer1: OK, claimed", checkHealth("CashDrawer1"));
    assertEquals("Interactive CheckHealth of Keylock1: OK, not claimed", checkHealth("Keylock1"));
  }

  @Test
  public void checkHealthFailuresShowTheExceptionChain() throws Exception{
    // The entries are added before start, so the tree it builds contains them. NoFactory names a
    // factory class that cannot be loaded and must show error code 104 with an inner
    // ClassNotFoundException. NoControl is in the Scanner category, where jpos.Scanner cannot be
    // loaded and the text field must stay empty.
    JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
    SimpleEntry noFactory = new SimpleEntry(registry.getRegPopulator());
    noFactory.addProperty("logicalName", "NoFactory");
    noFactory.addProperty("deviceCategory", "CashDrawer");
    noFactory.addProperty("serviceInstanceFactoryClass", "sim.MissingFactory");
    SimpleEntry noControl = new SimpleEntry(registry.getRegPopulator());
    noControl.addProperty("logicalName", "NoControl");
    noControl.addProperty("deviceCategory", "Scanner");
    registry.addJposEntry(noFactory);
    registry.addJposEntry(noControl);
    try{
      start();
      checkHealth("NoFactory");
      String shown = ((JTextArea)tool.jScrollPane1.getViewport().getView()).getText();
      // Line endings are matched exactly, with \r\n after the header and ErrorCodeExtended and \n
      // elsewhere.
      assertTrue(shown, shown.startsWith("================== Exception =====================\r\nErrorCode : 104\nErrorCodeExtended : 0\r\n"));
      assertTrue(shown, shown.contains("Message : \nCould not connect to service with logicalName = NoFactory"));
      assertTrue(shown, shown.contains("!! StackTrace !!\njpos.JposException"));
      assertTrue(shown, shown.contains("---------InnerException-----------\r\nMessage : \nsim.MissingFactory\n"
                                       + "!! StackTrace !!\njava.lang.ClassNotFoundException: sim.MissingFactory"));

      // A success after a failure drops the failure; a failure after a success drops the success text.
      assertEquals("Interactive CheckHealth of CashDrawer1: OK, claimed", checkHealth("CashDrawer1"));
      // After a success the scroll pane holds no view at all, not an empty text area.
      assertNull(tool.jScrollPane1.getViewport().getView());
      assertEquals("", checkHealth("NoControl"));
      shown = ((JTextArea)tool.jScrollPane1.getViewport().getView()).getText();
      assertTrue(shown, shown.startsWith("================== Exception =====================\r\nMessage : \njpos.Scanner\n"
                                         + "!! StackTrace !!\njava.lang.ClassNotFoundException: jpos.Scanner"));
      assertFalse(shown, shown.contains("ErrorCode") || shown.contains("InnerException"));
    }
    finally{
      // The registry comes from the static JposServiceLoader.getManager(), so without this cleanup
      // the two entries would stay in later trees in this JVM.
      registry.removeJposEntry("NoFactory");
      registry.removeJposEntry("NoControl");
    }
  }

  @Test
  public void closingTheWindowEndsTheProcess() throws Exception{
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // The child runs this class's main with the same JVM and classpath. inheritIO sends its output
    // to this console, and status 0 means closing the window ended the JVM before main reached
    // System.exit(3).
    Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), getClass().getName())
                    .inheritIO().start();
    assertEquals(0, child.waitFor());
  }

 /**
  * The child JVM of closingTheWindowEndsTheProcess: status 3 if closing the window did not end it.
  */
  public static void main(String[] args) throws Exception{
    LanreVia frame = new LanreVia();
    // If LanreVia exits on WINDOW_CLOSING, invokeAndWait never returns and the status is
    // LanreVia's.
    SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    System.exit(3);
  }
}
