package com.synedex.demo;

import com.evdemex.devices.FCOCDevice;
import com.evdemex.devices.FCOCIPI2CDevice;
import com.evdemex.devices.FCOCPortTCP;
import com.evdemex.devices.FCOCRegisterBase;
import com.evdemex.devices.FCOEComState;
import com.evdemex.devices.FCOEDataEventType;
import com.evdemex.devices.FCOIDeviceEvent;
import com.evdemex.jComponents.FCOCGridBagJPanel;
import com.evdemex.utils.FCOCUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * FCOCDemoApp
 *
 * The basics. This program shows how to create and use a SyneDex device
 */
// WARNING return value of some functions are not checked.
public class FCOCDemoApp extends JFrame
    implements ActionListener, FCOIDeviceEvent, WindowListener {

  /** Program version and date */
  private static final String m_szVersion = "Version 3.0 (13.07.2021)";

  /////////////////////////////////////////////////////////////////////////////
  // Global variables and constants
  /////////////////////////////////////////////////////////////////////////////

  /** Device class instance */
  private FCOCDevice m_SyneDexDevice;

  /** Device IP Address (setting evdemex.demo.ip) */
  private final String m_szIPAddress = System.getProperty("evdemex.demo.ip", "192.168.16.101");

  /////////////////////////////////////////////////////////////////////////////
  // Graphical components
  /////////////////////////////////////////////////////////////////////////////
  
  /** Status message */
  private final JLabel m_TCPComMessage;
  
  /** Version label and text */
  private final JLabel m_VersionLabel;
  private final JLabel m_VersionDispLabel;

  /** MAC address label and text */
  private final JLabel m_MACLabel;
  private final JLabel m_MACValueLabel;

  /** IP address label and text */
  private final JLabel m_IPLabel;
  private final JSpinner m_IP1Spinner;
  private final JSpinner m_IP2Spinner;
  private final JSpinner m_IP3Spinner;
  private final JSpinner m_IP4Spinner;
  private final JButton m_ChgIPButton;

  /** Subnet mask label and text */
  private final JLabel m_SNMLabel;
  private final JSpinner m_SNM1Spinner;
  private final JSpinner m_SNM2Spinner;
  private final JSpinner m_SNM3Spinner;
  private final JSpinner m_SNM4Spinner;
  private final JButton m_ChgSNMButton;

  /** Device name text and its label */
  private final JLabel m_NameLabel;
  private final JTextField m_NameText;
  private final JButton m_ChgNameButton;  

  /////////////
  // Constructor
  /////////////
  /**
   * Constructor
   * 
   * Create graphical components, device instance and connect to the device
   */
  public FCOCDemoApp() {
  
    super("SyneDex's device class demo application - " + m_szVersion);
    
    // Add listerners on main frame
    addWindowListener(this);

    // Create components
    m_TCPComMessage = new JLabel("TCP com state : Disconnected");

    m_VersionLabel = new JLabel("Rev :");
    m_VersionDispLabel = new JLabel("----------------");

    m_MACLabel  = new JLabel("MAC address : ");
    m_MACValueLabel  = new JLabel("xx-xx-xx-xx-xx-xx");

    m_IPLabel = new JLabel("IP Address :");
    m_IP1Spinner = new JSpinner(new SpinnerNumberModel(1, 0, 255, 1));
    m_IP2Spinner = new JSpinner(new SpinnerNumberModel(1, 0, 255, 1));
    m_IP3Spinner = new JSpinner(new SpinnerNumberModel(1, 0, 255, 1));
    // The last octet is limited to 1..254, while the other octets accept 0..255.
    m_IP4Spinner = new JSpinner(new SpinnerNumberModel(1, 1, 254, 1));
    m_ChgIPButton = new JButton("Change");

    m_SNMLabel = new JLabel("Subnet mask :");
    m_SNM1Spinner = new JSpinner(new SpinnerNumberModel(255, 0, 255, 1));
    m_SNM2Spinner = new JSpinner(new SpinnerNumberModel(255, 0, 255, 1));
    m_SNM3Spinner = new JSpinner(new SpinnerNumberModel(255, 0, 255, 1));
    m_SNM4Spinner = new JSpinner(new SpinnerNumberModel(255, 0, 255, 1));
    m_ChgSNMButton = new JButton("Change");

    // Create special text field
    m_NameLabel = new JLabel("Device name : ");
    // This document limits the name field to 16 characters, the same length given to the "Name"
    // register.
    PlainDocument docname = new DeviceNamePlainDocument();
    m_NameText = new JTextField(docname, "", 16);

    m_ChgNameButton = new JButton("Change");

    // Create main panel
    FCOCGridBagJPanel MainPanel = new FCOCGridBagJPanel(3, 3, 3, 3);

    // Place components in Panel
    MainPanel.add(m_TCPComMessage, 0, 0, 5, 1);

    MainPanel.add(m_VersionLabel, 0, 1, 1, 1);
    MainPanel.add(m_VersionDispLabel, 1, 1, 2, 1);
    
    MainPanel.add(m_MACLabel, 0, 2, 1, 1);
    MainPanel.add(m_MACValueLabel, 1, 2, 4, 1);

    MainPanel.add(m_IPLabel, 0, 3, 1, 1, 20,
          10);
    MainPanel.add(m_IP1Spinner, 1, 3, 1, 1, 12,
          0);
    MainPanel.add(m_IP2Spinner, 2, 3, 1, 1, 12,
          0);
    MainPanel.add(m_IP3Spinner, 3, 3, 1, 1, 12,
          0);
    MainPanel.add(m_IP4Spinner, 4, 3, 1, 1, 12,
          0);
    MainPanel.add(m_ChgIPButton, 5, 3, 1, 1, 36,
          0, 2, 10);

    MainPanel.add(m_SNMLabel, 0, 4, 1, 1, 20,
          10);
    MainPanel.add(m_SNM1Spinner, 1, 4, 1, 1, 12,
          0);
    MainPanel.add(m_SNM2Spinner, 2, 4, 1, 1, 12,
          0);
    MainPanel.add(m_SNM3Spinner, 3, 4, 1, 1, 12,
          0);
    MainPanel.add(m_SNM4Spinner, 4, 4, 1, 1, 12,
          0);
    MainPanel.add(m_ChgSNMButton, 5, 4, 1, 1, 36,
          0, 2, 10);

    MainPanel.add(m_NameLabel, 0, 6, 1, 1);
    MainPanel.add(m_NameText, 1, 6, 4, 1);
    MainPanel.add(m_ChgNameButton, 5, 6, 1, 1, 36,
          0, 2, 10);

    // Add the Panel
    add(MainPanel);

    // Activate buttons and check boxes
    m_ChgIPButton.addActionListener(this);
    m_ChgSNMButton.addActionListener(this);
    m_ChgNameButton.addActionListener(this);

    // Set window size and properties
    setMinimumSize(new Dimension(600, 200));
    setResizable(true);

    // Center window
    FCOCUtils.centerFrame(this);
    pack();
    setVisible(true);

    // This runs last, once every label and spinner exists, because device events write into them
    // as soon as the listener is registered.
    connectToDevice();
  }

  /////////////
  // Main
  /////////////
  public static void main(String args[]) {

    // If the look and feel cannot be set, the failure is ignored and the default is kept.
    try {
      UIManager
          .setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
    } catch (Exception e) {
    }

    // Create window
    FCOCDemoApp App = new FCOCDemoApp();
    // This is set after the constructor returns, when the frame is already visible and the
    // connection has started.
    App.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }

  /**
   * Connect to the device
   */
  private void connectToDevice() {

    FCOCIPI2CDevice IPSyneDex;

    // Create device ip
    try {
      FCOCPortTCP IPDx80Port = new FCOCPortTCP(m_szIPAddress);
      IPSyneDex = new FCOCIPI2CDevice(IPDx80Port,
          32);
      // The field is set before the listener is added, so the handlers never see a null device for
      // this connection. If the constructor throws, the field stays null and the first addRegister
      // below fails into the next catch.
      m_SyneDexDevice = IPSyneDex;
      IPSyneDex.addDeviceListener(this);
    } catch (Exception e1) {
      e1.printStackTrace();
    }

    // Add registers
    try {
      // Type
      m_SyneDexDevice.addRegister("Type", 0x00, 
          4, FCOCRegisterBase.nAT_R, FCOCRegisterBase.nDT_FIXEDP_50_50, 
          false);
      
      // Version
      m_SyneDexDevice.addRegister("Version", 0x01, 
          4, FCOCRegisterBase.nAT_R, FCOCRegisterBase.nDT_UINT, 
          false);
  
      // Reset device
      m_SyneDexDevice.addRegister("Reset", 0x02, 
          0, FCOCRegisterBase.nAT_FCT, -1, false);
      
      // Save user settings
      m_SyneDexDevice.addRegister("SaveUser", 0x03, 
          0, FCOCRegisterBase.nAT_FCT, -1, false);
      
      // Restore user settings
      m_SyneDexDevice.addRegister("RestoreUser", 0x04, 
          0, FCOCRegisterBase.nAT_FCT, -1, false);
      
      // Restore factory settings
      m_SyneDexDevice.addRegister("RestoreFactory", 0x05, 
          0, FCOCRegisterBase.nAT_FCT, -1, false);
      
      // MAC address
      m_SyneDexDevice.addRegister("MACAddress", 0x11,
          6, FCOCRegisterBase.nAT_R, FCOCRegisterBase.nDT_ARRAY, 
          false);
      
      // IP address
      m_SyneDexDevice.addRegister("IPAddress", 0x12,
          4, FCOCRegisterBase.nAT_RW, FCOCRegisterBase.nDT_ARRAY, 
          false);
      
      // Mask address
      m_SyneDexDevice.addRegister("SubnetMask", 0x13,
          4, FCOCRegisterBase.nAT_RW, FCOCRegisterBase.nDT_ARRAY, 
          false);
      
      // Device name
      m_SyneDexDevice.addRegister("Name", 0x15,
          16, FCOCRegisterBase.nAT_RW, FCOCRegisterBase.nDT_TEXT, 
          false);
      
    // Catch exceptions (not supposed to happen)
    } catch (Exception e) {
      // The registers read below would then be missing, and that read fails into its own catch.
      System.err.println("Exception : Create SyneDex device failed ("
          + e.getLocalizedMessage() + ")");
    }
    
    // Read values
    try {
      // Firmware revision
      m_SyneDexDevice.getValue("Version");

      // IP address
      m_SyneDexDevice.getValue("IPAddress");

      // MAC Address
      m_SyneDexDevice.getValue("MACAddress");

      // Subnet mask
      m_SyneDexDevice.getValue("SubnetMask");
      
      // Device name
      m_SyneDexDevice.getValue("Name");

    } catch (Exception e) {
      System.err.println("Exception : Read initial parameters failed ("
          + e.getLocalizedMessage() + ")");      
    }
  }

  /**
   * Disconnect from the device
   */
  private void disconnectFromDevice() {

    // Disconnect the device
    if (m_SyneDexDevice != null) {
      m_TCPComMessage.setText("Disconnecting from device.");
      m_SyneDexDevice.delete();
      // Clearing the field makes a second call do nothing and lets the event handlers detect that
      // the device is gone.
      m_SyneDexDevice = null;
      m_TCPComMessage.setText("Disconnected.");
    }
  }

  /**
   * comDevEvtOccured
   * 
   * Event listener. Event when the com state of the device changes.
   * We don't look at the device ref parameter because there is only
   * one device in the demo.
   * 
   * @param Source (FCOCDevice) Device that sent the event
   * @param ComState (FCOEComState) New com state of the device
   */
  public void comDevEvtOccured(FCOCDevice Source, FCOEComState ComState) {

    String szComMessage;
    // Only CONNECTING, CONNECTED, DISCONNECTED and PERIODTOOSHORT clear this flag. Every other
    // state, including unknown ones, shows in red.
    boolean isError = true;

    switch (ComState) {
    case CONNECTING:
      szComMessage = "Connecting...";
      isError = false;
      break;
    case CONNECTED:
      szComMessage = "Connected";
      // This guard skips the address print once disconnectFromDevice has cleared the field.
      if (m_SyneDexDevice != null) {
        // Display device address
        if ((m_SyneDexDevice.getClass() == FCOCIPI2CDevice.class))
          System.out.println(m_szIPAddress); 
      }
      isError = false;
      break;
    case FAILED:
      szComMessage = "Connection failed";
      break;
    case LOST:
      szComMessage = "Connection lost";
      break;
    case DISCONNECTED:
      szComMessage = "Disconnected";
      isError = false;
      break;
    case CHECKSUMERROR:
      szComMessage = "Checksum error";
      break;
    case FRAMEIDERROR:
      szComMessage = "Bad frame ID in RX frame";
      break;
    case FRAMESIZEERROR:
      szComMessage = "Bad size of RX frame";
      break;
    case FRAMEDATAERROR:
      szComMessage = "Data error in received frame.";
      break;
    case TIMEOUT:
      szComMessage = "Timeout";
      break;
    case PERIODTOOSHORT:
      szComMessage = "Com period too short";
      isError = false;
      break;
    // A fragmented frame leaves both the label text and its colour unchanged.
    case FRAGMENTED:
      // Just in case...
      return;
    default:
      szComMessage = "Unknown (" + ComState + ")";
      break;
    }

    // Display error
    if (isError) {
      System.out.println("Com error : " + szComMessage);

      // Change appearance to red
      m_TCPComMessage.setForeground(Color.RED);
    } else {
      // PERIODTOOSHORT is not an error but shows in orange. DISCONNECTED shows in black, and the
      // other non-error states in green.
      if (ComState == FCOEComState.PERIODTOOSHORT) {
        // Change appearance to orange
        m_TCPComMessage.setForeground(FCOCUtils.m_ORANGEWARNING);
      }
      else if (ComState != FCOEComState.DISCONNECTED) {
        // Change appearance to green
        m_TCPComMessage.setForeground(FCOCUtils.m_MEDIUMGREEN);
      } else {
        // Change appearance to black
        m_TCPComMessage.setForeground(Color.BLACK);
      }
    }

    // Set the communication status
    m_TCPComMessage.setText("Com state : " + szComMessage);
  }

  /**
   * dataDevEvtOccured
   * 
   * Event listener. Event when data of a register of the device is received.
   * We don't look at the device ref parameter because there is only
   * one device in the demo.
   * 
   * @param Source (FCOCDevice) Device that sent the event
   * @param szRegisterName (String) Register that changed
   * @param Data (Object) Data to load from the register
   * @param EvtType (FCOEDataEventType) Type of event
   * @param CallbackParameter (Object) Object that was sent when the app
   *   requested a read from the device
   */
  public void dataDevEvtOccured(FCOCDevice Source, 
      String szRegisterName, Object Data,
      FCOEDataEventType EvtType, Object CallbackParameter) {
    
    // Names are compared exactly, including case, against those given to addRegister. Any other
    // register name is ignored.
    if (szRegisterName.compareTo("Version") == 0) {
      // Display the revision
      long lVersion = ((Long) Data).longValue();

      // Display the revision
      if ((lVersion & 0xFF00FF00) == 0) {
        // Single revision stored in bytes 2 and 0
        m_VersionLabel.setText("Rev :");
        // Bits 31..24 and 15..8 are zero, so the value holds one revision as a high and a low
        // half. For example, 0x00030005 shows "3.5". The 0xFF00FF00 literal is a negative int that
        // sign-extends to long, so any bit above 31 also sends the value to the other branch.
        m_VersionDispLabel.setText("" +
            ((lVersion >> 16) & 0xffff) + "." +
            (lVersion & 0xffff));
      } else {
        // FW revision stored in bytes 1 and 0, HW revision stored
        // in bytes 3 and 2
        m_VersionLabel.setText("Rev (FW - HW) :");
        // Here the low byte pair holds the firmware revision and the high pair the hardware
        // revision. For example, 0x01020304 shows "3.4 - 1.2".
        m_VersionDispLabel.setText("" +
            ((lVersion & 0xff00) >> 8) + "." +
            (lVersion & 0xff) + " - " +
            ((lVersion & 0xff000000) >> 24) + "." +
            ((lVersion & 0xff0000) >> 16));
      }
    } else if (szRegisterName.compareTo("IPAddress") == 0) {
      // Display the IP address
      Byte[] aIPAddress = (Byte[]) Data;

      // Insert the values in the spinners
      m_IP4Spinner.setValue(aIPAddress[0].byteValue() & 0xff);
      // The device sends the octets in reverse order: index 0 is the last octet and index 3 the
      // first. A Byte is signed, so & 0xff maps 192 (received as -64) back into the spinner's
      // 0..255 range.
      m_IP3Spinner.setValue(aIPAddress[1].byteValue() & 0xff);
      m_IP2Spinner.setValue(aIPAddress[2].byteValue() & 0xff);
      m_IP1Spinner.setValue(aIPAddress[3].byteValue() & 0xff);
    } else if (szRegisterName.compareTo("SubnetMask") == 0) {
      // Display the mask
      Byte[] aSubnetMask = (Byte[]) Data;

      // Insert the values in the spinners
      m_SNM4Spinner.setValue(aSubnetMask[0].byteValue() & 0xff);
      // The mask uses the same reversed byte order as the IP address.
      m_SNM3Spinner.setValue(aSubnetMask[1].byteValue() & 0xff);
      m_SNM2Spinner.setValue(aSubnetMask[2].byteValue() & 0xff);
      m_SNM1Spinner.setValue(aSubnetMask[3].byteValue() & 0xff);

    } else if (szRegisterName.compareTo("MACAddress") == 0) {
      // Display the MAC address
      Byte[] aMACAddress = (Byte[]) Data;
      String szMACAddress = "";

      // Build the string
      for (int i = 5; i >= 0; i--)
        szMACAddress += FCOCUtils.toHexString(aMACAddress[i].byteValue()) + " ";

      // Update the text
      m_MACValueLabel.setText(szMACAddress);

    } else if (szRegisterName.compareTo("Name") == 0) {
      // Display the name
      m_NameText.setText((String) Data);
    }
  }
  
  /**
   *  autoreadRegAddedToQueue
   *  Event listener, not used in the demo.
   */
  @Override
  public void autoreadRegAddedToQueue(FCOCDevice source, String registerName, Object value) {
  }

  /////////////
  // Action events
  /////////////
  public void actionPerformed(ActionEvent e) {

    // One listener serves all three Change buttons, so the branch is chosen by the source.
    Object EvtSource = e.getSource();

    // No device when its creation failed: there is nothing to write to.
    if (m_SyneDexDevice == null) {
      return;
    }

    if (EvtSource == m_ChgIPButton) {
      // Change the IP address
      Byte[] aIPAddress = new Byte[4];

      // Find values in the spinners
      aIPAddress[3] = new Byte((byte) ((SpinnerNumberModel) m_IP1Spinner
          .getModel()).getNumber().intValue());
      // This mirrors the reverse order used on read, so index 0 takes the last octet. The (byte)
      // cast keeps the bit pattern, so 192 becomes -64 and reads back as 192.
      aIPAddress[2] = new Byte((byte) ((SpinnerNumberModel) m_IP2Spinner
          .getModel()).getNumber().intValue());
      aIPAddress[1] = new Byte((byte) ((SpinnerNumberModel) m_IP3Spinner
          .getModel()).getNumber().intValue());
      aIPAddress[0] = new Byte((byte) ((SpinnerNumberModel) m_IP4Spinner
          .getModel()).getNumber().intValue());

      // Write address
      m_SyneDexDevice.setValue("IPAddress", aIPAddress);

    } else if (EvtSource == m_ChgSNMButton) { // Change the mask address
      Byte[] aSubnetMask = new Byte[4];

      // Find values in the spinners
      aSubnetMask[3] = new Byte((byte) ((SpinnerNumberModel) m_SNM1Spinner
          .getModel()).getNumber().intValue());
      // This uses the same reversed order and signed-byte handling as the IP address.
      aSubnetMask[2] = new Byte((byte) ((SpinnerNumberModel) m_SNM2Spinner
          .getModel()).getNumber().intValue());
      aSubnetMask[1] = new Byte((byte) ((SpinnerNumberModel) m_SNM3Spinner
          .getModel()).getNumber().intValue());
      aSubnetMask[0] = new Byte((byte) ((SpinnerNumberModel) m_SNM4Spinner
          .getModel()).getNumber().intValue());

      // Write address
      m_SyneDexDevice.setValue("SubnetMask", aSubnetMask);

    } else if (EvtSource == m_ChgNameButton) { // Change the device name

      // The text already holds at most 16 characters because of DeviceNamePlainDocument.
      m_SyneDexDevice.setValue("Name", m_NameText.getText());
    }
  }

  /////////////
  // Window events
  /////////////
  public void windowOpened(WindowEvent WinEvt) {
  }

  public void windowClosing(WindowEvent WinEvt) {

    Object WinEvtSource = WinEvt.getSource();

    // With EXIT_ON_CLOSE the listeners run before the exit, so the device is released first.
    if (WinEvtSource == this) {

      // Disconnect
      disconnectFromDevice();
    }
  }

  public void windowClosed(WindowEvent WinEvt) {
  }

  public void windowIconified(WindowEvent WinEvt) {
  }

  public void windowDeiconified(WindowEvent WinEvt) {
  }

  public void windowActivated(WindowEvent WinEvt) {
  }

  public void windowDeactivated(WindowEvent WinEvt) {
  }

  /////////////////////////////////////////////////////////////////////////////
  // Class definitions
  /////////////////////////////////////////////////////////////////////////////
  /**
   * Class pour filtrer le nom de la carte
   */
  class DeviceNamePlainDocument extends PlainDocument {
    public void insertString(int nOffset, String szString, AttributeSet Attrib)
        throws BadLocationException {
      String szCurrent = getText(0, getLength());
      String szBeforeOffset = szCurrent.substring(0, nOffset);
      // nOffset has already been checked by the document, so both substrings stay in range. The
      // candidate text is validated before anything is inserted.
      String szAfterOffset = szCurrent.substring(nOffset, szCurrent.length());
      String proposedResult = szBeforeOffset + szString + szAfterOffset;

      // Pattern constant for 16 char (any non carriage return char)
      Pattern CharPattern = Pattern.compile(".{0,16}");

      // Insert text if string match the pattern
      if (CharPattern.matcher(proposedResult).matches())
        super.insertString(nOffset, szString, Attrib);
    }
  }
}
