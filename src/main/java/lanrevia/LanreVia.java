/*
 * A Swing window lists each JavaPOS registry entry that has a logical name in a tree grouped by
 * device category. It shows an entry's registry properties as a tooltip while the mouse moves over
 * its node, and runs an interactive CheckHealth on the selected device when the button is pressed.
 * The tree is built once, at construction. A mouse release on the tree enables or disables the
 * button. Mouse movement writes HTML text into the shared renderer. The button handler opens and
 * checks the device, then shows either the CheckHealth text or a report of the exception chain.
 */
package lanrevia;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import jpos.BaseControl;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

/**
 *
 * The LanreVia Class.<br><p>
 *
 * This Tool provides a functionality of checking the CheckHealth.<p>
 */
public class LanreVia extends JFrame implements ActionListener,MouseListener,MouseMotionListener {
  JPanel contentPane;
  JTree jTree1;
  /**
   * Rebuilt on each mouse move over a device node, only to assemble the tooltip HTML handed to the
   * renderer.
   */
  StringWriter strwriter;

  /**
   * Holds the tooltip text shared between the mouse-move handler, which sets it, and tree
   * painting, which reads it.
   */
  MakeTreeCellRenderer makerenderer;

  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel3 = new JPanel();
  JButton jButton1 = new JButton();
  JPanel jPanel4 = new JPanel();
  JLabel jLabel1 = new JLabel();
  JTextField jTextField1 = new JTextField();
  JPanel jPanel5 = new JPanel();
  /**
   * Replaced by a new text area each time an exception report is shown.
   */
  JTextArea jTextArea1;
  JLabel jLabel2 = new JLabel();
  JScrollPane jScrollPane1 = new JScrollPane();
  JScrollPane jScrollPane2 = new JScrollPane();

 /**
  * Constructor.
  */
  public LanreVia(){
    // Window events must be enabled so that processWindowEvent receives the closing event and
    // exits the program.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try{
      // A layout failure is only printed, and construction goes on to build the tree.
      jbInit();
    }
    catch(Exception e){
      e.printStackTrace();
    }

    // Must follow jbInit, because the tree goes into jScrollPane2, which jbInit has already placed
    // in the left panel.
    initializeTree();
  }

 /**
  * Action event listener.
  */
  public void actionPerformed(ActionEvent e){
    // Two action listeners are registered on jButton1: the adapter, which reaches an empty
    // handler, and this frame, which runs the check.
    checkHealthButton_Click(e);
  }

 /**
  * Action event listener.
  */
  public void jButton1_actionPerformed(ActionEvent e){}

 /**
  * MouseListener event listener.
  */
  public void mouseClicked(MouseEvent e){}

 /**
  * MouseListener event listener.
  */
  public void mousePressed(MouseEvent e){}

 /**
  * MouseListener event listener.
  */
  public void mouseEntered(MouseEvent e){}

 /**
  * MouseListener event listener.
  */
  public void mouseExited(MouseEvent e){}

 /**
  * MouseListener event listener.
  */
  public void mouseReleased(MouseEvent e){
    // Also called for presses on the frame itself, since the frame listens to its own mouse
    // events; jTree1_AfterSelect ignores every source but the tree.
    jTree1_AfterSelect(e);
  }

 /**
  * MouseEvent event listener.
  */
  public void mouseMoved(MouseEvent e){
    // Only the tree is registered for motion events, so this runs only while the pointer moves
    // over the tree.
    deviceTree_MouseMove(e);
  }

 /**
  * MouseMotionListener dragged event listener.
  */
  public void mouseDragged(MouseEvent e){}

 /**
  * main method.
  */
  public static void main(String[] args){
    new LanreVia().show();
  }

  private void jbInit() throws Exception{
    contentPane = (JPanel) getContentPane();
    // With a null layout, only the components given bounds are placed: a 240-wide left panel and a
    // 400-wide right panel, which together fill the 640-wide frame. Turning off resizing keeps
    // that fit.
    contentPane.setLayout(null);
    setResizable(false);
    setSize(new Dimension(640,480));
    setTitle("LanreVia");

    jButton1.setEnabled(false);
    jButton1.setMaximumSize(new Dimension(95,25));
    jButton1.setPreferredSize(new Dimension(120,25));
    jButton1.setText("CheckHealth");
    jButton1.setVerticalTextPosition(SwingConstants.CENTER);
    // This adapter reaches an empty method; the check itself runs through the listener added at
    // the end of jbInit.
    jButton1.addActionListener(new LanreVia_jButton1_actionAdapter(this));

    jLabel1.setPreferredSize(new Dimension(105,20));
    jLabel1.setText("CheckHealthText");
    jPanel1.setPreferredSize(new Dimension(240,111));
    jPanel1.setBounds(new Rectangle(0,0,240,480));
    jPanel2.setPreferredSize(new Dimension(400,380));
    jPanel2.setBounds(new Rectangle(240,0,400,480));
    jPanel3.setOpaque(true);
    jPanel3.setPreferredSize(new Dimension(400,30));
    jPanel4.setPreferredSize(new Dimension(400,30));
    jTextField1.setMinimumSize(new Dimension(6,21));
    jTextField1.setPreferredSize(new Dimension(250,20));
    jTextField1.setEditable(false);
    jTextField1.setSelectionStart(17);
    jTextField1.addActionListener(new LanreVia_jTextField1_actionAdapter(this));
    jPanel5.setPreferredSize(new Dimension(400,400));

    jLabel2.setPreferredSize(new Dimension(370,20));
    jLabel2.setVerifyInputWhenFocusTarget(true);
    jLabel2.setHorizontalTextPosition(SwingConstants.LEADING);
    jLabel2.setIconTextGap(4);
    jLabel2.setText("CheckHealth Exception");
    jLabel2.setVerticalAlignment(SwingConstants.CENTER);
    jLabel2.setVerticalTextPosition(SwingConstants.CENTER);
    contentPane.setFont(new Font("MS Sans Serif", Font.PLAIN, 11));
    contentPane.setMinimumSize(new Dimension(510,110));
    contentPane.setPreferredSize(new Dimension(200,50));
    contentPane.setRequestFocusEnabled(true);

    jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    jScrollPane1.setAutoscrolls(false);
    jScrollPane1.setPreferredSize(new Dimension(370,340));
    jScrollPane1.setVerifyInputWhenFocusTarget(true);
    jScrollPane2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    jScrollPane2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    jScrollPane2.setPreferredSize(new Dimension(220,440));

    jPanel2.add(jPanel3, null);
    jPanel3.add(jButton1, null);
    jPanel2.add(jPanel4, null);
    jPanel4.add(jLabel1, null);
    jPanel4.add(jTextField1, null);
    jPanel2.add(jPanel5, null);
    jPanel5.add(jLabel2, null);
    jPanel5.add(jScrollPane1, null);
    contentPane.add(jPanel1, null);
    jPanel1.add(jScrollPane2, null);
    contentPane.add(jPanel2, null);

    // This is the listener that actually triggers checkHealthButton_Click.
    jButton1.addActionListener(this);
    this.addMouseListener(this);
  }

 /**
  * override processWindowEvent.
  * Overridden so we can exit when window is closed
  */
  protected void processWindowEvent(WindowEvent e){
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      // Closing the window ends the whole JVM, not just the frame.
      System.exit(0);
    }
  }

  void jTextField1_actionPerformed(ActionEvent e){}

 /**
  * Screen Setup.
  */
  protected void initializeTree(){
    // Maps each category string to its node, so that every device of one category lands under a
    // single node.
    Hashtable categoryhash = new Hashtable();
    DefaultMutableTreeNode categoryNode = null;
    DefaultMutableTreeNode topnode = new DefaultMutableTreeNode("");
    JposEntryRegistry jposentryregistry = JposServiceLoader.getManager().getEntryRegistry();
    Enumeration entries;

    for(entries = jposentryregistry.getEntries() ; entries.hasMoreElements() ; ){
      JposEntry jposentry = (JposEntry)entries.nextElement();
      // Entries without a logical name are left out of the tree.
      if(jposentry.getLogicalName() != null){
        String deviceName = jposentry.getLogicalName();
        String deviceCategory = (String)jposentry.getPropertyValue("deviceCategory");
        if(categoryhash.containsKey(deviceCategory)){
          categoryNode = (DefaultMutableTreeNode)categoryhash.get(deviceCategory);
        }
        else{
          categoryNode = new DefaultMutableTreeNode(deviceCategory);
          topnode.add(categoryNode);
        }
        DefaultMutableTreeNode deviceNode = new DefaultMutableTreeNode(deviceName);
        categoryNode.add(deviceNode);
        // Re-putting an existing category changes nothing. For example, two POSPrinter entries, A
        // and B, yield one POSPrinter node with children A and B.
        categoryhash.put(deviceCategory,categoryNode);
      }
    }

    jTree1 = new JTree(topnode);
    // The empty root is hidden, so the category nodes appear as the top level.
    jTree1.setRootVisible(false);
    // JTree shows renderer tooltips only once it is registered with the tooltip manager. The
    // delays below are set on the shared manager and so apply to every component in the
    // application.
    ToolTipManager.sharedInstance().registerComponent(jTree1);
    ToolTipManager ttm = ToolTipManager.sharedInstance();
    ttm.setInitialDelay(0);         // ツールヒントが表示されるまでの時間（ミリ秒）
    ttm.setDismissDelay(10000);    // ツールヒントの表示時間
    makerenderer = new MakeTreeCellRenderer();
    jTree1.setCellRenderer(makerenderer);
    jTree1.setRequestFocusEnabled(true);
    jScrollPane2.getViewport().add(jTree1, null);
    jTree1.addMouseListener(this);
    jTree1.addMouseMotionListener(this);
    jTree1.setEditable(false);

    // The map is only needed while grouping, since the nodes now live in the tree.
    categoryhash.clear();
 }

  private void checkHealthButton_Click(ActionEvent e){
    // Nothing to check without a selected path: a ctrl-click on the selected row clears it while
    // the release still enables the button.
    if(jTree1.getSelectionPath() == null){
      return;
    }
    // A node's text is its logical name. A category node's text is looked up the same way and
    // normally matches no entry, so the null check below skips it.
    TreeNode treenode = (TreeNode)jTree1.getSelectionPath().getLastPathComponent();
    JposEntryRegistry jposentryregistry = JposServiceLoader.getManager().getEntryRegistry();
    JposEntry jposentry = jposentryregistry.getJposEntry(treenode.toString());

    if(jposentry != null){
      // Cleared first so an earlier device's exception is not left showing beside this result.
      jScrollPane1.getViewport().setView(null);
      try{
        executeCheckHealth(jposentry);
      }
      catch (Exception exc)
      {
        // Walks the exception chain, writing one section per exception: error codes (for
        // JposException only), the message and the stack trace. A JposException that wraps an
        // IOException gives two sections, and the second has no ErrorCode lines.
        Exception caughtException = exc;
        StringBuffer buffer = new StringBuffer();
        buffer.append("================== Exception =====================\r\n");

        for (;;)
        {
          if (caughtException instanceof jpos.JposException)
          {
            JposException jposException = (JposException)caughtException;
            buffer.append("ErrorCode : " + jposException.getErrorCode() +
                          "\n");
            buffer.append("ErrorCodeExtended : " +
                          jposException.getErrorCodeExtended() + "\r\n");
          }

          buffer.append("Message : \n");
          buffer.append(caughtException.getMessage() + "\n");
          buffer.append("!! StackTrace !!\n");

          try
          {
            StringWriter strWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(strWriter);
            caughtException.printStackTrace(printWriter);
            buffer.append(strWriter.toString());
            // StringWriter.close declares IOException, which is why it is caught here.
            strWriter.close();
            strWriter = null;
          }
          catch (IOException ioe)
          {
            // do nothing
          }

          buffer.append("\r\n");

          if (caughtException instanceof JposException)
          {
            caughtException = ((JposException)caughtException).
                                  getOrigException();
          }
          else
          {
            // The chain is followed only through getOrigException, so the chain ends at the first
            // non-JPOS exception.
            caughtException = null;
          }

          if (caughtException != null)
          {
            buffer.append("---------InnerException-----------\r\n");
          }
          else
          {
            break;
          }
        }

        buffer.append("\r\n");
        // Message編集
        jTextArea1 = new JTextArea();
        jTextArea1.setEditable(false);
        jTextArea1.setText("");
        jTextArea1.setRequestFocusEnabled(true);
        jTextArea1.setLineWrap(false);
        jTextArea1.setTabSize(8);

        jTextArea1.append(buffer.toString());
        jScrollPane1.getViewport().add(jTextArea1, null);

      }
    }
  }

  private void executeCheckHealth(JposEntry jposentry)throws Exception{
    // Cleared first so a missing control class or a failed open does not leave the previous
    // device's text showing.
    jTextField1.setText("");

    // The control class name is derived from the category: "POSPrinter" becomes jpos.POSPrinter. A
    // missing class or a failed instantiation propagates to the caller's exception report.
    BaseControl control =
    (BaseControl)Class.forName("jpos." + jposentry.getPropertyValue("deviceCategory")).newInstance();

        try
        {
          control.open(jposentry.getLogicalName());

          // These three categories are opened without claim; every other category is claimed with
          // a 1000 ms timeout before it is enabled.
          if(!(jposentry.getPropertyValue("deviceCategory").equals("Keylock")) &&
             !(jposentry.getPropertyValue("deviceCategory").equals("MotionSensor")) &&
             !(jposentry.getPropertyValue("deviceCategory").equals("POSPower"))){
            control.claim(1000);
          }
          control.setDeviceEnabled(true);
          try{
            control.checkHealth(jpos.JposConst.JPOS_CH_INTERACTIVE);
          }
          finally{
            // Runs even if checkHealth throws, so any CheckHealth text is shown beside the
            // exception report.
            jTextField1.setText(control.getCheckHealthText());
          }
       }
       finally
       {
         try
         {
           // A failure on close is swallowed, so an exception from the steps above still reaches
           // the caller unchanged.
           control.close();
         }
         catch (Exception e)
         {
           // do nothing
         }
     }
  }

  private void deviceTree_MouseMove(MouseEvent e){
    if(e.getSource() == jTree1){
      JTree deviceTree = (JTree)e.getSource();

      // Returns the nearest row even when the pointer is below or beside the rows, so the tooltip
      // text follows the closest node.
      if(deviceTree.getClosestPathForLocation(e.getX(),e.getY()) != null){
        TreeNode treenode = (TreeNode)deviceTree.getClosestPathForLocation(e.getX(),e.getY()).getLastPathComponent();
        JposEntryRegistry jposentryregistry = JposServiceLoader.getManager().getEntryRegistry();
        JposEntry jposentry = jposentryregistry.getJposEntry(treenode.toString());

        if(jposentry != null){
          strwriter = new StringWriter();
          strwriter.flush();
          strwriter.write("<html>");
          // A property missing from the entry is concatenated as the text "null".
          strwriter.write("LogicalName : " + jposentry.getPropertyValue("logicalName") + "<br>");
          strwriter.write("ServiceClass : " + jposentry.getPropertyValue("serviceClass") + "<br>");
          strwriter.write("DeviceCategory : " + jposentry.getPropertyValue("deviceCategory") + "<br>");
          strwriter.write("VendorName : " + jposentry.getPropertyValue("vendorName") + "<br>");
          strwriter.write("VendorURL : " + jposentry.getPropertyValue("vendorURL") + "<br>");
          strwriter.write("JposVersion : " + jposentry.getPropertyValue("jposVersion") + "<br>");
          strwriter.write("ProductDescription : " + jposentry.getPropertyValue("productDescription") + "<br>");
          strwriter.write("ProductName : " + jposentry.getPropertyValue("productName") + "<br>");
          strwriter.write("ProductURL : " + jposentry.getPropertyValue("productURL") + "<br>");
          strwriter.write("</html>");

          // The tooltip appears only when the tree later asks the renderer for the cell under the
          // pointer, which picks up this text.
          makerenderer.sendtext(strwriter.toString());
        }
      }

    }
  }

  private void jTree1_AfterSelect(MouseEvent e){
    if(e.getSource() == jTree1){
      JTree deviceTree = (JTree)e.getSource();
      TreePath treepath;
      TreeNode treenode = null;
      // Is -1 when the release is not over a row, unlike the closest-path lookup used for
      // tooltips.
      int rowIndex = deviceTree.getRowForLocation(e.getX(),e.getY());

      if(rowIndex != -1){
        treepath = deviceTree.getPathForRow(rowIndex);
        treenode = (TreeNode)treepath.getLastPathComponent();
      }

      // Only leaves enable the button. Category nodes are created only together with a device
      // child, so clicking one disables it.
      if((rowIndex != -1) && (treenode.getChildCount() == 0)){
        jButton1.setEnabled(true);
      }
      else if(jButton1.isEnabled() && (rowIndex == -1)){
        // A release on empty space leaves an enabled button enabled; a disabled one falls through
        // to the else branch and stays disabled.
        jButton1.setEnabled(true);
      }
      else{
        jButton1.setEnabled(false);
      }
    }
  }

  /**
   * Attaches the tooltip text to leaf cells only.
   */
  static class MakeTreeCellRenderer extends DefaultTreeCellRenderer{
    String tooltipText;

    public MakeTreeCellRenderer() {
      tooltipText = "";
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value,boolean sel,boolean expanded,boolean leaf, int row, boolean hasFocus){
      super.getTreeCellRendererComponent(tree, value, sel,expanded, leaf, row, hasFocus);
        // Only device (leaf) nodes show the entry details as a tooltip
        if(leaf){
          // Every leaf gets the same text, the one from the latest mouse move, which is why that
          // handler must update it before the tooltip is shown.
          setToolTipText(tooltipText);
        }
        else{
          setToolTipText(null);
        }
      return this;
    }

    /**
     * Called from the mouse-move handler; takes effect the next time a cell is rendered.
     */
    void sendtext(String tooltipText){
      this.tooltipText = tooltipText;
    }
  }

}

/**
 *
 * Forwards action events of the CheckHealthText field to LanreVia.<p>
 */
 class LanreVia_jTextField1_actionAdapter implements java.awt.event.ActionListener {
  LanreVia adaptee;

  LanreVia_jTextField1_actionAdapter(LanreVia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    // Forwards to an empty handler, so pressing Enter in the read-only field does nothing.
    adaptee.jTextField1_actionPerformed(e);
  }
}

/**
 *
 * Forwards action events of the CheckHealth button to LanreVia.<p>
 */
class LanreVia_jButton1_actionAdapter implements java.awt.event.ActionListener {
  LanreVia adaptee;

  LanreVia_jButton1_actionAdapter(LanreVia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    // Forwards to an empty handler; the CheckHealth work is done by the frame's own
    // actionPerformed.
    adaptee.jButton1_actionPerformed(e);
  }
}
