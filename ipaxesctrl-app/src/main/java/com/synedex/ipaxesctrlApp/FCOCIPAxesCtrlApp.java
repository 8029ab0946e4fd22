/*
 * Swing desktop tool that connects over TCP to a device driving three axes, shows its state and
 * writes its settings across five tabs: current state, display texts and contrast, axes, keyboard,
 * and communication parameters. main reads the arguments and build number, then builds the frame
 * on the event thread; the user picks an address through the scan or IP change windows, and
 * connectToScannedDevice passes it to connectToDevice, which declares every register of
 * FCOEIPAxesCtrlRegisters and requests the device type. Replies arrive in dataDevEvtOccured, whose
 * m_nInitState stages check the type, read the version, resume periodic reads and then route each
 * register value to its widgets through invokeLater. Selecting a tab in stateChanged decides which
 * registers are read, and each Change button in actionPerformed writes the edited values and then
 * calls SaveUser. m_FModIPAXESCTRL is null whenever no device is connected, and checkItemsToEnable
 * keeps every tab disabled in that state.
 */
package com.synedex.ipaxesctrlApp;

import com.evdemex.appMisc.FCOCAbout;
import com.evdemex.appMisc.FCOCCheckSWRelease;
import com.evdemex.appMisc.FCOCCheckSWUpdate;
import com.evdemex.appMisc.FCOCEasyIPChange;
import com.evdemex.appMisc.FCOCScanNetwork;
import com.evdemex.appMisc.FCOCStatusBar;
import com.evdemex.appMisc.FCOICheckSWCallback;
import com.evdemex.appMisc.FCOIScanNetwork;
import com.evdemex.devices.FCOCDevice;
import com.evdemex.devices.FCOCDeviceType;
import com.evdemex.devices.FCOCDevicesList;
import com.evdemex.devices.FCOCIPDevice;
import com.evdemex.devices.FCOCPortTCP;
import com.evdemex.devices.FCOEComState;
import com.evdemex.devices.FCOEDataEventType;
import com.evdemex.devices.FCOIDeviceEvent;
import com.evdemex.errlog.FCOCErrLog;
import com.evdemex.errlog.FCOEErrTypes;
import com.evdemex.jComponents.FCOCFrame;
import com.evdemex.jComponents.FCOCGridBagJPanel;
import com.evdemex.jComponents.FCOCSpinner;
import com.evdemex.utils.FCOCUtils;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

/**
 * @brief IP axes controller configuration application.
 * @see FCOEIPAxesCtrlRegisters
 */
public class FCOCIPAxesCtrlApp extends FCOCFrame implements ActionListener, FCOIDeviceEvent, WindowListener,
		FCOICheckSWCallback, ChangeListener, FCOIScanNetwork
{
	private static final long serialVersionUID = -221312341386962209L;
	
	/**
	 * Main and sub version numbers are joined with the build number in main to form m_szVersion,
	 * and softwareUpdateEvent compares them with each published release to decide which releases
	 * count as newer.
	 */
	private static final int m_nVersionMain = 1;
	private static final int m_nVersionSub = 8;
	private static final String m_szVersionDate = "02.12.2021";
	/**
	 * Set to true only by the -d argument in main; the constructor then sends error logging to the
	 * console instead of the log file.
	 */
	private static boolean m_isDebug = false;
	/**
	 * Built once in main before any frame exists; the constructor reads it for the window title,
	 * the splash text and the logger header, so it must be set before an instance is created.
	 */
	private static String m_szVersion;
	/** Base application title */
	private static String m_szTitle = "FMod-IPAXESCTRL configuration application - ";
	/**
	 * Parsed from the build properties and left at 0 when the property is not an integer; a 0 here
	 * makes softwareUpdateEvent ignore build numbers and compare only main and sub versions.
	 */
	private static int m_nBuildNumber = 0;
	
	/** Application frame height */
	private final int nFRAMEHEIGHT = 400;
	/** Application frame width */
	private final int nFRAMEWIDTH = 500;
	
	/**
	 * Path of the error log, built in the constructor from the user's home directory and this
	 * instance's hashCode, so each run writes to its own file name.
	 */
	private final String m_szLogFilename;
	/**
	 * Created in the constructor; windowClosing asks it whether errors were recorded. Marked
	 * transient, so it is left out if the frame is ever serialized.
	 */
	private transient FCOCErrLog m_LogSystem = null;
	/**
	 * True only while an update check started from the Help menu is pending; it lets
	 * softwareUpdateEvent show an up-to-date message for that check while the automatic startup
	 * check stays silent.
	 */
	private boolean m_isCheckUpdUserAsked = false;
	
	/********************************************************************/
	/*** MENUS **********************************************************/
	/********************************************************************/
	private final JMenuItem m_ScanNetMenuItem;
	/**
	 * Menu items are kept as fields because actionPerformed tells them apart by identity; the
	 * close item is enabled only while a device connection exists.
	 */
	private final JMenuItem m_ChangeIPMenuItem;
	private final JMenuItem m_CloseComMenuItem;
	private final JMenuItem m_HelpCheckUpdateMenuItem = new JMenuItem("Check for software update...");
	private final JMenuItem m_HelpOpenLogMenuItem = new JMenuItem("Show application log file...");
	private final JCheckBoxMenuItem m_HelpLogComEnableMenuItem = new JCheckBoxMenuItem
			("Enabled communication log file (on Desktop)");
	private final JMenuItem m_HelpAboutMenuItem;
	
	
	/**
	 * Child windows currently open, kept so that connectToScannedDevice and windowClosing can tell
	 * by identity which window sent an event; each is replaced whenever its menu item is chosen
	 * again.
	 */
	private FCOCScanNetwork m_ScanWindow;
	private FCOCEasyIPChange m_EasyIPChangeWindow;
	
	
	/********************************************************************/
	/*** CONNECTION *****************************************************/
	/********************************************************************/
	/** Status bar */
	private final FCOCStatusBar m_StatusBar = new FCOCStatusBar();
	/** TCP communication message */
	private final JLabel m_TCPComMessage = new JLabel("TCP com state : Disconnected");
	/**
	 * Counts voltage updates after the handshake; only its low four bits are shown, so the bar
	 * cycles through 0 to 15 while reads keep arriving.
	 */
	private int m_nReadCount = 0;
	/**
	 * The range 0 to 15 matches the four-bit mask applied to m_nReadCount in the voltage handler.
	 */
	private final JProgressBar m_ReadCountBar = new JProgressBar(0, 15);
	
	/**
	 * Address used by connectToDevice; it is assigned only in connectToScannedDevice, just before
	 * connecting.
	 */
	private String m_szIPAddress;
	
	/** SyneDex device */
	private FCOCIPDevice m_FModIPAXESCTRL;
	/**
	 * Handshake stage used by dataDevEvtOccured: 0 waits for the type register, 1 waits for the
	 * version, and 2 or more means normal register handling. connectToDevice resets it to 0 for
	 * each new connection.
	 */
	private int m_nInitState = 0;
	
	
	/********************************************************************/
	/*** TABS ***********************************************************/
	/********************************************************************/
	/** Tabbed panel */
	private final JTabbedPane m_TabPanel = new JTabbedPane();
	/** Information panel */
	private final FCOCGridBagJPanel m_InfoPan = new FCOCGridBagJPanel(0, 0, 0, 0);
	
	
	/** Information panel - Version display label */
	private final JLabel m_InfoPanVersionDispLabel = new JLabel();	
	/** Information panel - Voltage display label */
	private final JLabel m_InfoPanVoltageDispLabel = new JLabel();
	/** Information panel - Mode display label */
	private final JLabel m_InfoPanModeDispLabel = new JLabel();
	/** Information panel - LCD contrast display label */
	private final JLabel m_InfoPanLCDContrastDispLabel = new JLabel();
	/** Information panel - Axis 1 MAC address display label */
	private final JLabel m_InfoPanAxis1MACDispLabel = new JLabel();
	/** Information panel - Axis 1 IP address display label */
	private final JLabel m_InfoPanAxis1IPDispLabel = new JLabel();
	/** Information panel - Axis 1 Mode 1 PLS display label */
	private final JLabel m_InfoPanAxis1FloatPLS1DispLabel = new JLabel();
	/** Information panel - Axis 1 Mode 1 HID display label */
	private final JLabel m_InfoPanAxis1FloatHID1DispLabel = new JLabel();
	/** Information panel - Axis 1 Mode 2 PLS display label */
	private final JLabel m_InfoPanAxis1FloatPLS2DispLabel = new JLabel();
	/** Information panel - Axis 1 Mode 2 HID display label */
	private final JLabel m_InfoPanAxis1FloatHID2DispLabel = new JLabel();
	/** Information panel - Axis 1 Mode 3 PLS display label */
	private final JLabel m_InfoPanAxis1FloatPLS3DispLabel = new JLabel();
	/** Information panel - Axis 1 Mode 3 HID display label */
	private final JLabel m_InfoPanAxis1FloatHID3DispLabel = new JLabel();
	/** Information panel - Axis 2 MAC address display label */
	private final JLabel m_InfoPanAxis2MACDispLabel = new JLabel();
	/** Information panel - Axis 2 IP address display label */
	private final JLabel m_InfoPanAxis2IPDispLabel = new JLabel();
	/** Information panel - Axis 2 Mode 1 PLS display label */
	private final JLabel m_InfoPanAxis2FloatPLS1DispLabel = new JLabel();
	/** Information panel - Axis 2 Mode 1 HID display label */
	private final JLabel m_InfoPanAxis2FloatHID1DispLabel = new JLabel();
	/** Information panel - Axis 2 Mode 2 PLS display label */
	private final JLabel m_InfoPanAxis2FloatPLS2DispLabel = new JLabel();
	/** Information panel - Axis 2 Mode 2 HID display label */
	private final JLabel m_InfoPanAxis2FloatHID2DispLabel = new JLabel();
	/** Information panel - Axis 2 Mode 3 PLS display label */
	private final JLabel m_InfoPanAxis2FloatPLS3DispLabel = new JLabel();
	/** Information panel - Axis 2 Mode 3 HID display label */
	private final JLabel m_InfoPanAxis2FloatHID3DispLabel = new JLabel();
	/** Information panel - Axis 3 MAC address display label */
	private final JLabel m_InfoPanAxis3MACDispLabel = new JLabel();
	/** Information panel - Axis 3 IP address display label */
	private final JLabel m_InfoPanAxis3IPDispLabel = new JLabel();
	/** Information panel - Axis 3 Mode 1 PLS display label */
	private final JLabel m_InfoPanAxis3FloatPLS1DispLabel = new JLabel();
	/** Information panel - Axis 3 Mode 1 HID display label */
	private final JLabel m_InfoPanAxis3FloatHID1DispLabel = new JLabel();
	/** Information panel - Axis 3 Mode 2 PLS display label */
	private final JLabel m_InfoPanAxis3FloatPLS2DispLabel = new JLabel();
	/** Information panel - Axis 3 Mode 2 HID display label */
	private final JLabel m_InfoPanAxis3FloatHID2DispLabel = new JLabel();
	/** Information panel - Axis 3 Mode 3 PLS display label */
	private final JLabel m_InfoPanAxis3FloatPLS3DispLabel = new JLabel();
	/** Information panel - Axis 3 Mode 3 HID display label */
	private final JLabel m_InfoPanAxis3FloatHID3DispLabel = new JLabel();
	
	
	/** HID panel */
	private final FCOCGridBagJPanel m_HIDPan = new FCOCGridBagJPanel(0, 0, 0, 0);
	/** HID panel - LCD contrast scrollbar */
	private final JSlider m_HIDPanLCDContrastScrollB = new JSlider(JSlider.HORIZONTAL, 0, 100, 80);
	/** HID panel - LCD contrast display label */
	private final JLabel m_HIDPanLCDContrastDispLabel = new JLabel("--%");
	/** HID panel - LCD contrast saved state label */
	private final JLabel m_HIDPanLCDContrastStateLabel = new JLabel("NA");
	/** HID panel - LCD mode 1 line 0 text field */
	private final JTextField m_HIDPanLCDMode1TextField0
		= new JTextField(new MaxLengthPlainDocument(20), "01234567890123456789", 20);
	/** HID panel - LCD mode 1 line 1 text field */
	private final JTextField m_HIDPanLCDMode1TextField1
		= new JTextField(new MaxLengthPlainDocument(20), "01234567890123456789", 20);
	/** HID panel - LCD mode 1 line 2 text field */
	private final JTextField m_HIDPanLCDMode1TextField2
		= new JTextField(new MaxLengthPlainDocument(20), "01234567890123456789", 20);
	/** HID panel - LCD mode 1 line 3 text field */
	private final JTextField m_HIDPanLCDMode1TextField3
		= new JTextField(new MaxLengthPlainDocument(20), "01234567890123456789", 20);
	/** HID panel - LCD mode 2 line 0 text field */
	private final JTextField m_HIDPanLCDMode2TextField0
		= new JTextField(new MaxLengthPlainDocument(20), "01234567890123456789", 20);
	/** HID panel - LCD mode 2 line 1 text field */
	private final JTextField m_HIDPanLCDMode2TextField1
		= new JTextField(new MaxLengthPlainDocument(20), "01234567890123456789", 20);
	/** HID panel - LCD mode 2 line 2 text field */
	private final JTextField m_HIDPanLCDMode2TextField2
		= new JTextField(new MaxLengthPlainDocument(20), "01234567890123456789", 20);
	/** HID panel - LCD mode 2 line 3 text field */
	private final JTextField m_HIDPanLCDMode2TextField3
		= new JTextField(new MaxLengthPlainDocument(20), "01234567890123456789", 20);
	/** HID panel - LCD mode 3 line 0 text field */
	private final JTextField m_HIDPanLCDMode3TextField0
		= new JTextField(new MaxLengthPlainDocument(20), "01234567890123456789", 20);
	/** HID panel - LCD mode 3 line 1 text field */
	private final JTextField m_HIDPanLCDMode3TextField1
		= new JTextField(new MaxLengthPlainDocument(20), "01234567890123456789", 20);
	/** HID panel - LCD mode 3 line 2 text field */
	private final JTextField m_HIDPanLCDMode3TextField2
		= new JTextField(new MaxLengthPlainDocument(20), "01234567890123456789", 20);
	/** HID panel - LCD mode 3 line 3 text field */
	private final JTextField m_HIDPanLCDMode3TextField3
		= new JTextField(new MaxLengthPlainDocument(20), "01234567890123456789", 20);
	/** HID panel - Send button */
	private final JButton m_HIDPanSendButton = new JButton("Change");
	
	/** Keyboard panel */
	private final FCOCGridBagJPanel m_KeyBPan = new FCOCGridBagJPanel(0, 0, 0, 0);
	/**
	 * Sixteen key-function choices in a four-by-four grid where L is the row and C the column; the
	 * byte index used when reading or writing the keyboard register is row times four plus column,
	 * so L2C1 is byte 9.
	 */
	private final JComboBox<String> m_KeyBPanL0C0Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL0C1Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL0C2Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL0C3Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL1C0Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL1C1Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL1C2Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL1C3Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL2C0Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL2C1Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL2C2Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL2C3Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL3C0Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL3C1Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL3C2Choice = new JComboBox<String>();
	private final JComboBox<String> m_KeyBPanL3C3Choice = new JComboBox<String>();
	/** Keyboard panel - Send button */
	private final JButton m_KeyBPanSendButton = new JButton("Change");
	
	/** Axes panel */
	private final FCOCGridBagJPanel m_AxesPan = new FCOCGridBagJPanel(0, 0, 0, 0);
	/**
	 * Axis MAC fields only display values; checkItemsToEnable disables them again every time it
	 * enables the containers.
	 */
	private final JTextField m_AxesPanAxis1MACDispTF = new JTextField();
	/**
	 * The first three octet spinners allow 0 to 255 and the fourth only 1 to 254; the same ranges
	 * are used for every axis and for the device address on the Parameters tab.
	 */
	private final FCOCSpinner m_AxesPanAxis1IP1Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 0, 255, 1));
	private final FCOCSpinner m_AxesPanAxis1IP2Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 0, 255, 1));
	private final FCOCSpinner m_AxesPanAxis1IP3Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 0, 255, 1));
	private final FCOCSpinner m_AxesPanAxis1IP4Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 1, 254, 1));
	/**
	 * Ratio fields accept an insertion only if the whole text still reads as a decimal number
	 * afterwards, as enforced by FloatValuePlainDocument.
	 */
	private final JTextField m_AxesPanAxis1FloatPLS1DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis1FloatHID1DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis1FloatPLS2DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis1FloatHID2DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis1FloatPLS3DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis1FloatHID3DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
		
	/**
	 * Axis 2 widgets mirror axis 1 and are filled and sent through the same register names with
	 * the axis number changed.
	 */
	private final JTextField m_AxesPanAxis2MACDispTF = new JTextField();
	private final FCOCSpinner m_AxesPanAxis2IP1Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 0, 255, 1));
	private final FCOCSpinner m_AxesPanAxis2IP2Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 0, 255, 1));
	private final FCOCSpinner m_AxesPanAxis2IP3Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 0, 255, 1));
	private final FCOCSpinner m_AxesPanAxis2IP4Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 1, 254, 1));
	private final JTextField m_AxesPanAxis2FloatPLS1DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis2FloatHID1DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis2FloatPLS2DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis2FloatHID2DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis2FloatPLS3DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis2FloatHID3DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	
	/**
	 * Axis 3 widgets follow the same layout and register naming as axes 1 and 2.
	 */
	private final JTextField m_AxesPanAxis3MACDispTF = new JTextField();
	private final FCOCSpinner m_AxesPanAxis3IP1Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 0, 255, 1));
	private final FCOCSpinner m_AxesPanAxis3IP2Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 0, 255, 1));
	private final FCOCSpinner m_AxesPanAxis3IP3Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 0, 255, 1));
	private final FCOCSpinner m_AxesPanAxis3IP4Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 1, 254, 1));
	private final JTextField m_AxesPanAxis3FloatPLS1DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis3FloatHID1DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis3FloatPLS2DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis3FloatHID2DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis3FloatPLS3DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	private final JTextField m_AxesPanAxis3FloatHID3DispTF = new JTextField(new FloatValuePlainDocument(), "", 10);
	
	/** Axes panel - Send button */
	private final JButton m_AxesPanSendButton = new JButton("Change");
	
	/** Parameters panel */
	private final FCOCGridBagJPanel m_ParaPan = new FCOCGridBagJPanel(0, 0, 0, 0);
	/** Parameters panel - Version display label */
	private final JLabel m_ParaPanVersionDispLabel = new JLabel();
	/** Parameters panel - MAC address display label */
	private final JLabel m_ParaPanMACValueLabel = new JLabel();
	/** Parameters panel - IP value 0 Spinner */
	private final FCOCSpinner m_ParaPanIP1Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 0, 255, 1));
	/** Parameters panel - IP value 1 Spinner */
	private final FCOCSpinner m_ParaPanIP2Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 0, 255, 1));
	/** Parameters panel - IP value 2 Spinner */
	private final FCOCSpinner m_ParaPanIP3Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 0, 255, 1));
	/** Parameters panel - IP value 3 Spinner */
	private final FCOCSpinner m_ParaPanIP4Spinner = new FCOCSpinner(new SpinnerNumberModel(1, 1, 254, 1));
	/** Parameters panel - Subnet mask value 0 Spinner */
	private final FCOCSpinner m_ParaPanSNM1Spinner = new FCOCSpinner(new SpinnerNumberModel(255, 0, 255, 1));
	/** Parameters panel - Subnet mask value 1 Spinner */
	private final FCOCSpinner m_ParaPanSNM2Spinner = new FCOCSpinner(new SpinnerNumberModel(255, 0, 255, 1));
	/** Parameters panel - Subnet mask value 2 Spinner */
	private final FCOCSpinner m_ParaPanSNM3Spinner = new FCOCSpinner(new SpinnerNumberModel(255, 0, 255, 1));
	/** Parameters panel - Subnet mask value 3 Spinner */
	private final FCOCSpinner m_ParaPanSNM4Spinner = new FCOCSpinner(new SpinnerNumberModel(255, 0, 255, 1));
	/** Parameters panel - Name text field */
	private final JTextField m_ParaPanNameText =  new JTextField(new MaxLengthPlainDocument(16), "", 16);
	/** Parameters panel - TCP timeout Spinner */
	private final FCOCSpinner m_ParaPanTimeoutSpinner = new FCOCSpinner(new SpinnerNumberModel(30, 30, 255,1));
	/** Parameters panel - change communication button */
	private final JButton m_ParaPanChgCommButton = new JButton("Change");
	/** Parameters panel - Voltage display label */
	private final JLabel m_ParaPanVoltageDispLabel = new JLabel("--V");
	/** Parameters panel - Restore factory parameters message */
	private final String m_szParaPanRestoreFactMessage = "<html><p>Restore all factory parameters ?</p>"
			+ "<p>Communication with the device will be closed and IP address will be reset to default one !</p></html>";
	/** Parameters panel - Restore factory settings button */
	private final JButton m_ParaPanRestoreFactButton = new JButton("Restore factory settings");
	
	
	

	
	/************************************************************************************/
	/** Constructor/Closer *************************************************************/
	/***********************************************************************************/
	
	/**
	 * @brief Constructor of the class.
	 */
	public FCOCIPAxesCtrlApp()
	{
		// The window title joins the fixed base text and the version string that main built before
		// creating the frame.
		super(m_szTitle+m_szVersion);
		
		// getSplashScreen returns null when the program was started without a splash image, so
		// drawing is skipped in that case.
		SplashScreen oSplash = SplashScreen.getSplashScreen();
		if (oSplash == null)
		 System.out.println("SplashScreen.getSplashScreen() returned null");
		else
		{
		  Graphics2D oSplashgGraph2D = oSplash.createGraphics();
			Dimension oSplashDim = oSplash.getSize();
		  if (oSplashgGraph2D == null)
		    System.out.println("SplashgGraph2D is null");
		  else
		  {
		    oSplashgGraph2D.setComposite(AlphaComposite.Clear);
		    oSplashgGraph2D.setPaintMode();
		    oSplashgGraph2D.setColor(new Color(133, 122, 255, 255));
		    oSplashgGraph2D.setFont(new Font(oSplashgGraph2D.getFont().getFontName(), Font.PLAIN, 12));
		    oSplashgGraph2D.drawString(m_szVersion, 10, oSplashDim.height-30);
		    oSplashgGraph2D.drawString("Copyright \u00A9 2002-"+(new GregorianCalendar().get(GregorianCalendar.YEAR))
		    		+" SyneDex S\u00E0rl", 10, oSplashDim.height-10);
		    
		    oSplash.update();
		  }
		}
		
		m_szLogFilename = System.getProperty("user.home")+"/SyneDex_Data/IPAxesCtrlApp_" + hashCode() + ".err.log";
		// Errors go to the log file unless debug mode was chosen with -d, in which case
		// FCOEErrTypes.CONSOLE is used instead.
		FCOEErrTypes oErrType = FCOEErrTypes.FILE;
		if (m_isDebug)
			oErrType = FCOEErrTypes.CONSOLE;
		m_LogSystem = new FCOCErrLog(this, m_szLogFilename, m_szTitle+m_szVersion, oErrType);
		
		// Init menu
		m_ScanNetMenuItem = new JMenuItem("Scan network...", KeyEvent.VK_N);
    // The scan item uses the Alt+N accelerator; the mnemonic passed to the constructor is
    // overwritten by setMnemonic, so S is the mnemonic that applies.
    m_ScanNetMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, java.awt.Event.ALT_MASK));
    m_ScanNetMenuItem.setMnemonic(KeyEvent.VK_S);
    m_ScanNetMenuItem.addActionListener(this);
    
    m_CloseComMenuItem = new JMenuItem("Close connection", KeyEvent.VK_C);
    m_CloseComMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, java.awt.Event.ALT_MASK));
    m_CloseComMenuItem.setMnemonic(KeyEvent.VK_C);
    m_CloseComMenuItem.addActionListener(this);
    // Starts disabled because no device exists yet; connectToDevice enables it once the registers
    // are declared and disconnectFromDevice disables it again.
    m_CloseComMenuItem.setEnabled(false);
    
    m_ChangeIPMenuItem = new JMenuItem("Change IP Address easily...");
    m_ChangeIPMenuItem.setMnemonic(KeyEvent.VK_I);
    m_ChangeIPMenuItem.addActionListener(this);
 
    JMenu ConnectionMenu = new JMenu("Connection");
    ConnectionMenu.add(m_ScanNetMenuItem);
    ConnectionMenu.add(m_CloseComMenuItem);
    ConnectionMenu.add(new JSeparator());
    ConnectionMenu.add(m_ChangeIPMenuItem);
    
    
    m_HelpCheckUpdateMenuItem.addActionListener(this);
    m_HelpOpenLogMenuItem.addActionListener(this);
    // The communication log checkbox is read each time a connection is made and re-applied to a
    // live device whenever it is toggled.
    m_HelpLogComEnableMenuItem.addActionListener(this);
    m_HelpAboutMenuItem = new JMenuItem("About...");
    m_HelpAboutMenuItem.setMnemonic(KeyEvent.VK_A);
    m_HelpAboutMenuItem.addActionListener(this);
    
    JMenu HelpMenu = new JMenu("Help");
    HelpMenu.add(m_HelpOpenLogMenuItem);
    HelpMenu.add(m_HelpLogComEnableMenuItem);
    HelpMenu.add(new JSeparator());
    HelpMenu.add(m_HelpCheckUpdateMenuItem);
    HelpMenu.add(new JSeparator());
    HelpMenu.add(m_HelpAboutMenuItem);
    
    JMenuBar MenuBar = new JMenuBar();
    MenuBar.add(ConnectionMenu);
    MenuBar.add(HelpMenu);
    
    setJMenuBar(MenuBar);
		
			
		/********************************************************************************/
		/*** INFO																																			*/
		/********************************************************************************/
		JPanel InfoPanGenPan = new JPanel(new MigLayout("inset 5", "[25%][100, grow]", ""));
		// The General block uses MigLayout with a label column of a quarter of the width and a
		// growing value column; labels and values share cell rows 2, 3, 4 and 8.
		InfoPanGenPan.setBorder(BorderFactory.createTitledBorder("General"));
		InfoPanGenPan.add(new JLabel("Version (HW/FW):"), "cell 0 2");
		InfoPanGenPan.add(m_InfoPanVersionDispLabel, "cell 1 2");
		InfoPanGenPan.add(new JLabel("Current Input Voltage :"), "cell 0 3");
		InfoPanGenPan.add(m_InfoPanVoltageDispLabel, "cell 1 3");
		InfoPanGenPan.add(new JLabel("Current Mode :"), "cell 0 4");
		InfoPanGenPan.add(m_InfoPanModeDispLabel, "cell 1 4");
		InfoPanGenPan.add(new JLabel("Current LCD contrast :"), "cell 0 8");
		InfoPanGenPan.add(m_InfoPanLCDContrastDispLabel, "cell 1 8");
		
		
		// Row labels sit in column 0, rows 1 to 8, while each axis panel occupies one of columns 1
		// to 3 and spans rows 0 to 8; rows have a fixed 18-pixel height here and inside every axis
		// panel.
		JPanel InfoPanAxesStatePan = new JPanel(new MigLayout("inset 5", "[25%, grow]", "[18!]"));
		InfoPanAxesStatePan.setBorder(BorderFactory.createTitledBorder("Axes state"));
		InfoPanAxesStatePan.add(new JLabel("MAC address :"), "cell 0 1");
		InfoPanAxesStatePan.add(new JLabel("IP address"), "cell 0 2");
		InfoPanAxesStatePan.add(new JLabel("Display ratio Mode 1:"), "cell 0 3");
		InfoPanAxesStatePan.add(new JLabel("HID ratio Mode 1:"), "cell 0 4");
		InfoPanAxesStatePan.add(new JLabel("Display ratio Mode 2:"), "cell 0 5");
		InfoPanAxesStatePan.add(new JLabel("HID ratio Mode 2:"), "cell 0 6");
		InfoPanAxesStatePan.add(new JLabel("Display ratio Mode 3:"), "cell 0 7");
		InfoPanAxesStatePan.add(new JLabel("HID ratio Mode 3:"), "cell 0 8");
		
		// Each axis column stacks eight value labels in the same order as the row labels on the
		// left: MAC, IP, then display and HID ratios for modes 1 to 3. dataDevEvtOccured fills
		// them.
		JPanel InfoPanAxis1Pan = new JPanel(new MigLayout("inset 2", "[115!]", "[18!]"));
		InfoPanAxis1Pan.setBorder(BorderFactory.createTitledBorder("Axis 1"));
		InfoPanAxis1Pan.add(m_InfoPanAxis1MACDispLabel, "cell 0 0");
		InfoPanAxis1Pan.add(m_InfoPanAxis1IPDispLabel, "cell 0 1");
		InfoPanAxis1Pan.add(m_InfoPanAxis1FloatPLS1DispLabel, "cell 0 2");
		InfoPanAxis1Pan.add(m_InfoPanAxis1FloatHID1DispLabel, "cell 0 3");
		InfoPanAxis1Pan.add(m_InfoPanAxis1FloatPLS2DispLabel, "cell 0 4");
		InfoPanAxis1Pan.add(m_InfoPanAxis1FloatHID2DispLabel, "cell 0 5");
		InfoPanAxis1Pan.add(m_InfoPanAxis1FloatPLS3DispLabel, "cell 0 6");
		InfoPanAxis1Pan.add(m_InfoPanAxis1FloatHID3DispLabel, "cell 0 7");
		InfoPanAxesStatePan.add(InfoPanAxis1Pan, "cell 1 0, span 1 9");
		
		JPanel InfoPanAxis2Pan = new JPanel(new MigLayout("inset 2", "[115!]", "[18!]"));
		InfoPanAxis2Pan.setBorder(BorderFactory.createTitledBorder("Axis 2"));
		InfoPanAxis2Pan.add(m_InfoPanAxis2MACDispLabel, "cell 0 0");
		InfoPanAxis2Pan.add(m_InfoPanAxis2IPDispLabel, "cell 0 1");
		InfoPanAxis2Pan.add(m_InfoPanAxis2FloatPLS1DispLabel, "cell 0 2");
		InfoPanAxis2Pan.add(m_InfoPanAxis2FloatHID1DispLabel, "cell 0 3");
		InfoPanAxis2Pan.add(m_InfoPanAxis2FloatPLS2DispLabel, "cell 0 4");
		InfoPanAxis2Pan.add(m_InfoPanAxis2FloatHID2DispLabel, "cell 0 5");
		InfoPanAxis2Pan.add(m_InfoPanAxis2FloatPLS3DispLabel, "cell 0 6");
		InfoPanAxis2Pan.add(m_InfoPanAxis2FloatHID3DispLabel, "cell 0 7");
		InfoPanAxesStatePan.add(InfoPanAxis2Pan, "cell 2 0, span 1 9");
		
		JPanel InfoPanAxis3Pan = new JPanel(new MigLayout("inset 2", "[115!]", "[18!]"));
		InfoPanAxis3Pan.setBorder(BorderFactory.createTitledBorder("Axis 3"));
		InfoPanAxis3Pan.add(m_InfoPanAxis3MACDispLabel, "cell 0 0");
		InfoPanAxis3Pan.add(m_InfoPanAxis3IPDispLabel, "cell 0 1");
		InfoPanAxis3Pan.add(m_InfoPanAxis3FloatPLS1DispLabel, "cell 0 2");
		InfoPanAxis3Pan.add(m_InfoPanAxis3FloatHID1DispLabel, "cell 0 3");
		InfoPanAxis3Pan.add(m_InfoPanAxis3FloatPLS2DispLabel, "cell 0 4");
		InfoPanAxis3Pan.add(m_InfoPanAxis3FloatHID2DispLabel, "cell 0 5");
		InfoPanAxis3Pan.add(m_InfoPanAxis3FloatPLS3DispLabel, "cell 0 6");
		InfoPanAxis3Pan.add(m_InfoPanAxis3FloatHID3DispLabel, "cell 0 7");
		InfoPanAxesStatePan.add(InfoPanAxis3Pan, "cell 3 0, span 1 9");
												
		FCOCGridBagJPanel InfoPan = new FCOCGridBagJPanel(1, 2, 1, 2);
		InfoPan.add(InfoPanGenPan, 0, 0, 2, 1, 0, 10, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTH);
		InfoPan.add(InfoPanAxesStatePan, 0, 1, 1, 1, 10, 10,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
			
		m_InfoPan.add(InfoPan, 0, 0, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		
		
		/********************************************************************************/
		/*** HID 		 																																	*/
		/********************************************************************************/
		JPanel HIDPanLCDContratPan = new JPanel(new MigLayout("inset 5", "[grow][20!][60!, right]", ""));
		HIDPanLCDContratPan.setBorder(BorderFactory.createTitledBorder("LCD contrast"));
		// Slider range 0 to 100 starting at 80; the label beside it shows the percentage and the
		// state label shows whether the current value was saved on the device.
		HIDPanLCDContratPan.add(m_HIDPanLCDContrastScrollB, "grow");
		HIDPanLCDContratPan.add(m_HIDPanLCDContrastDispLabel);
		HIDPanLCDContratPan.add(m_HIDPanLCDContrastStateLabel);
		
		// Three equal columns, one per display mode, each holding four 20-character line fields.
		JPanel HIDPanLCDTextsPan = new JPanel(new MigLayout("inset 5", "[33%][33%][33%]", ""));
		HIDPanLCDTextsPan.setBorder(BorderFactory.createTitledBorder("LCD Texts"));
		
		// All twelve line fields switch to the fixed-pitch Courier font at their current size, so
		// the 20-character lines keep their columns aligned while editing.
		int nFontSize = m_HIDPanLCDMode1TextField0.getFont().getSize();
		m_HIDPanLCDMode1TextField0.setFont(new Font("Courier", Font.PLAIN, nFontSize));
		m_HIDPanLCDMode1TextField1.setFont(new Font("Courier", Font.PLAIN, nFontSize));
		m_HIDPanLCDMode1TextField2.setFont(new Font("Courier", Font.PLAIN, nFontSize));
		m_HIDPanLCDMode1TextField3.setFont(new Font("Courier", Font.PLAIN, nFontSize));
		m_HIDPanLCDMode2TextField0.setFont(new Font("Courier", Font.PLAIN, nFontSize));
		m_HIDPanLCDMode2TextField1.setFont(new Font("Courier", Font.PLAIN, nFontSize));
		m_HIDPanLCDMode2TextField2.setFont(new Font("Courier", Font.PLAIN, nFontSize));
		m_HIDPanLCDMode2TextField3.setFont(new Font("Courier", Font.PLAIN, nFontSize));
		m_HIDPanLCDMode3TextField0.setFont(new Font("Courier", Font.PLAIN, nFontSize));
		m_HIDPanLCDMode3TextField1.setFont(new Font("Courier", Font.PLAIN, nFontSize));
		m_HIDPanLCDMode3TextField2.setFont(new Font("Courier", Font.PLAIN, nFontSize));
		m_HIDPanLCDMode3TextField3.setFont(new Font("Courier", Font.PLAIN, nFontSize));
		
		// A single full-width column; wrap after each of the first three fields places the four
		// lines one under another.
		JPanel HIDPanLCDTextM1Pan = new JPanel(new MigLayout("inset 5", "[100%]", ""));
		HIDPanLCDTextM1Pan.setBorder(BorderFactory.createTitledBorder("Mode 1"));
		HIDPanLCDTextM1Pan.add(m_HIDPanLCDMode1TextField0, "growx, wrap");
		HIDPanLCDTextM1Pan.add(m_HIDPanLCDMode1TextField1, "growx, wrap");
		HIDPanLCDTextM1Pan.add(m_HIDPanLCDMode1TextField2, "growx, wrap");
		HIDPanLCDTextM1Pan.add(m_HIDPanLCDMode1TextField3, "growx");
		HIDPanLCDTextsPan.add(HIDPanLCDTextM1Pan, "growx");
		
		JPanel HIDPanLCDTextM2Pan = new JPanel(new MigLayout("inset 5", "[100%]", ""));
		HIDPanLCDTextM2Pan.setBorder(BorderFactory.createTitledBorder("Mode 2"));
		HIDPanLCDTextM2Pan.add(m_HIDPanLCDMode2TextField0, "growx, wrap");
		HIDPanLCDTextM2Pan.add(m_HIDPanLCDMode2TextField1, "growx, wrap");
		HIDPanLCDTextM2Pan.add(m_HIDPanLCDMode2TextField2, "growx, wrap");
		HIDPanLCDTextM2Pan.add(m_HIDPanLCDMode2TextField3, "growx");
		HIDPanLCDTextsPan.add(HIDPanLCDTextM2Pan, "growx");
		
		JPanel HIDPanLCDTextM3Pan = new JPanel(new MigLayout("inset 5", "[100%]", ""));
		HIDPanLCDTextM3Pan.setBorder(BorderFactory.createTitledBorder("Mode 3"));
		HIDPanLCDTextM3Pan.add(m_HIDPanLCDMode3TextField0, "growx, wrap");
		HIDPanLCDTextM3Pan.add(m_HIDPanLCDMode3TextField1, "growx, wrap");
		HIDPanLCDTextM3Pan.add(m_HIDPanLCDMode3TextField2, "growx, wrap");
		HIDPanLCDTextM3Pan.add(m_HIDPanLCDMode3TextField3, "growx");
		HIDPanLCDTextsPan.add(HIDPanLCDTextM3Pan, "growx");
		
		FCOCGridBagJPanel HIDPan = new FCOCGridBagJPanel(1, 2, 1, 2);
		HIDPan.add(HIDPanLCDContratPan, 0, 0, 2, 1, 0, 10, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTH);
		HIDPan.add(HIDPanLCDTextsPan, 0, 1, 1, 1, 10, 10,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		HIDPan.add(m_HIDPanSendButton, 0, 2, 1, 1, 10, 10,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
			
		m_HIDPan.add(HIDPan, 0, 0, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		
		// Slider changes go to stateChanged, which writes the contrast to the device at once; the
		// Change button writes the texts and contrast and then saves.
		m_HIDPanLCDContrastScrollB.addChangeListener(this);
		m_HIDPanSendButton.addActionListener(this);
		
		
		
		/********************************************************************************/
		/*** Keyboard																																*/
		/********************************************************************************/
		FCOCGridBagJPanel KeyBPan = new FCOCGridBagJPanel(5, 5, 5, 5);
		// Keys are laid out as letters A to P in rows of four: label rows 1, 3, 5 and 7 and combo
		// rows 2, 4, 6 and 8, so combo LrCc sits at column c, row 2r+2, under its letter.
		KeyBPan.add(new JLabel("A", JLabel.CENTER), 0, 1, 1, 1,25,0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL0C0Choice, 0, 2, 1, 1, 25, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("B", JLabel.CENTER), 1, 1, 1, 1, 25, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL0C1Choice, 1, 2, 1, 1, 25, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("C", JLabel.CENTER), 2, 1, 1, 1, 25, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL0C2Choice, 2, 2, 1, 1, 25, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("D", JLabel.CENTER), 3, 1, 1, 1, 25, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL0C3Choice, 3, 2, 1, 1, 25, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("E", JLabel.CENTER), 0, 3, 1, 1, 25, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL1C0Choice, 0, 4, 1, 1, 0, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("F", JLabel.CENTER), 1, 3, 1, 1, 25, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL1C1Choice, 1, 4, 1, 1, 0, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("G", JLabel.CENTER), 2, 3, 1, 1, 25, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL1C2Choice, 2, 4, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("H", JLabel.CENTER), 3, 3, 1, 1, 25, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL1C3Choice, 3, 4, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("I", JLabel.CENTER), 0, 5, 1, 1, 25, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL2C0Choice, 0, 6, 1, 1, 0, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("J", JLabel.CENTER), 1, 5, 1, 1, 25, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL2C1Choice, 1, 6, 1, 1, 0, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("K", JLabel.CENTER), 2, 5, 1, 1, 25, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL2C2Choice, 2, 6, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("L", JLabel.CENTER), 3, 5, 1, 1, 25, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL2C3Choice, 3, 6, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("M", JLabel.CENTER), 0, 7, 1, 1, 25, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL3C0Choice, 0, 8, 1, 1, 0, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("N", JLabel.CENTER), 1, 7, 1, 1, 25, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL3C1Choice, 1, 8, 1, 1, 0, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("O", JLabel.CENTER), 2, 7, 1, 1, 25, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL3C2Choice, 2, 8, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(new JLabel("P", JLabel.CENTER), 3, 7, 1, 1, 25, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		KeyBPan.add(m_KeyBPanL3C3Choice, 3, 8, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER);
		// The Change button spans all four columns under the key grid.
		KeyBPan.add(m_KeyBPanSendButton, 0, 9, 4, 1, 0, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST);
					
		m_KeyBPan.add(KeyBPan, 0, 0, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		m_KeyBPanSendButton.addActionListener(this);
		
		// Every combo gets the same 54-entry list, in which the list index equals the function
		// code exchanged with the device.
		buildKeyboardListe(m_KeyBPanL0C0Choice);
		buildKeyboardListe(m_KeyBPanL0C1Choice);
		buildKeyboardListe(m_KeyBPanL0C2Choice);
		buildKeyboardListe(m_KeyBPanL0C3Choice);
		buildKeyboardListe(m_KeyBPanL1C0Choice);
		buildKeyboardListe(m_KeyBPanL1C1Choice);
		buildKeyboardListe(m_KeyBPanL1C2Choice);
		buildKeyboardListe(m_KeyBPanL1C3Choice);
		buildKeyboardListe(m_KeyBPanL2C0Choice);
		buildKeyboardListe(m_KeyBPanL2C1Choice);
		buildKeyboardListe(m_KeyBPanL2C2Choice);
		buildKeyboardListe(m_KeyBPanL2C3Choice);
		buildKeyboardListe(m_KeyBPanL3C0Choice);
		buildKeyboardListe(m_KeyBPanL3C1Choice);
		buildKeyboardListe(m_KeyBPanL3C2Choice);
		buildKeyboardListe(m_KeyBPanL3C3Choice);
		
		
		/********************************************************************************/
		/*** Axes 		 																																*/
		/********************************************************************************/
		JPanel AxesPanAxesConfigPan = new JPanel(new MigLayout("inset 5", "[25%, grow]", "[20:]"));
		// Same structure as the Info axes block but with editable widgets: a MAC text field, four
		// octet spinners and six ratio fields per axis, with rows at least 20 pixels high.
		AxesPanAxesConfigPan.setBorder(BorderFactory.createTitledBorder("Axes configuration"));
		AxesPanAxesConfigPan.add(new JLabel("MAC address :"), "cell 0 1");
		AxesPanAxesConfigPan.add(new JLabel("IP address"), "cell 0 2");
		AxesPanAxesConfigPan.add(new JLabel("Display ratio (Mode 1):"), "cell 0 3");
		AxesPanAxesConfigPan.add(new JLabel("HID ratio (Mode 1):"), "cell 0 4");
		AxesPanAxesConfigPan.add(new JLabel("Display ratio (Mode 2):"), "cell 0 5");
		AxesPanAxesConfigPan.add(new JLabel("HID ratio (Mode 2):"), "cell 0 6");
		AxesPanAxesConfigPan.add(new JLabel("Display ratio (Mode 3):"), "cell 0 7");
		AxesPanAxesConfigPan.add(new JLabel("HID ratio (Mode 3):"), "cell 0 8");
		
		JPanel AxesPanAxis1Pan = new JPanel(new MigLayout("inset 2", "[115]", "[20:]"));
		AxesPanAxis1Pan.setBorder(BorderFactory.createTitledBorder("Axis 1"));
		AxesPanAxis1Pan.add(m_AxesPanAxis1MACDispTF, "cell 0 0, growx");
		// Octet row with four equal columns separated by 2-pixel gaps; IP1, on the left, holds the
		// first dotted octet.
		JPanel Axis1IPPan = new JPanel(new MigLayout("Inset 0", "[25%]2[25%]2[25%]2[25%]", "[20:]"));
		Axis1IPPan.add(m_AxesPanAxis1IP1Spinner, "growx");
		Axis1IPPan.add(m_AxesPanAxis1IP2Spinner, "growx");
		Axis1IPPan.add(m_AxesPanAxis1IP3Spinner, "growx");
		Axis1IPPan.add(m_AxesPanAxis1IP4Spinner, "growx");
		AxesPanAxis1Pan.add(Axis1IPPan, "cell 0 1, growx");
		AxesPanAxis1Pan.add(m_AxesPanAxis1FloatPLS1DispTF, "cell 0 2, growx");
		AxesPanAxis1Pan.add(m_AxesPanAxis1FloatHID1DispTF, "cell 0 3, growx");
		AxesPanAxis1Pan.add(m_AxesPanAxis1FloatPLS2DispTF, "cell 0 4, growx");
		AxesPanAxis1Pan.add(m_AxesPanAxis1FloatHID2DispTF, "cell 0 5, growx");
		AxesPanAxis1Pan.add(m_AxesPanAxis1FloatPLS3DispTF, "cell 0 6, growx");
		AxesPanAxis1Pan.add(m_AxesPanAxis1FloatHID3DispTF, "cell 0 7, growx");
		// Axis panels take columns 1 to 3 and span rows 0 to 8, beside the label column.
		AxesPanAxesConfigPan.add(AxesPanAxis1Pan, "cell 1 0, span 1 9");
		
		JPanel AxesPanAxis2Pan = new JPanel(new MigLayout("inset 2", "[115]", "[20:]"));
		AxesPanAxis2Pan.setBorder(BorderFactory.createTitledBorder("Axis 2"));
		AxesPanAxis2Pan.add(m_AxesPanAxis2MACDispTF, "cell 0 0, growx");
		JPanel Axis2IPPan = new JPanel(new MigLayout("Inset 0", "[25%]2[25%]2[25%]2[25%]", "[20:]"));
		Axis2IPPan.add(m_AxesPanAxis2IP1Spinner, "growx");
		Axis2IPPan.add(m_AxesPanAxis2IP2Spinner, "growx");
		Axis2IPPan.add(m_AxesPanAxis2IP3Spinner, "growx");
		Axis2IPPan.add(m_AxesPanAxis2IP4Spinner, "growx");
		AxesPanAxis2Pan.add(Axis2IPPan, "cell 0 1, growx");
		AxesPanAxis2Pan.add(m_AxesPanAxis2FloatPLS1DispTF, "cell 0 2, growx");
		AxesPanAxis2Pan.add(m_AxesPanAxis2FloatHID1DispTF, "cell 0 3, growx");
		AxesPanAxis2Pan.add(m_AxesPanAxis2FloatPLS2DispTF, "cell 0 4, growx");
		AxesPanAxis2Pan.add(m_AxesPanAxis2FloatHID2DispTF, "cell 0 5, growx");
		AxesPanAxis2Pan.add(m_AxesPanAxis2FloatPLS3DispTF, "cell 0 6, growx");
		AxesPanAxis2Pan.add(m_AxesPanAxis2FloatHID3DispTF, "cell 0 7, growx");
		AxesPanAxesConfigPan.add(AxesPanAxis2Pan, "cell 2 0, span 1 9");
		
		JPanel AxesPanAxis3Pan = new JPanel(new MigLayout("inset 2", "[115]", "[20:]"));
		AxesPanAxis3Pan.setBorder(BorderFactory.createTitledBorder("Axis 3"));
		AxesPanAxis3Pan.add(m_AxesPanAxis3MACDispTF, "cell 0 0, growx");
		JPanel Axis3IPPan = new JPanel(new MigLayout("Inset 0", "[25%]2[25%]2[25%]2[25%]", "[20:]"));
		Axis3IPPan.add(m_AxesPanAxis3IP1Spinner, "growx");
		Axis3IPPan.add(m_AxesPanAxis3IP2Spinner, "growx");
		Axis3IPPan.add(m_AxesPanAxis3IP3Spinner, "growx");
		Axis3IPPan.add(m_AxesPanAxis3IP4Spinner, "growx");
		AxesPanAxis3Pan.add(Axis3IPPan, "cell 0 1, growx");
		AxesPanAxis3Pan.add(m_AxesPanAxis3FloatPLS1DispTF, "cell 0 2, growx");
		AxesPanAxis3Pan.add(m_AxesPanAxis3FloatHID1DispTF, "cell 0 3, growx");
		AxesPanAxis3Pan.add(m_AxesPanAxis3FloatPLS2DispTF, "cell 0 4, growx");
		AxesPanAxis3Pan.add(m_AxesPanAxis3FloatHID2DispTF, "cell 0 5, growx");
		AxesPanAxis3Pan.add(m_AxesPanAxis3FloatPLS3DispTF, "cell 0 6, growx");
		AxesPanAxis3Pan.add(m_AxesPanAxis3FloatHID3DispTF, "cell 0 7, growx");
		AxesPanAxesConfigPan.add(AxesPanAxis3Pan, "cell 3 0, span 1 9");
												
				
		FCOCGridBagJPanel AxesPan = new FCOCGridBagJPanel(1, 2, 1, 2);

		
		AxesPan.add(AxesPanAxesConfigPan, 0, 0, 2, 1, 0, 10, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTH);
		AxesPan.add(m_AxesPanSendButton, 0, 1, 1, 1, 10, 10,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		m_AxesPan.add(AxesPan, 0, 0, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		m_AxesPanSendButton.addActionListener(this);
		
		
		/********************************************************************************/
		/*** PARAMETERS																																*/
		/********************************************************************************/
		RegDefFocusTraversalPolicy ParaPanFocPol = new RegDefFocusTraversalPolicy();
		
		// Only the Parameters tab gets a custom focus policy; components are registered with
		// ParaPanFocPol in the order Tab should visit them: IP octets, mask octets, name, timeout,
		// then the Change button.
		FCOCGridBagJPanel ParaPanCom = new FCOCGridBagJPanel(1, 2, 1, 2);
		ParaPanCom.add(new JLabel("Rev (HW/FW) :"), 0, 1, 1, 1);
		ParaPanCom.add(m_ParaPanVersionDispLabel, 1, 1, 4, 1);
		ParaPanCom.add(new JLabel("MAC address : "), 0, 2, 1, 1);
		ParaPanCom.add(m_ParaPanMACValueLabel, 1, 2, 4, 1);
		ParaPanCom.add(new JLabel("IP Address :"),
					0, 3, 1, 1,
					20, 10);
		// Each octet spinner gets its own column, 1 to 4, with the row label in column 0.
		ParaPanCom.add(m_ParaPanIP1Spinner, 1, 3, 1, 1, 12, 0);
		ParaPanCom.add(m_ParaPanIP2Spinner, 2, 3, 1, 1, 12, 0);
		ParaPanCom.add(m_ParaPanIP3Spinner, 3, 3, 1, 1, 12, 0);
		ParaPanCom.add(m_ParaPanIP4Spinner, 4, 3, 1, 1, 12, 0);
		// For spinners the editor's text field is registered, since that text field, not the
		// spinner itself, is what receives keyboard focus.
		ParaPanFocPol.addComponent(((JSpinner.DefaultEditor)m_ParaPanIP1Spinner.getEditor()).getTextField());
		ParaPanFocPol.addComponent(((JSpinner.DefaultEditor)m_ParaPanIP2Spinner.getEditor()).getTextField());
		ParaPanFocPol.addComponent(((JSpinner.DefaultEditor)m_ParaPanIP3Spinner.getEditor()).getTextField());
		ParaPanFocPol.addComponent(((JSpinner.DefaultEditor)m_ParaPanIP4Spinner.getEditor()).getTextField());
		
		
		ParaPanCom.add(new JLabel("Subnet mask :"), 0, 4, 1, 1,
					20, 10);
		ParaPanCom.add(m_ParaPanSNM1Spinner, 1, 4, 1, 1, 12, 0);
		ParaPanCom.add(m_ParaPanSNM2Spinner, 2, 4, 1, 1, 12, 0);
		ParaPanCom.add(m_ParaPanSNM3Spinner, 3, 4, 1, 1, 12, 0);
		ParaPanCom.add(m_ParaPanSNM4Spinner, 4, 4, 1, 1, 12, 0);
		ParaPanFocPol.addComponent(((JSpinner.DefaultEditor)m_ParaPanSNM1Spinner.getEditor()).getTextField());
		ParaPanFocPol.addComponent(((JSpinner.DefaultEditor)m_ParaPanSNM2Spinner.getEditor()).getTextField());
		ParaPanFocPol.addComponent(((JSpinner.DefaultEditor)m_ParaPanSNM3Spinner.getEditor()).getTextField());
		ParaPanFocPol.addComponent(((JSpinner.DefaultEditor)m_ParaPanSNM4Spinner.getEditor()).getTextField());
		
		
		ParaPanCom.add(new JLabel("Device name : "), 0, 6, 1, 1);
		ParaPanCom.add(m_ParaPanNameText, 1, 6, 4, 1);
		ParaPanFocPol.addComponent(m_ParaPanNameText);
		// Focusing the name field selects its whole content, so typing replaces the existing name
		// instead of inserting into it.
		setContentToBeSelected(m_ParaPanNameText);
		
		ParaPanCom.add(new JLabel("TCP timeout : "), 0, 7, 1, 1);
		ParaPanCom.add(m_ParaPanTimeoutSpinner, 1, 7, 4, 1);
		ParaPanFocPol
			.addComponent(((JSpinner.DefaultEditor)m_ParaPanTimeoutSpinner.getEditor()).getTextField());
		
		
		// The Change button sits in column 5 and spans rows 3 to 7, beside all the fields it
		// submits.
		ParaPanCom.add(m_ParaPanChgCommButton, 5, 3, 1, 5,36,0
				 , GridBagConstraints.BOTH
				 , GridBagConstraints.CENTER);
		m_ParaPanChgCommButton.addActionListener(this);
		ParaPanFocPol.addComponent(m_ParaPanChgCommButton);
		
		JPanel ParaPanVoltage = new JPanel(new MigLayout("insets 5", "[40!][100, grow]"));
		ParaPanVoltage.add(new JLabel("Current input voltage:"), "span 3 1");
		ParaPanVoltage.add(m_ParaPanVoltageDispLabel, "growx, wrap");
		
		FCOCGridBagJPanel ParaButtonsPan = new FCOCGridBagJPanel(1, 1, 1, 1);
		ParaButtonsPan.add(m_ParaPanRestoreFactButton,0,1);
		m_ParaPanRestoreFactButton.addActionListener(this);
		
		ParaPanCom.setBorder(BorderFactory.createTitledBorder("Communication parameters"));
		ParaPanVoltage.setBorder(BorderFactory.createTitledBorder("Voltage"));
		ParaButtonsPan.setBorder(BorderFactory.createTitledBorder("Default parameters"));
		
		FCOCGridBagJPanel ParaPan = new FCOCGridBagJPanel(1, 2, 1, 2);
		ParaPan.add(ParaPanCom, 0, 0, 2, 1, 0, 10, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTH);
		ParaPan.add(ParaPanVoltage, 0, 1, 1, 1, 10, 10,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		ParaPan.add(ParaButtonsPan, 0, 3, 2, 1, 0, 10,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
	
		m_ParaPan.add(ParaPan, 0, 0, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTH);
		// Making ParaPan a focus cycle root keeps Tab traversal inside it and applies
		// ParaPanFocPol to its components.
		ParaPan.setFocusTraversalPolicy(ParaPanFocPol);
		ParaPan.setFocusCycleRoot(true);
		
		
		/********************************************************************************/
		/*** TABS																																		*/
		/********************************************************************************/
		m_InfoPan.setName("Device current state");
		m_HIDPan.setName("HID parameters");
		m_AxesPan.setName("Axis parameters");
		m_KeyBPan.setName("Keyboard parameters");
		m_ParaPan.setName("Other parameters");

		
		
		// JTabbedPane.add(Component) uses each component's name as its tab title, so the setName
		// calls above must run first; tab order follows the add order, and stateChanged recognises
		// tabs by comparing the selected component with these fields.
		m_TabPanel.add(m_InfoPan);
		m_TabPanel.add(m_HIDPan);
		m_TabPanel.add(m_AxesPan);
		m_TabPanel.add(m_KeyBPan);
		m_TabPanel.add(m_ParaPan);
				
		
		m_StatusBar.addJComponent(m_TCPComMessage);
		// Init Events counter
		m_ReadCountBar.setStringPainted(true);
		m_ReadCountBar.setString("Evt");
		// The event bar takes the label's preferred height with a fixed width of 40 pixels.
		Dimension EvtBarSize = m_TCPComMessage.getPreferredSize();
		EvtBarSize.width = 40;
		m_ReadCountBar.setPreferredSize(EvtBarSize);
		m_StatusBar.addJComponent(m_ReadCountBar);
		
		// The frame listens to its own window events; windowClosing handles the exit because main
		// sets DO_NOTHING_ON_CLOSE.
		addWindowListener(this);
		
		FCOCGridBagJPanel MainPanel = new FCOCGridBagJPanel(1, 1, 1, 1);
		MainPanel.add(m_TabPanel, 0, 0, 1, 1, 10, 10, GridBagConstraints.BOTH,
				GridBagConstraints.WEST);
		MainPanel.add(m_StatusBar, 0, 1, 1, 1, 10, 0);
		add(MainPanel);
		// Called while no device exists, so every tab starts disabled until a connection passes
		// the handshake.
		checkItemsToEnable();
		// Tab changes reach stateChanged from here on; while no device is connected that method
		// does nothing, so switching tabs only triggers reads after connecting.
		m_TabPanel.getModel().addChangeListener(this);
		
		// Minimum height is 400 pixels or the screen height minus 40, whichever is smaller: on a
		// 1080-pixel screen it stays 400, on a 420-pixel screen it becomes 380. Minimum width is
		// always 500.
		Dimension DisplayDim = Toolkit.getDefaultToolkit().getScreenSize();
		int nHeight = nFRAMEHEIGHT;
		if (DisplayDim.height-40 < nFRAMEHEIGHT)
			nHeight = DisplayDim.height-40;
		setMinimumSize(new Dimension(nFRAMEWIDTH, nHeight));
		
		setResizable(true);
		// The frame is centred, packed to at least its minimum size and only then shown.
		FCOCUtils.centerFrame(this);
		pack();
		setVisible(true);
		// The splash is closed only after the frame has become visible.
		if (oSplash != null)
			if (oSplash.isVisible())
				oSplash.close();
		// Starts the automatic update check with this frame as the FCOICheckSWCallback; its
		// results go to softwareUpdateEvent, and with m_isCheckUpdUserAsked still false no message
		// appears when the software is current.
		new FCOCCheckSWUpdate(null, this);
	} // Constructor
	
	
	/**
	 * @brief Program main entry point.
	 * @param args Parameters line arguments.
	 */
	public static void main(String[] args)
	{
		// Only -d is accepted; any other argument prints the usage text to stderr and exits with
		// status -1 before a window is created. With no arguments nothing is changed.
		if (args.length > 0)
		{
			for (int i = 0; i < args.length; i++)
			{
				if (args[i].equals("-d"))
					m_isDebug = true;
				else
				{
					System.err.println(args[i]+" is not a valid argument !");
					System.err.println("");
					System.err.println("Valid arguments are:");
					System.err.println("-d for developpement version.");
					System.err.println("");
					System.exit(-1);
				}
			}
		}
		
		// Retrieve build information from properties file
		ResourceBundle BuildNumProp = ResourceBundle.getBundle("build");
		// build.number is read from the build resource bundle; if that bundle is missing,
		// getBundle throws and main stops here.
		String szBuildNumber = (String) BuildNumProp.getObject("build.number");
		try
		{
			// A non-numeric build number leaves m_nBuildNumber at 0, yet the raw text still
			// appears in the version string below.
			m_nBuildNumber = Integer.parseInt(szBuildNumber);
		}
		catch(NumberFormatException oException){ /* Do nothing */ }
		
		// With build number 57 the string starts Version 1.8.57, followed by the version date in
		// parentheses.
		m_szVersion = "Version "+m_nVersionMain+'.'+m_nVersionSub+'.'+szBuildNumber+" ("+m_szVersionDate+")";
	  // Look and feel and frame creation run on the event thread; the look and feel is set first
	  // so the frame's components are created with it.
	  SwingUtilities.invokeLater(new Runnable()
	  {
	    public void run()
	    {
		      try
		      {
		        // Use the FlatLaf light look and feel
		  	    UIManager.setLookAndFeel(new FlatLightLaf());
		      }
		      catch (Exception ex)
		      {
			    // If FlatLaf cannot be installed, Metal is tried; a second failure is ignored and
			    // the default look and feel stays.
			    System.err.println("Failed to initialize LaF");
		        try{
		  	      // If FlatLaf failed, fall back to the Metal look and feel
		  	      UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		        }
		        catch(Exception e){/* Dont' care */}
		      }
		      
		      FCOCIPAxesCtrlApp App = new FCOCIPAxesCtrlApp();
		      // DO_NOTHING_ON_CLOSE leaves closing entirely to windowClosing, which disconnects,
		      // reports logged errors and exits.
		      App.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	    }
		});
	} // main


	
	/**
	 * @brief Open connection.
	 */
	private void connectToDevice()
	{
		// Any previous device must already be released; connectToScannedDevice calls
		// disconnectFromDevice first. Autoread starts suspended, so periodic reads begin only
		// after the version reply in dataDevEvtOccured resumes them.
		m_FModIPAXESCTRL = new FCOCIPDevice(new FCOCPortTCP(m_szIPAddress),
				32);
		// As the FCOIDeviceEvent listener, this frame receives comDevEvtOccured for connection
		// states and dataDevEvtOccured for register values.
		m_FModIPAXESCTRL.addDeviceListener(this);
		m_FModIPAXESCTRL.setDebugLogEnabled(m_HelpLogComEnableMenuItem.isSelected());
		
		m_FModIPAXESCTRL.setAutoreadSupended(true);
		m_FModIPAXESCTRL.setThreadLoopTime(250);
		// Add available registers
		try
		{
			// Each constant of FCOEIPAxesCtrlRegisters is declared with its name, address, size,
			// access and data types and autoread flag; all later reads and writes refer to
			// registers by these enum names as strings.
			for (FCOEIPAxesCtrlRegisters RegDef : FCOEIPAxesCtrlRegisters.values())
			{
				m_FModIPAXESCTRL.addRegister(RegDef.toString(), RegDef.m_nRegAdd, RegDef.m_nRegSize, RegDef.m_oAT,
						RegDef.m_oDT, RegDef.m_isAutoReadEnabled);				
			}
			// Reached only if every register was added; an exception leaves the close item
			// disabled even though the device object exists.
			m_CloseComMenuItem.setEnabled(true);
		}
		catch (Exception e)
		{
			System.err.println("Exception : Create SyneDex device failed ("+e.getLocalizedMessage()+")" );
		}
		
		// Read currents values
		m_nReadCount = 0;
		// The handshake restarts here: the Type read below is answered asynchronously in
		// dataDevEvtOccured, which drives the rest of the setup.
		m_nInitState = 0;
		try
		{ m_FModIPAXESCTRL.getValue("Type"); }
		catch (Exception e)
		{
			System.err.println("Exception : Read initial parameters failed ("+e.getLocalizedMessage()+")" );
		}
	}
	
	/**
	 * @brief Close connection.
	 */
	private void disconnectFromDevice()
	{
		// Does nothing when no device exists, so it can be called before every new connection and
		// again on exit.
		if (m_FModIPAXESCTRL != null)
		{
			// The device is released before the field is cleared, and checkItemsToEnable runs
			// after clearing so it sees null and disables all tabs.
			m_FModIPAXESCTRL.delete();
			m_FModIPAXESCTRL = null;
			checkItemsToEnable();
			m_CloseComMenuItem.setEnabled(false);
			m_nReadCount = 0;
			m_ReadCountBar.setValue(0);
		}
	}
	
	
	/**
	 * @brief Check items to enable or not on applcation startup or device changed.
	 */
	private void checkItemsToEnable()
	{
		// Tabs are enabled only when the device object's class is exactly FCOCIPDevice; null or
		// any other class, a subclass included, disables all five tabs.
		if (m_FModIPAXESCTRL == null || m_FModIPAXESCTRL.getClass() != FCOCIPDevice.class)
		{
			FCOCUtils.setContainerEnabled(m_InfoPan, false);
			FCOCUtils.setContainerEnabled(m_HIDPan, false);
			FCOCUtils.setContainerEnabled(m_AxesPan, false);
			FCOCUtils.setContainerEnabled(m_KeyBPan, false);
			FCOCUtils.setContainerEnabled(m_ParaPan, false);
		}
		else
		{
			FCOCUtils.setContainerEnabled(m_InfoPan, true);
			FCOCUtils.setContainerEnabled(m_HIDPan, true);
			FCOCUtils.setContainerEnabled(m_AxesPan, true);
			FCOCUtils.setContainerEnabled(m_KeyBPan, true);
			FCOCUtils.setContainerEnabled(m_ParaPan, true);
		}
		
		// Runs after either branch because enabling a container would also enable the MAC fields,
		// which only display values.
		m_AxesPanAxis1MACDispTF.setEnabled(false);
		m_AxesPanAxis2MACDispTF.setEnabled(false);
		m_AxesPanAxis3MACDispTF.setEnabled(false);
	} // checkItemsToEnable
	
	
	/**
	 * @param TextComp text field to set focus listener to.
	 * @brief Set listener to TextField to select content on focus gained.
	 */
	private void setContentToBeSelected(final JTextComponent TextComp)
	{
		// Select content at get focus
		TextComp.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent evt) {
				// selectAll is posted with invokeLater so it runs after the focus event has been
				// fully handled; a direct call inside focusGained could be undone by the mouse
				// click that gave the field focus.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() { TextComp.selectAll(); };
					});
			}
		});
	}
	
	
	/**
	 * @param Combo ComboBox to build.
	 * @brief Build keyboard function liste.
	 */
	void buildKeyboardListe(JComboBox<String> Combo)
	{
		// Order matters: the selected index is sent as the function code and a received code
		// selects the entry at that index, so each two-digit prefix must equal the entry's
		// position, 00 to 53.
		Combo.addItem("00 None");
		Combo.addItem("01 Calibration");
		Combo.addItem("02 Stop All");
		Combo.addItem("03 Free Axes");
		Combo.addItem("04 Free Sel Axes");
		Combo.addItem("05 Catch Axes");
		Combo.addItem("06 Inc Axis 1");
		Combo.addItem("07 Dec Axis 1");
		Combo.addItem("08 Inc Axis 2");
		Combo.addItem("09 Dec Axis 2");
		Combo.addItem("10 Inc Axis 3");
		Combo.addItem("11 Dec Axis 3");
		Combo.addItem("12 Change Mode");
		Combo.addItem("13 Mode 1");
		Combo.addItem("14 Mode 2");
		Combo.addItem("15 Mode 3");
		Combo.addItem("16 Axe 1 On/Off");
		Combo.addItem("17 Axe 2 On/Off");
		Combo.addItem("18 Axe 3 On/Off");
		Combo.addItem("19 Axe 1 Suspend");
		Combo.addItem("20 Axe 2 Suspend");
		Combo.addItem("21 Axe 3 Suspend");
		Combo.addItem("22 Absolute zero");
		Combo.addItem("23 Position 1");
		Combo.addItem("24 Position 2");
		Combo.addItem("25 Position 3");
		Combo.addItem("26 Position 4");
		Combo.addItem("27 Position 5");
		Combo.addItem("28 Position 6");
		Combo.addItem("29 Position 7");
		Combo.addItem("30 Position 8");
		Combo.addItem("31 Position 9");
		Combo.addItem("32 Position 10");
		Combo.addItem("33 Inc Axis 1 Mode 1");
		Combo.addItem("34 Dec Axis 1 Mode 1");
		Combo.addItem("35 Inc Axis 2 Mode 1");
		Combo.addItem("36 Dec Axis 2 Mode 1");
		Combo.addItem("37 Inc Axis 3 Mode 1");
		Combo.addItem("38 Dec Axis 3 Mode 1");
		Combo.addItem("39 Inc Axis 1 Mode 2");
		Combo.addItem("40 Dec Axis 1 Mode 2");
		Combo.addItem("41 Inc Axis 2 Mode 2");
		Combo.addItem("42 Dec Axis 2 Mode 2");
		Combo.addItem("43 Inc Axis 3 Mode 2");
		Combo.addItem("44 Dec Axis 3 Mode 2");
		Combo.addItem("45 Inc Axis 1 Mode 3");
		Combo.addItem("46 Dec Axis 1 Mode 3");
		Combo.addItem("47 Inc Axis 2 Mode 3");
		Combo.addItem("48 Dec Axis 2 Mode 3");
		Combo.addItem("49 Inc Axis 3 Mode 3");
		Combo.addItem("50 Dec Axis 3 Mode 3");
		Combo.addItem("51 Mode 2 --> Mode 1");
		Combo.addItem("52 Mode 3 --> Mode 1");
		Combo.addItem("53 Relative zero");
	}
	
		
	/*****************************************************************************************/
	/** Interface FCOIScanNetwork ************************************************************/
	/*****************************************************************************************/
	/* (non-Javadoc)
	 * @see com.evdemex.appMisc.FCOIScanNetwork#connectToScannedDevice
	 * (com.evdemex.jComponents.FCOCFrame, boolean, java.lang.String, int, int, int)
	 */
	@Override
	public void connectToScannedDevice(FCOCFrame oEvtSource,
                                     boolean isFRAP,
                                     String szIPAddress,
                                     int nTCPPort,
                                     int nLocalAddress,
	                                   int nRemoteAddress)
	{
		// Reconnects when the scan window reports a device, or when the IP change window does
		// while nothing is connected; an address chosen in the IP change window during an open
		// connection keeps the current connection.
		if ((oEvtSource == m_ScanWindow)
				|| ((oEvtSource == m_EasyIPChangeWindow)
						&&(m_FModIPAXESCTRL == null)))
		{
			disconnectFromDevice();
			
			m_szIPAddress = szIPAddress;
			connectToDevice();
		}
		// The reporting window is disposed and the main frame re-enabled, since actionPerformed
		// disabled the frame when that window was opened.
		if (oEvtSource != null)
			oEvtSource.dispose();
		setEnabled(true);
		toFront();
	} // connectToScannedDevice
	
	/*****************************************************************************************/
	/** Interface FCOIDeviceEvent ************************************************************/
	/*****************************************************************************************/
	/* (non-Javadoc)
	 * @see com.evdemex.devices.FCOIDeviceEvent#comDevEvtOccured
	 * (com.evdemex.devices.FCOCDevice, com.evdemex.devices.FCOEComState)
	 */
	@Override
	public void comDevEvtOccured(FCOCDevice Source, FCOEComState ComState)
	{
		// isError starts true, so FAILED, LOST and any unlisted state are printed as errors; only
		// connecting, connected and disconnected clear it.
		boolean isError = true;
		// Colour is black by default, green when connected and red for failures and unknown
		// states.
		Color SBColor = Color.black;
		String szTCPComMessage;
		
		switch (ComState)
		{
			case CONNECTING:
			  szTCPComMessage = "Connecting...";
			  isError = false;
				break;
				
			case CONNECTED:
				szTCPComMessage = "Connected";
				SBColor = FCOCUtils.m_MEDIUMGREEN;
				isError = false;
				break;
				
			case FAILED:
				szTCPComMessage = "Write or read failed";
				SBColor = Color.RED;
				break;

			case LOST:
				szTCPComMessage = "Connection lost";
				SBColor = Color.RED;
				break;
				
			case DISCONNECTED:
			  szTCPComMessage = "Disconnected";
			  isError = false;
				break;
			  
			// An unlisted state shows its enum name in red.
			default:
				szTCPComMessage = ComState.toString();
				SBColor = Color.RED;
		}
		
		if (isError == true)
			System.out.println("TCP com error : "+szTCPComMessage);
		
		// The text keeps the same prefix as the label's initial Disconnected text.
		m_TCPComMessage.setForeground(SBColor);
		m_TCPComMessage.setText("TCP com state : "+szTCPComMessage);
	} // comDevEvtOccured

	/* (non-Javadoc)
	 * @see com.evdemex.devices.FCOIDeviceEvent#dataDevEvtOccured
	 * (com.evdemex.devices.FCOCDevice, java.lang.String,
	 *  java.lang.Object, com.evdemex.devices.FCOEDataEventType, java.lang.Object)
	 */
	@Override
	@SuppressWarnings("synthetic-access")
	public void dataDevEvtOccured(FCOCDevice Source,
			                          String szRegisterName,
			                          final Object Data,
                                FCOEDataEventType EvtType,
			                          Object CallbackParameter)
	{
		// Replies are routed by handshake stage: stage 0 handles only Type and stage 1 only
		// Version, and any other register arriving in those stages is dropped without a message.
		switch (m_nInitState)
		{
			case 0: // Check type
				switch(FCOEIPAxesCtrlRegisters.getFromString(szRegisterName))
				{
					case Type:
						// Type arrives as a Long; three codes are accepted, and any other value
						// ends the connection and shows an error dialog.
						long lType = (Long)Data;
						if ((lType == 0x40000L)||(lType == 0x40001L)||lType == 0x40002L)
						{
							System.out.println("Valid FMod-IPAXESCTRL device type detected.");
							// Version is requested before the stage advances, so its reply is
							// handled by case 1.
							m_FModIPAXESCTRL.getValue("Version");
							m_nInitState++;
						}
						else
						{
							// An unknown type is looked up as high 16 bits, a dot, then low 16
							// bits: 0x30005 becomes the key 3.5, and the project name is printed
							// when the devices list knows that key.
							FCOCDeviceType DevType = FCOCDevicesList.getDeviceType(""+(lType >> 16)+"."+(lType & 0xFFFF));
							System.out.println("Invalid device type detected: " + ((DevType != null) ? DevType.getProject() : "unknown"));
							disconnectFromDevice();
							JOptionPane.showMessageDialog(this,
									"The selected device is not a FMod-IPAXESCTRL !",
									"Error",
									JOptionPane.ERROR_MESSAGE);
						}
						break;
						
					default:
				}
				break;
				
			case 1: // Read device initial information 
				switch(FCOEIPAxesCtrlRegisters.getFromString(szRegisterName))
				{
					case Version:
						// Version bytes are shown highest index first as two pairs: bytes {5, 0,
						// 2, 1} display as 1.2/0.5.
						final Byte[] Version = (Byte[])Data;
						final String szVersionDisp = Version[3]+"."+Version[2]+"/"
																	+Version[1]+"."+Version[0];
						
						System.out.println("Hardware/Firmware version detected: " + szVersionDisp);
						// UI work goes to the event thread: both version labels, enabling the
						// tabs, and a synthetic tab change event that makes stateChanged request
						// the registers of whichever tab is showing.
						SwingUtilities.invokeLater(new Runnable()
						{
						    @Override
								public void run()
							  {
						    	m_ParaPanVersionDispLabel.setText(szVersionDisp);
						    	m_InfoPanVersionDispLabel.setText(szVersionDisp);
						    	checkItemsToEnable();
						    	stateChanged(new ChangeEvent(m_TabPanel.getModel()));
							  }
						});
						// Autoread resumes only here, after type and version were accepted, and
						// the next stage switches to normal dispatch.
						m_FModIPAXESCTRL.setAutoreadSupended(false);
						m_nInitState++;
						break;
						
					default:
				}
				break;
				
			default:
				// Normal stage: every widget update below is posted with invokeLater so Swing
				// components change only on the event thread, while decoding of the received value
				// mostly happens before posting.
				switch(FCOEIPAxesCtrlRegisters.getFromString(szRegisterName))
				{
					case Voltage: /************************************************ Voltage **************/
					    SwingUtilities.invokeLater(new Runnable()
					    {
						    @Override
								public void run()
							  {
						    	// Voltage is rounded to one decimal: 12.347 becomes 123.47, rounds
						    	// to 123 and is shown as 12.3 V.
						    	double dVoltage = (Double) Data;
						    	
						    	dVoltage = Math.round(dVoltage*10.0)/10.0;
									m_ParaPanVoltageDispLabel.setText(dVoltage+" V");
									m_InfoPanVoltageDispLabel.setText(dVoltage+" V");	
									
									// Only the low four bits are shown: count 16 shows 0 and count
									// 17 shows 1, a repeating 0 to 15 activity indicator; the
									// increment itself runs on the event thread.
									m_ReadCountBar.setValue(m_nReadCount++ & 0x0F);
							  }
					    });
						
						break;
						
						case MACAddress: /*********************************************** Communication MAC address **************/
							// MAC bytes arrive least significant first; the loop prints index 5
							// down to 0 in hex, each followed by a space, so the text ends with a
							// trailing space.
							final Byte[] aMACAddress = (Byte[]) Data;
					    SwingUtilities.invokeLater(new Runnable()
					    {
					      @Override
								public void run()
					      {
					        String szMACAddress = "";
					
					        // Display big endian (MSB first)
					        for (int i = 5; i >= 0; i--)
					          szMACAddress += FCOCUtils.toHexString(aMACAddress[i])+" ";
					
					        // Only the Parameters tab shows the device's own MAC address.
					        m_ParaPanMACValueLabel.setText(szMACAddress);
					      }
					    });
					    
					    break;
					
					case IPAddress: /************************************************ Communication IP address *****************/
						// IP bytes are stored last octet first, and & 0xFF turns signed bytes into
						// 0 to 255: bytes {10, 1, -88, -64} set the spinners to 192, 168, 1, 10.
						final Byte[] aIPAddress = (Byte[]) Data;
					    SwingUtilities.invokeLater(new Runnable()
					    {
					      @Override
								public void run()
					      {
		    	    	m_ParaPanIP4Spinner.setValue(aIPAddress[0] & 0xFF);
		    	    	m_ParaPanIP3Spinner.setValue(aIPAddress[1] & 0xFF);
		    	    	m_ParaPanIP2Spinner.setValue(aIPAddress[2] & 0xFF);
		    	    	m_ParaPanIP1Spinner.setValue(aIPAddress[3] & 0xFF);					          
					      }
					    });
					    
					    break;
					
				    case SubnetMask: /************************************************ Communication subnet mask *****************/
				    	// The subnet mask uses the same reversed byte order and masking as the IP
				    	// address.
				    	final Byte[] aSubnetMask = (Byte[]) Data;
					    SwingUtilities.invokeLater(new Runnable()
					    {
					      @Override
								public void run()
					      {
		    	    	m_ParaPanSNM4Spinner.setValue(aSubnetMask[0] & 0xFF);
		    	    	m_ParaPanSNM3Spinner.setValue(aSubnetMask[1] & 0xFF);
		    	    	m_ParaPanSNM2Spinner.setValue(aSubnetMask[2] & 0xFF);
		    	    	m_ParaPanSNM1Spinner.setValue(aSubnetMask[3] & 0xFF);
					      }
					    });
				    	
				    	break;
					
					case TCPTimeout: /************************************************ TCP timeout */
						 SwingUtilities.invokeLater(new Runnable()
					    {
						    @Override
								public void run()
							  {
									// Timeout arrives as a Long and is narrowed to int for the
									// spinner, whose model allows 30 to 255.
									m_ParaPanTimeoutSpinner.setValue(((Long)Data).intValue());
							  }
					    });
						break;
						
					case Name: /************************************************ Name */
						 SwingUtilities.invokeLater(new Runnable()
					    {
						    @Override
								public void run()
							  {
									// The name text goes straight into the field, which is limited
									// to 16 characters for typing.
									m_ParaPanNameText.setText((String)Data);
							  }
					    });
						break;
						
          // These registers are known but have no widget; breaking here keeps them out of the
          // unhandled register message in the default branch.
          case DisplayOptions:
          case TrackballOptions:
          case KeyboardOptions:
          case Axis1PosOffset:
          case Axis2PosOffset:
          case Axis3PosOffset:
            break;
            
          case KeyboardFunction:
          	// Sixteen bytes, one per key in row-major order; each byte becomes a combo index, so a
          	// value outside 0 to 53 other than -1 makes setSelectedIndex throw.
          	final Byte[] aKeyBOptions = (Byte[]) Data;
				    SwingUtilities.invokeLater(new Runnable()
					  {
				    	@Override
							public void run()
				    	{
		          	m_KeyBPanL0C0Choice.setSelectedIndex(aKeyBOptions[0]);
		          	m_KeyBPanL0C1Choice.setSelectedIndex(aKeyBOptions[1]);
		          	m_KeyBPanL0C2Choice.setSelectedIndex(aKeyBOptions[2]);
		          	m_KeyBPanL0C3Choice.setSelectedIndex(aKeyBOptions[3]);
		          	m_KeyBPanL1C0Choice.setSelectedIndex(aKeyBOptions[4]);
		          	m_KeyBPanL1C1Choice.setSelectedIndex(aKeyBOptions[5]);
		          	m_KeyBPanL1C2Choice.setSelectedIndex(aKeyBOptions[6]);
		          	m_KeyBPanL1C3Choice.setSelectedIndex(aKeyBOptions[7]);
		          	m_KeyBPanL2C0Choice.setSelectedIndex(aKeyBOptions[8]);
		          	m_KeyBPanL2C1Choice.setSelectedIndex(aKeyBOptions[9]);
		          	m_KeyBPanL2C2Choice.setSelectedIndex(aKeyBOptions[10]);
		          	m_KeyBPanL2C3Choice.setSelectedIndex(aKeyBOptions[11]);
		          	m_KeyBPanL3C0Choice.setSelectedIndex(aKeyBOptions[12]);
		          	m_KeyBPanL3C1Choice.setSelectedIndex(aKeyBOptions[13]);
		          	m_KeyBPanL3C2Choice.setSelectedIndex(aKeyBOptions[14]);
		          	m_KeyBPanL3C3Choice.setSelectedIndex(aKeyBOptions[15]);  	
						}
					});
					break;
            
          case Mode:  /************************************************ Current Mode */
          	final Byte[] aMode = (Byte[]) Data;
          	 SwingUtilities.invokeLater(new Runnable()
             {
 						  @Override
						  	public void run()
 						  {
		          	// Only the first mode byte is shown, as a decimal number.
		          	m_InfoPanModeDispLabel.setText(aMode[0].toString());
 						  }
              });
          	break;
		          
		      case LCDContrast:  /************************************************ LCD contrast */
	          // Contrast arrives as a Double and is truncated toward zero: 79.9 is shown as 79.
	          final int nLCDContrast = (int) ((Double)Data).doubleValue();
	          
             SwingUtilities.invokeLater(new Runnable()
             {
 						  @Override
						  	public void run()
 						  {
		          	m_InfoPanLCDContrastDispLabel.setText(nLCDContrast+"%");
		          	// The listener is removed around setValue so that updating the slider from the
		          	// device does not run stateChanged, which would write the value back and mark
		          	// it Not saved.
		          	m_HIDPanLCDContrastScrollB.removeChangeListener(FCOCIPAxesCtrlApp.this);
		          	m_HIDPanLCDContrastScrollB.setValue(nLCDContrast);
		          	m_HIDPanLCDContrastScrollB.addChangeListener(FCOCIPAxesCtrlApp.this);
		          	m_HIDPanLCDContrastDispLabel.setText(nLCDContrast+"%");
		          	// A value just read from the device is by definition what the device holds, so
		          	// the state label shows Saved.
		          	m_HIDPanLCDContrastStateLabel.setText("<html><span style='color:green'>Saved</span></html>");
 						  }
              });
          	break;
			          	
					case LCDMode1Text:
						// The register carries 80 bytes, four display lines of 20 at offsets 0,
						// 20, 40 and 60; each byte becomes one character, offset 0 going to the
						// first field and offset 60 to the last.
						final Byte[] aMode1Text = (Byte[]) Data;
					    SwingUtilities.invokeLater(new Runnable()
					    {
					      @Override
								public void run()
					      {
					        String szMode1Text = "";
					        for (int i=0; i < 20; i++)
					          szMode1Text += (char) aMode1Text[60+i].byteValue();
					        m_HIDPanLCDMode1TextField3.setText(szMode1Text);
					        
					        szMode1Text = "";
					        for (int i=0; i < 20; i++)
					          szMode1Text += (char) aMode1Text[40+i].byteValue();
					        m_HIDPanLCDMode1TextField2.setText(szMode1Text);
					        
					        szMode1Text = "";
					        for (int i=0; i < 20; i++)
					          szMode1Text += (char) aMode1Text[20+i].byteValue();
					        m_HIDPanLCDMode1TextField1.setText(szMode1Text);
					        
					        szMode1Text = "";
					        for (int i=0; i < 20; i++)
					          szMode1Text += (char) aMode1Text[i].byteValue();
					        m_HIDPanLCDMode1TextField0.setText(szMode1Text);
					      }
					    });
					    
						break;
						
					case LCDMode2Text:
						// Same 80-byte, four-line layout as mode 1.
						final Byte[] aMode2Text = (Byte[]) Data;
					    SwingUtilities.invokeLater(new Runnable()
					    {
					      @Override
								public void run()
					      {
					        String szMode2Text = "";
					        for (int i=0; i < 20; i++)
					          szMode2Text += (char) aMode2Text[60+i].byteValue();
					        m_HIDPanLCDMode2TextField3.setText(szMode2Text);
					        
					        szMode2Text = "";
					        for (int i=0; i < 20; i++)
					          szMode2Text += (char) aMode2Text[40+i].byteValue();
					        m_HIDPanLCDMode2TextField2.setText(szMode2Text);
					        
					        szMode2Text = "";
					        for (int i=0; i < 20; i++)
					          szMode2Text += (char) aMode2Text[20+i].byteValue();
					        m_HIDPanLCDMode2TextField1.setText(szMode2Text);
					        
					        szMode2Text = "";
					        for (int i=0; i < 20; i++)
					          szMode2Text += (char) aMode2Text[i].byteValue();
					        m_HIDPanLCDMode2TextField0.setText(szMode2Text);
					      }
					    });
						break;
						
					case LCDMode3Text:
						// Same 80-byte, four-line layout as modes 1 and 2.
						final Byte[] aMode3Text = (Byte[]) Data;
					    SwingUtilities.invokeLater(new Runnable()
					    {
					      @Override
								public void run()
					      {
					        String szMode3Text = "";
					        for (int i=0; i < 20; i++)
					          szMode3Text += (char) aMode3Text[60+i].byteValue();
					        m_HIDPanLCDMode3TextField3.setText(szMode3Text);
					        
					        szMode3Text = "";
					        for (int i=0; i < 20; i++)
					          szMode3Text += (char) aMode3Text[40+i].byteValue();
					        m_HIDPanLCDMode3TextField2.setText(szMode3Text);
					        
					        szMode3Text = "";
					        for (int i=0; i < 20; i++)
					          szMode3Text += (char) aMode3Text[20+i].byteValue();
					        m_HIDPanLCDMode3TextField1.setText(szMode3Text);
					        
					        szMode3Text = "";
					        for (int i=0; i < 20; i++)
					          szMode3Text += (char) aMode3Text[i].byteValue();
					        m_HIDPanLCDMode3TextField0.setText(szMode3Text);
					      }
					    });
						break;
						
					case Axis1MACaddress: /************************************************ Axis 1 MAC address */
						// Axis MAC uses the same byte order and format as the device MAC and is
						// shown in both the Info label and the disabled Axes field.
						final Byte[] aMACAddressAxis1 = (Byte[]) Data;
					    SwingUtilities.invokeLater(new Runnable()
					    {
					      @Override
								public void run()
					      {
					        String szMACAddressAxes1 = "";
					
					        // Display big endian (MSB first)
					        for (int i = 5; i >= 0; i--)
					        	szMACAddressAxes1 += FCOCUtils.toHexString(aMACAddressAxis1[i])+" ";
					
					        m_InfoPanAxis1MACDispLabel.setText(szMACAddressAxes1);
					        m_AxesPanAxis1MACDispTF.setText(szMACAddressAxes1);
					      }
					    });
					    
					    break; /* End of AXES 1 MAC ADDRESS */
						
						case Axis1IPaddress: /************************************************ Axis 1 IP address */
							// Axis IP uses the reversed byte order of the device address; the same
							// four values fill the Axes spinners and a dotted string for the Info
							// tab, so {10, 1, -88, -64} shows as 192.168.1.10.
							final Byte[] aIPAddressAxis1 = (Byte[]) Data;
					    SwingUtilities.invokeLater(new Runnable()
					    {
					      @Override
								public void run()
					      {

					        m_AxesPanAxis1IP1Spinner.setValue(aIPAddressAxis1[3] & 0xFF);
					        m_AxesPanAxis1IP2Spinner.setValue(aIPAddressAxis1[2] & 0xFF);
					        m_AxesPanAxis1IP3Spinner.setValue(aIPAddressAxis1[1] & 0xFF);
					        m_AxesPanAxis1IP4Spinner.setValue(aIPAddressAxis1[0] & 0xFF);
					        
					        String szIPAddressAxis1 =Integer.toString(aIPAddressAxis1[3] & 0xFF)+"."+
					        			Integer.toString(aIPAddressAxis1[2] & 0xFF)+"."+
					        			Integer.toString(aIPAddressAxis1[1] & 0xFF)+"."+
					        			Integer.toString(aIPAddressAxis1[0] & 0xFF);
					        m_InfoPanAxis1IPDispLabel.setText(szIPAddressAxis1);
					      }
					    });
					    
					    break; /* End of AXES 1 IP ADDRESS */
					    
						
						case Axis1Mode1Display:
							// Ratios travel as the raw 32-bit pattern of a float inside a Long:
							// intValue keeps the low 32 bits and intBitsToFloat reinterprets them,
							// so 0x3F800000 shows as 1.0 and 0x40200000 as 2.5.
							final float fAxis1Mode1Display = Float.intBitsToFloat(((Long)Data).intValue());
								
							SwingUtilities.invokeLater(new Runnable()
					     {
						     @Override
								 public void run()
							   {
							  m_InfoPanAxis1FloatPLS1DispLabel.setText(""+fAxis1Mode1Display);
							  m_AxesPanAxis1FloatPLS1DispTF.setText(""+fAxis1Mode1Display);
							   }
					   });
							break;
							
						case Axis1Mode1HID:
							
							// Same bit reinterpretation; the result goes to the Info label and the
							// editable Axes field alike.
							final float fAxis1Mode1HID = Float.intBitsToFloat(((Long)Data).intValue());
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run() 
								{
									m_InfoPanAxis1FloatHID1DispLabel.setText(fAxis1Mode1HID+"");
									m_AxesPanAxis1FloatHID1DispTF.setText(fAxis1Mode1HID+"");
								}
							});
							break;
							
						case Axis1Mode2Display:				
							final float fAxis1Mode2Display = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis1FloatPLS2DispLabel.setText(fAxis1Mode2Display+"");
									m_AxesPanAxis1FloatPLS2DispTF.setText(fAxis1Mode2Display+"");
								}
							});
							break;
							
						case Axis1Mode2HID:							
							final float fAxis1Mode2HID = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis1FloatHID2DispLabel.setText(fAxis1Mode2HID+"");
									m_AxesPanAxis1FloatHID2DispTF.setText(fAxis1Mode2HID+"");
								}
							});
							
							break;
							
						case Axis1Mode3Display:
							final float fAxis1Mode3Display = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis1FloatPLS3DispLabel.setText(fAxis1Mode3Display+"");
									m_AxesPanAxis1FloatPLS3DispTF.setText(fAxis1Mode3Display+"");
								}
							});
							break;
							
						case Axis1Mode3HID:
							final float fAxis1Mode3HID = Float.intBitsToFloat(((Long)Data).intValue());
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis1FloatHID3DispLabel.setText(fAxis1Mode3HID+"");
									m_AxesPanAxis1FloatHID3DispTF.setText(fAxis1Mode3HID+"");
								}
							});
							break;
							
						// Axis 2 MAC, handled exactly like axis 1 but written to the axis 2
						// widgets.
						case Axis2MACaddress: /************************************************ Axis 2 MAC address */
							final Byte[] aMACAddressAxis2 = (Byte[]) Data;
					    SwingUtilities.invokeLater(new Runnable()
					    {
					      @Override
								public void run()
					      {
					        String szMACAddressAxes2 = "";
					
					        // Display big endian (MSB first)
					        for (int i = 5; i >= 0; i--)
					        	szMACAddressAxes2 += FCOCUtils.toHexString(aMACAddressAxis2[i])+" ";
					
					        m_InfoPanAxis2MACDispLabel.setText(szMACAddressAxes2);
					        m_AxesPanAxis2MACDispTF.setText(szMACAddressAxes2);
					      }
					    });
					    
					    break; /* End of AXES 2 MAC ADDRESS */
						
					 case Axis2IPaddress: /************************************************ Axis 2 IP address */
							// Axis 2 IP, same reversed byte order and dual display as axis 1.
							final Byte[] aIPAddressAxis2 = (Byte[]) Data;
					    SwingUtilities.invokeLater(new Runnable()
					    {
					      @Override
								public void run()
					      {

					        m_AxesPanAxis2IP1Spinner.setValue(aIPAddressAxis2[3] & 0xFF);
					        m_AxesPanAxis2IP2Spinner.setValue(aIPAddressAxis2[2] & 0xFF);
					        m_AxesPanAxis2IP3Spinner.setValue(aIPAddressAxis2[1] & 0xFF);
					        m_AxesPanAxis2IP4Spinner.setValue(aIPAddressAxis2[0] & 0xFF);
					        
					        String szIPAddressAxis2 =Integer.toString(aIPAddressAxis2[3] & 0xFF)+"."+
					        			Integer.toString(aIPAddressAxis2[2] & 0xFF)+"."+
					        			Integer.toString(aIPAddressAxis2[1] & 0xFF)+"."+
					        			Integer.toString(aIPAddressAxis2[0] & 0xFF);
					        m_InfoPanAxis2IPDispLabel.setText(szIPAddressAxis2);
					      }
					    });
					    
					    break; /* End of AXES 2 IP ADDRESS */
						
						case Axis2Mode1Display: /************************************************ Axis 2 Mode 1 display */
							
							// Axis 2 ratios use the same float bit reinterpretation as axis 1.
							final float fAxis2Mode1Display = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis2FloatPLS1DispLabel.setText(fAxis2Mode1Display+"");
									m_AxesPanAxis2FloatPLS1DispTF.setText(fAxis2Mode1Display+"");
								}
							});
							break;
							
							
						case Axis2Mode1HID: /************************************************ Axis 2 Mode 1 HID */
							
							final float fAxis2Mode1HID = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis2FloatHID1DispLabel.setText(fAxis2Mode1HID+"");
									m_AxesPanAxis2FloatHID1DispTF.setText(fAxis2Mode1HID+"");
								}
							});
							break;
							
						case Axis2Mode2Display: /************************************************ Axis 2 Mode 2 display */
							
							final float fAxis2Mode2Display = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis2FloatPLS2DispLabel.setText(fAxis2Mode2Display+"");
									m_AxesPanAxis2FloatPLS2DispTF.setText(fAxis2Mode2Display+"");
								}
							});
							break;
						
						case Axis2Mode2HID: /************************************************ Axis 2 Mode 2 HID */
							
							final float fAxis2Mode2HID = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis2FloatHID2DispLabel.setText(fAxis2Mode2HID+"");
									m_AxesPanAxis2FloatHID2DispTF.setText(fAxis2Mode2HID+"");
								}
							});
							break;
							
						case Axis2Mode3Display: /************************************************ Axis 2 Mode 3 display */
							
							final float fAxis2Mode3Display = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis2FloatPLS3DispLabel.setText(fAxis2Mode3Display+"");
									m_AxesPanAxis2FloatPLS3DispTF.setText(fAxis2Mode3Display+"");
								}
							});
							break;
							
						case Axis2Mode3HID: /************************************************ Axis 2 Mode 3 HID */
							
							final float fAxis2Mode3HID = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis2FloatHID3DispLabel.setText(fAxis2Mode3HID+"");
									m_AxesPanAxis2FloatHID3DispTF.setText(fAxis2Mode3HID+"");
								}
							});
							break;
							
						case Axis3MACaddress: /************************************************ Axis 3 MAC address */
							// Axis 3 MAC, handled like axes 1 and 2.
							final Byte[] aMACAddressAxis3 = (Byte[]) Data;
					    SwingUtilities.invokeLater(new Runnable()
					    {
					      @Override
								public void run()
					      {
					        String szMACAddressAxes3 = "";
					
					        // Display big endian (MSB first)
					        for (int i = 5; i >= 0; i--)
					        	szMACAddressAxes3 += FCOCUtils.toHexString(aMACAddressAxis3[i])+" ";
					
					        m_InfoPanAxis3MACDispLabel.setText(szMACAddressAxes3);
					        m_AxesPanAxis3MACDispTF.setText(szMACAddressAxes3);
					      }
					    });
					    
					    break; /* End of AXES 3 MAC ADDRESS */
						
						case Axis3IPaddress: /************************************************ Axis 3 IP address */
							// Axis 3 IP, same reversed byte order and dual display as the other
							// axes.
							final Byte[] aIPAddressAxis3 = (Byte[]) Data;
					    SwingUtilities.invokeLater(new Runnable()
					    {
					      @Override
								public void run()
					      {

					        m_AxesPanAxis3IP1Spinner.setValue(aIPAddressAxis3[3] & 0xFF);
					        m_AxesPanAxis3IP2Spinner.setValue(aIPAddressAxis3[2] & 0xFF);
					        m_AxesPanAxis3IP3Spinner.setValue(aIPAddressAxis3[1] & 0xFF);
					        m_AxesPanAxis3IP4Spinner.setValue(aIPAddressAxis3[0] & 0xFF);
					        
					        String szIPAddressAxis3 =Integer.toString(aIPAddressAxis3[3] & 0xFF)+"."+
					        			Integer.toString(aIPAddressAxis3[2] & 0xFF)+"."+
					        			Integer.toString(aIPAddressAxis3[1] & 0xFF)+"."+
					        			Integer.toString(aIPAddressAxis3[0] & 0xFF);
					        m_InfoPanAxis3IPDispLabel.setText(szIPAddressAxis3);
					      }
					    });
					    
					    break; /* End of AXES 3 IP ADDRESS */
						
						case Axis3Mode1Display: /************************************************ Axis 3 Mode 1 Display */
							
							// Axis 3 ratios use the same float bit reinterpretation as the other
							// axes.
							final float fAxis3Mode1Display = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis3FloatPLS1DispLabel.setText(fAxis3Mode1Display+"");
									m_AxesPanAxis3FloatPLS1DispTF.setText(fAxis3Mode1Display+"");
								}
							});
							
							break;
							
						case Axis3Mode1HID: /************************************************ Axis 3 Mode 1 HID */
							
							final float fAxis3Mode1HID = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis3FloatHID1DispLabel.setText(fAxis3Mode1HID+"");
									m_AxesPanAxis3FloatHID1DispTF.setText(fAxis3Mode1HID+"");
								}
							});
						break;
						
						case Axis3Mode2Display: /************************************************ Axis 3 Mode 2 Display */
							
							final float fAxis3Mode2Display = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis3FloatPLS2DispLabel.setText(fAxis3Mode2Display+"");
									m_AxesPanAxis3FloatPLS2DispTF.setText(fAxis3Mode2Display+"");
								}
							});
						break;
						
				
						case Axis3Mode2HID: /************************************************ Axis 3 Mode 2 HID */
							final float fAxis3Mode2HID = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis3FloatHID2DispLabel.setText(fAxis3Mode2HID+"");
									m_AxesPanAxis3FloatHID2DispTF.setText(fAxis3Mode2HID+"");
								}
							});
						break;
						
												
						case Axis3Mode3Display: /************************************************ Axis 3 Mode 3 Display */
							final float fAxis3Mode3Display = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis3FloatPLS3DispLabel.setText(fAxis3Mode3Display+"");
									m_AxesPanAxis3FloatPLS3DispTF.setText(fAxis3Mode3Display+"");
								}
							});
						break;
						
						case Axis3Mode3HID: /***************************************************** Axis 3 Mode 3 HID */
							final float fAxis3Mode3HID = Float.intBitsToFloat(((Long)Data).intValue());
							
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_InfoPanAxis3FloatHID3DispLabel.setText(fAxis3Mode3HID+"");
									m_AxesPanAxis3FloatHID3DispTF.setText(fAxis3Mode3HID+"");
								}
							});
						
						break;
						
						default:
						// Anything else, Type or Version arriving after the handshake included, is
						// reported on stderr and otherwise ignored.
						System.err.println("Received an unhandled register value : "+szRegisterName);
						break;
				} // switch (FCOEIPAxesCtrlRegisters.getFromString(szRegisterName))
				break;
				
		} // switch (m_nInitState)
	} // dataDevEvtOccured


	/* (non-Javadoc)
	 * @see com.evdemex.devices.FCOIDeviceEvent#autoreadRegAddedToQueue
	 * (com.evdemex.devices.FCOCDevice, java.lang.String, java.lang.Object)
	 */
	@Override
	public void autoreadRegAddedToQueue(FCOCDevice Source,
                                      String szRegisterName,
                                      Object GenerallCallbackParameter)
	{ /* Do nothing */ }
	

	/****************************************************************************************/
	/** INTERFACE ActionListener ************************************************************/
	/****************************************************************************************/
	@Override
	public void actionPerformed(ActionEvent ActEvent)
	{
		// Branches compare the event source by identity; any exception from a branch, such as a
		// number format error from an empty ratio field or a call with no device, is caught at the
		// end and only printed, leaving later writes in that branch undone.
		final Object EvtSource = ActEvent.getSource();
		
		try
		{
			if (EvtSource == m_ScanNetMenuItem)
			{
				// The main frame is disabled while the scan window is open; it is enabled again by
				// connectToScannedDevice or by windowClosing when that window is closed.
				m_ScanWindow = new FCOCScanNetwork(this, m_szTitle, true);
				m_ScanWindow.addWindowListener(this);
				m_ScanWindow.start(0);
				setEnabled(false);
			}
			else if (EvtSource == m_CloseComMenuItem)
				disconnectFromDevice();
			else if (EvtSource == m_ChangeIPMenuItem)
			{
				// The IP change window follows the same pattern: frame disabled until the window
				// reports back or is closed.
				m_EasyIPChangeWindow = new FCOCEasyIPChange(this);
				m_EasyIPChangeWindow.addWindowListener(this);
				m_EasyIPChangeWindow.start(0);
				setEnabled(false);
			}
			else if (EvtSource == m_HelpOpenLogMenuItem)
				m_LogSystem.showLog();
			else if (EvtSource == m_HelpLogComEnableMenuItem)
			{
				// With no connection only the checkbox changes; the setting is applied at the next
				// connectToDevice.
				if (m_FModIPAXESCTRL != null)
					m_FModIPAXESCTRL.setDebugLogEnabled(m_HelpLogComEnableMenuItem.isSelected());
			}
      else if (EvtSource == m_HelpCheckUpdateMenuItem)
      {
      	// Marks the check as user requested so softwareUpdateEvent reports even when no update
      	// exists.
      	m_isCheckUpdUserAsked = true;
	      new FCOCCheckSWUpdate(null, this);
      }
			else if (EvtSource == m_HelpAboutMenuItem)
				new FCOCAbout("FMod-IPAXESCTRL configuration Application", m_szVersion);
      
			else if (EvtSource == m_HIDPanSendButton) // HID save
			{
				// Each mode text becomes 80 bytes, four lines of 20 at offsets 0, 20, 40 and 60;
				// positions past the text are filled with spaces, so Hi becomes H, i and 18
				// spaces. Each character contributes the first byte of its encoding in the
				// platform default charset.
				Byte[] aMode1Text = new Byte[80];
		    String szMode1Text = m_HIDPanLCDMode1TextField3.getText();
		    for (int i=0; i < 20; i++)
		    	if(i < szMode1Text.length())
		    		aMode1Text[60+i] = szMode1Text.substring(i,i+1).getBytes()[0];
		    	else
		    		aMode1Text[60+i] = ' ';
		      
		    szMode1Text = m_HIDPanLCDMode1TextField2.getText();
		    for (int i=0; i < 20; i++)
		    	if(i < szMode1Text.length())
		    		aMode1Text[40+i] = szMode1Text.substring(i,i+1).getBytes()[0];
		    	else
		    		aMode1Text[40+i] = ' ';
		      
		    szMode1Text = m_HIDPanLCDMode1TextField1.getText();
		    for (int i=0; i < 20; i++)
		    	if(i < szMode1Text.length())
		    		aMode1Text[20+i] = szMode1Text.substring(i,i+1).getBytes()[0];
		    	else
		    		aMode1Text[20+i] = ' ';
		      
		    szMode1Text = m_HIDPanLCDMode1TextField0.getText();
		    for (int i=0; i < 20; i++)
		    	if(i < szMode1Text.length())
		    		aMode1Text[i] = szMode1Text.substring(i,i+1).getBytes()[0];
		    	else
		    		aMode1Text[i] = ' ';
		    // Written per mode, then the contrast, then SaveUser; the Saved label is set as soon
		    // as these calls return, without a read back.
		    m_FModIPAXESCTRL.setValue("LCDMode1Text", aMode1Text);
		      
		      
		    // Modes 2 and 3 repeat the mode 1 packing into their own 80-byte arrays.
		    Byte[] aMode2Text = new Byte[80];
	    	String szMode2Text = m_HIDPanLCDMode2TextField3.getText();
		    for (int i=0; i < 20; i++)
		    	if(i < szMode2Text.length())
		    		aMode2Text[60+i] = szMode2Text.substring(i,i+1).getBytes()[0];
		    	else
		    		aMode2Text[60+i] = ' ';
		      
		    szMode2Text = m_HIDPanLCDMode2TextField2.getText();
		    for (int i=0; i < 20; i++)
		    	if(i < szMode2Text.length())
		    		aMode2Text[40+i] = szMode2Text.substring(i,i+1).getBytes()[0];
		    	else
		    		aMode2Text[40+i] = ' ';
		      
		    szMode2Text = m_HIDPanLCDMode2TextField1.getText();
		    for (int i=0; i < 20; i++)
		    	if(i < szMode2Text.length())
		    		aMode2Text[20+i] = szMode2Text.substring(i,i+1).getBytes()[0];
		    	else
		    		aMode2Text[20+i] = ' ';
		      
		    szMode2Text = m_HIDPanLCDMode2TextField0.getText();
		    for (int i=0; i < 20; i++)
		    	if(i < szMode2Text.length())
		    		aMode2Text[i] = szMode2Text.substring(i,i+1).getBytes()[0];
		    	else
		    		aMode2Text[i] = ' ';
		      
		    m_FModIPAXESCTRL.setValue("LCDMode2Text", aMode2Text);
		      
		    Byte[] aMode3Text = new Byte[80];
		    String szMode3Text = m_HIDPanLCDMode3TextField3.getText();
		    for (int i=0; i < 20; i++)
		    	if(i < szMode3Text.length())
		    		aMode3Text[60+i] = szMode3Text.substring(i,i+1).getBytes()[0];
		    	else
		    		aMode3Text[60+i] = ' ';
		      
		    szMode3Text = m_HIDPanLCDMode3TextField2.getText();
		    for (int i=0; i < 20; i++)
		    	if(i < szMode3Text.length())
		    		aMode3Text[40+i] = szMode3Text.substring(i,i+1).getBytes()[0];
		    	else
		    		aMode3Text[40+i] = ' ';
		      
		    szMode3Text = m_HIDPanLCDMode3TextField1.getText();
		    for (int i=0; i < 20; i++)
		    	if(i < szMode3Text.length())
		    		aMode3Text[20+i] = szMode3Text.substring(i,i+1).getBytes()[0];
		    	else
		    		aMode3Text[20+i] = ' ';
		      
		    szMode3Text = m_HIDPanLCDMode3TextField0.getText();
		    for (int i=0; i < 20; i++)
		    	if(i < szMode3Text.length())
		    		aMode3Text[i] = szMode3Text.substring(i,i+1).getBytes()[0];
		    	else
		    		aMode3Text[i] = ' ';
		      
		    m_FModIPAXESCTRL.setValue("LCDMode3Text", aMode3Text);
		      
		    // The slider value is sent as a Double, the same type the LCDContrast handler reads
		    // back.
		    m_FModIPAXESCTRL.setValue("LCDContrast", new Double(m_HIDPanLCDContrastScrollB.getValue()));
		      
		    m_FModIPAXESCTRL.call("SaveUser");
		    m_HIDPanLCDContrastStateLabel.setText("<html><span style='color:green'>Saved</span></html>");
			}
			
			else if (EvtSource == m_AxesPanSendButton)
			{
				// Spinner IP1 goes to byte 3 and IP4 to byte 0, the inverse of the read order in
				// dataDevEvtOccured.
				Byte[] aAxis1IPAddress = new Byte[4];
				aAxis1IPAddress[3] = new Byte((byte) ((SpinnerNumberModel)m_AxesPanAxis1IP1Spinner.getModel()).getNumber() .intValue());
				aAxis1IPAddress[2] = new Byte((byte) ((SpinnerNumberModel)m_AxesPanAxis1IP2Spinner.getModel()).getNumber() .intValue());
				aAxis1IPAddress[1] = new Byte((byte) ((SpinnerNumberModel)m_AxesPanAxis1IP3Spinner.getModel()).getNumber() .intValue());
				aAxis1IPAddress[0] = new Byte((byte) ((SpinnerNumberModel)m_AxesPanAxis1IP4Spinner.getModel()).getNumber() .intValue());
				
				m_FModIPAXESCTRL.setValue("Axis1IPaddress", aAxis1IPAddress);
				// Each ratio is parsed, turned into its 32-bit float pattern and boxed as a Long,
				// so 2.5 becomes 0x40200000. The int is sign extended, so a negative ratio such as
				// -1.0 is sent as a negative Long.
				m_FModIPAXESCTRL.setValue("Axis1Mode1Display", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis1FloatPLS1DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis1Mode1HID", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis1FloatHID1DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis1Mode2Display", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis1FloatPLS2DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis1Mode2HID", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis1FloatHID2DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis1Mode3Display", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis1FloatPLS3DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis1Mode3HID", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis1FloatHID3DispTF.getText()))));

				Byte[] aAxis2IPAddress = new Byte[4];
				aAxis2IPAddress[3] = new Byte((byte) ((SpinnerNumberModel)m_AxesPanAxis2IP1Spinner.getModel()).getNumber() .intValue());
				aAxis2IPAddress[2] = new Byte((byte) ((SpinnerNumberModel)m_AxesPanAxis2IP2Spinner.getModel()).getNumber() .intValue());
				aAxis2IPAddress[1] = new Byte((byte) ((SpinnerNumberModel)m_AxesPanAxis2IP3Spinner.getModel()).getNumber() .intValue());
				aAxis2IPAddress[0] = new Byte((byte) ((SpinnerNumberModel)m_AxesPanAxis2IP4Spinner.getModel()).getNumber() .intValue());
				m_FModIPAXESCTRL.setValue("Axis2IPaddress", aAxis2IPAddress);
				
				m_FModIPAXESCTRL.setValue("Axis2Mode1Display", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis2FloatPLS1DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis2Mode1HID", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis2FloatHID1DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis2Mode2Display", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis2FloatPLS2DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis2Mode2HID", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis2FloatHID2DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis2Mode3Display", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis2FloatPLS3DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis2Mode3HID", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis2FloatHID3DispTF.getText()))));
				
				Byte[] aAxis3IPAddress = new Byte[4];
				aAxis3IPAddress[3] = new Byte((byte) ((SpinnerNumberModel)m_AxesPanAxis3IP1Spinner.getModel()).getNumber() .intValue());
				aAxis3IPAddress[2] = new Byte((byte) ((SpinnerNumberModel)m_AxesPanAxis3IP2Spinner.getModel()).getNumber() .intValue());
				aAxis3IPAddress[1] = new Byte((byte) ((SpinnerNumberModel)m_AxesPanAxis3IP3Spinner.getModel()).getNumber() .intValue());
				aAxis3IPAddress[0] = new Byte((byte) ((SpinnerNumberModel)m_AxesPanAxis3IP4Spinner.getModel()).getNumber() .intValue());
				m_FModIPAXESCTRL.setValue("Axis3IPaddress", aAxis3IPAddress);
				
				m_FModIPAXESCTRL.setValue("Axis3Mode1Display", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis3FloatPLS1DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis3Mode1HID", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis3FloatHID1DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis3Mode2Display", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis3FloatPLS2DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis3Mode2HID", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis3FloatHID2DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis3Mode3Display", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis3FloatPLS3DispTF.getText()))));
				m_FModIPAXESCTRL.setValue("Axis3Mode3HID", new Long(Float.floatToIntBits(Float.parseFloat(m_AxesPanAxis3FloatHID3DispTF.getText()))));
				
								
				// A single SaveUser follows all three addresses and eighteen ratios.
				m_FModIPAXESCTRL.call("SaveUser");
			}
			
			else if (EvtSource == m_KeyBPanSendButton)/* ******************************************************* Change KeyboardFunction */
			{
				// Byte i holds the selected index of the combo at row i / 4, column i % 4,
				// matching the order the keyboard handler reads.
				Byte[] aKeyBFct = new Byte[16];
				aKeyBFct[0] = (byte)m_KeyBPanL0C0Choice.getSelectedIndex();
				aKeyBFct[1] = (byte)m_KeyBPanL0C1Choice.getSelectedIndex();
				aKeyBFct[2] = (byte)m_KeyBPanL0C2Choice.getSelectedIndex();
				aKeyBFct[3] = (byte)m_KeyBPanL0C3Choice.getSelectedIndex();
				aKeyBFct[4] = (byte)m_KeyBPanL1C0Choice.getSelectedIndex();
				aKeyBFct[5] = (byte)m_KeyBPanL1C1Choice.getSelectedIndex();
				aKeyBFct[6] = (byte)m_KeyBPanL1C2Choice.getSelectedIndex();
				aKeyBFct[7] = (byte)m_KeyBPanL1C3Choice.getSelectedIndex();
				aKeyBFct[8] = (byte)m_KeyBPanL2C0Choice.getSelectedIndex();
				aKeyBFct[9] = (byte)m_KeyBPanL2C1Choice.getSelectedIndex();
				aKeyBFct[10] = (byte)m_KeyBPanL2C2Choice.getSelectedIndex();
				aKeyBFct[11] = (byte)m_KeyBPanL2C3Choice.getSelectedIndex();
				aKeyBFct[12] = (byte)m_KeyBPanL3C0Choice.getSelectedIndex();
				aKeyBFct[13] = (byte)m_KeyBPanL3C1Choice.getSelectedIndex();
				aKeyBFct[14] = (byte)m_KeyBPanL3C2Choice.getSelectedIndex();
				aKeyBFct[15] = (byte)m_KeyBPanL3C3Choice.getSelectedIndex();
				
				m_FModIPAXESCTRL.setValue("KeyboardFunction", aKeyBFct);
				m_FModIPAXESCTRL.call("SaveUser");
				
			}
			
			
			else if (EvtSource == m_ParaPanChgCommButton) /* ******************************************************* Change communication parameters */
			{
				// Same reversed octet order as the axis addresses; the mask spinners are packed
				// the same way below.
				Byte[] aIPAddress = new Byte[4];
				aIPAddress[3] = new Byte((byte) ((SpinnerNumberModel)m_ParaPanIP1Spinner.getModel()).getNumber() .intValue());
				aIPAddress[2] = new Byte((byte) ((SpinnerNumberModel)m_ParaPanIP2Spinner.getModel()).getNumber() .intValue());
				aIPAddress[1] = new Byte((byte) ((SpinnerNumberModel)m_ParaPanIP3Spinner.getModel()).getNumber() .intValue());
				aIPAddress[0] = new Byte((byte) ((SpinnerNumberModel)m_ParaPanIP4Spinner.getModel()).getNumber() .intValue());
				
				m_FModIPAXESCTRL.setValue("IPAddress", aIPAddress);
				
				Byte[] aSubnetMask = new Byte[4];
				aSubnetMask[3] = new Byte((byte) ((SpinnerNumberModel)m_ParaPanSNM1Spinner.getModel()).getNumber() .intValue());
				aSubnetMask[2] = new Byte((byte) ((SpinnerNumberModel)m_ParaPanSNM2Spinner.getModel()).getNumber() .intValue());
				aSubnetMask[1] = new Byte((byte) ((SpinnerNumberModel)m_ParaPanSNM3Spinner.getModel()).getNumber() .intValue());
				aSubnetMask[0] = new Byte((byte) ((SpinnerNumberModel)m_ParaPanSNM4Spinner.getModel()).getNumber() .intValue());
				
				m_FModIPAXESCTRL.setValue("SubnetMask", aSubnetMask);
				
				// The name is sent as text; its field caps typing at 16 characters.
				m_FModIPAXESCTRL.setValue("Name", m_ParaPanNameText.getText());
				// The spinner value is unboxed to int and widened to a Long for the register.
				m_FModIPAXESCTRL.setValue("TCPTimeout", new Long((int) (m_ParaPanTimeoutSpinner.getValue())));
				
				m_FModIPAXESCTRL.call("SaveUser");
			}
			
			else if (EvtSource == m_ParaPanRestoreFactButton)/* ******************************************************* Restore factory parameters */
			{
				// showOptionDialog returns the chosen option's index, so 0 means Yes; No is
				// preselected and closing the dialog does nothing.
				Object[] options = { "Yes", "No" };
				if (JOptionPane.showOptionDialog(null,
                    m_szParaPanRestoreFactMessage,
                    "Warning",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[1]) == 0)
				{
					// Waits ten device loop periods before the factory reset and two after the
					// save, then closes the connection, since the dialog warns that the reset
					// returns the device to its default address.
					Thread.sleep(m_FModIPAXESCTRL.getThreadLoopTime()*10);
					m_FModIPAXESCTRL.call("RestoreFactory");
					m_FModIPAXESCTRL.call("SaveUser");
					Thread.sleep(m_FModIPAXESCTRL.getThreadLoopTime()*2);
					disconnectFromDevice();
				}
			} // Restore factory parameters
				
		}
		catch (Exception ExpEvt)
		{
			ExpEvt.printStackTrace();
		} // catch
	} // actionPerformed

	/****************************************************************************************/
	/** INTERFACE ChangeListener ************************************************************/
	/****************************************************************************************/
	@SuppressWarnings("synthetic-access")
	@Override
	public void stateChanged(ChangeEvent ChgEvt)
	{
		// Two sources are handled: the tab model, which decides which registers to read, and the
		// contrast slider. Nothing happens while no device is connected. The Version handler also
		// calls this directly with a fabricated event whose source is the tab model.
		Object EvtSource = ChgEvt.getSource();
		try
		{
			if (m_FModIPAXESCTRL != null)
			{
				if (EvtSource == m_TabPanel.getModel())
				{
					Object SelComp = m_TabPanel.getSelectedComponent();
					if (SelComp == m_InfoPan) /* ************************************ Info panel ***************************************/
					{
						// Info tab: Mode and LCDContrast are read periodically only while this tab
						// is shown, and every other tab turns that off. The axis reads are
						// one-shot; PosOffset replies reach the handler but are not displayed.
						m_FModIPAXESCTRL.setAutoreadState("Mode", true);
						m_FModIPAXESCTRL.setAutoreadState("LCDContrast", true);
						m_FModIPAXESCTRL.getValue("Axis1PosOffset");
						m_FModIPAXESCTRL.getValue("Axis1MACaddress");
						m_FModIPAXESCTRL.getValue("Axis1IPaddress");
						m_FModIPAXESCTRL.getValue("Axis1Mode1Display");
						m_FModIPAXESCTRL.getValue("Axis1Mode1HID");
						m_FModIPAXESCTRL.getValue("Axis1Mode2Display");
						m_FModIPAXESCTRL.getValue("Axis1Mode2HID");
						m_FModIPAXESCTRL.getValue("Axis1Mode3Display");
						m_FModIPAXESCTRL.getValue("Axis1Mode3HID");
						m_FModIPAXESCTRL.getValue("Axis2PosOffset");
						m_FModIPAXESCTRL.getValue("Axis2MACaddress");
						m_FModIPAXESCTRL.getValue("Axis2IPaddress");
						m_FModIPAXESCTRL.getValue("Axis2Mode1Display");
						m_FModIPAXESCTRL.getValue("Axis2Mode1HID");
						m_FModIPAXESCTRL.getValue("Axis2Mode2Display");
						m_FModIPAXESCTRL.getValue("Axis2Mode2HID");
						m_FModIPAXESCTRL.getValue("Axis2Mode3Display");
						m_FModIPAXESCTRL.getValue("Axis2Mode3HID");
						m_FModIPAXESCTRL.getValue("Axis3PosOffset");
						m_FModIPAXESCTRL.getValue("Axis3MACaddress");
						m_FModIPAXESCTRL.getValue("Axis3IPaddress");
						m_FModIPAXESCTRL.getValue("Axis3Mode1Display");
						m_FModIPAXESCTRL.getValue("Axis3Mode1HID");
						m_FModIPAXESCTRL.getValue("Axis3Mode2Display");
						m_FModIPAXESCTRL.getValue("Axis3Mode2HID");
						m_FModIPAXESCTRL.getValue("Axis3Mode3Display");
						m_FModIPAXESCTRL.getValue("Axis3Mode3HID");
					}
					else if (SelComp == m_HIDPan) /* ************************************ HID panel ***************************************/
					{
						// HID tab: with LCDContrast autoread off, this single read is the only one
						// that refreshes the slider, followed by the three text registers.
						m_FModIPAXESCTRL.setAutoreadState("Mode", false);
						m_FModIPAXESCTRL.setAutoreadState("LCDContrast", false);
						m_FModIPAXESCTRL.getValue("LCDContrast");
						m_FModIPAXESCTRL.getValue("LCDMode1Text");
						m_FModIPAXESCTRL.getValue("LCDMode2Text");
						m_FModIPAXESCTRL.getValue("LCDMode3Text");
					}
					else if (SelComp == m_AxesPan) /* ************************************ Axes panel ***************************************/
					{
						// Axes tab issues the same one-shot reads as the Info tab; their handlers
						// fill both tabs at once.
						m_FModIPAXESCTRL.setAutoreadState("Mode", false);
						m_FModIPAXESCTRL.setAutoreadState("LCDContrast", false);
						m_FModIPAXESCTRL.getValue("Axis1PosOffset");
						m_FModIPAXESCTRL.getValue("Axis1MACaddress");
						m_FModIPAXESCTRL.getValue("Axis1IPaddress");
						m_FModIPAXESCTRL.getValue("Axis1Mode1Display");
						m_FModIPAXESCTRL.getValue("Axis1Mode1HID");
						m_FModIPAXESCTRL.getValue("Axis1Mode2Display");
						m_FModIPAXESCTRL.getValue("Axis1Mode2HID");
						m_FModIPAXESCTRL.getValue("Axis1Mode3Display");
						m_FModIPAXESCTRL.getValue("Axis1Mode3HID");
						m_FModIPAXESCTRL.getValue("Axis2PosOffset");
						m_FModIPAXESCTRL.getValue("Axis2MACaddress");
						m_FModIPAXESCTRL.getValue("Axis2IPaddress");
						m_FModIPAXESCTRL.getValue("Axis2Mode1Display");
						m_FModIPAXESCTRL.getValue("Axis2Mode1HID");
						m_FModIPAXESCTRL.getValue("Axis2Mode2Display");
						m_FModIPAXESCTRL.getValue("Axis2Mode2HID");
						m_FModIPAXESCTRL.getValue("Axis2Mode3Display");
						m_FModIPAXESCTRL.getValue("Axis2Mode3HID");
						m_FModIPAXESCTRL.getValue("Axis3PosOffset");
						m_FModIPAXESCTRL.getValue("Axis3MACaddress");
						m_FModIPAXESCTRL.getValue("Axis3IPaddress");
						m_FModIPAXESCTRL.getValue("Axis3Mode1Display");
						m_FModIPAXESCTRL.getValue("Axis3Mode1HID");
						m_FModIPAXESCTRL.getValue("Axis3Mode2Display");
						m_FModIPAXESCTRL.getValue("Axis3Mode2HID");
						m_FModIPAXESCTRL.getValue("Axis3Mode3Display");
						m_FModIPAXESCTRL.getValue("Axis3Mode3HID");
																																																																
					}
					else if (SelComp == m_KeyBPan) /* ************************************ KeyB panel ***************************************/
					{
						// Keyboard tab needs only the one sixteen-byte function register.
						m_FModIPAXESCTRL.setAutoreadState("Mode", false);
						m_FModIPAXESCTRL.setAutoreadState("LCDContrast", false);
						m_FModIPAXESCTRL.getValue("KeyboardFunction");
					}
					else if (SelComp == m_ParaPan) /* ************************************ Parameters panel ***************************************/
					{
						// Parameters tab reads the device's own MAC, address, mask, name and
						// timeout.
						m_FModIPAXESCTRL.setAutoreadState("Mode", false);
						m_FModIPAXESCTRL.setAutoreadState("LCDContrast", false);
						m_FModIPAXESCTRL.getValue("MACAddress");
						m_FModIPAXESCTRL.getValue("IPAddress");
						m_FModIPAXESCTRL.getValue("SubnetMask");
						m_FModIPAXESCTRL.getValue("Name");
						m_FModIPAXESCTRL.getValue("TCPTimeout");
					}
				} // Tab panel comoponent change state
				else if (EvtSource == m_HIDPanLCDContrastScrollB) /**************************** LCD contrast slider *********/
				{
					// Each slider movement writes the contrast to the device at once and marks it
					// Not saved; only the HID Change button, which calls SaveUser, sets the label
					// back to Saved.
					m_HIDPanLCDContrastDispLabel.setText(m_HIDPanLCDContrastScrollB.getValue()+"%");
					m_FModIPAXESCTRL.setValue("LCDContrast", new Double(m_HIDPanLCDContrastScrollB.getValue()));
					m_HIDPanLCDContrastStateLabel.setText("<html><span style='color:red'>Not saved</span></html>");
				}
			}
			
		}
		catch (Exception ExpEvt)
		{
			ExpEvt.printStackTrace();
		}

	} // stateChanged
	
  /*************************************************************************************/
  /** INTERFACE FCOICheckSWCallback ****************************************************/
  /*************************************************************************************/
  @Override
  public void softwareUpdateEvent(Vector<FCOCCheckSWRelease> aReleasesList)
  {
    // Builds an HTML list of releases newer than this build and stops at the first release that is
    // not newer, so only the leading run of newer entries is shown.
    String szUpdateMessage = "<html><body><p style='font-size:120%;'>A software update is available !</p>" +
    					               "<p>Newest versions comments:</p><ul>";
    String szUpdateUrl = ""; 
      
    Enumeration<FCOCCheckSWRelease> ReleaseItems = aReleasesList.elements();
    while (ReleaseItems.hasMoreElements() == true)
    {
      // A release is newer when its build exceeds a known build number, or its main version is
      // higher, or the main version is equal and the sub version higher. At version 1.8 with build
      // 120, a 1.8 build 125 release is newer and a 1.8 build 110 one is not; with build 0 only
      // versions are compared.
      FCOCCheckSWRelease ReleaseItem = ReleaseItems.nextElement();
      
      /***********************************************************************************/
      /* Displays all next versions comments                                             */
      /***********************************************************************************/			
      if (((m_nBuildNumber != 0) && (ReleaseItem.getBuild() > m_nBuildNumber))
    	  || ((ReleaseItem.getMainVersion() > m_nVersionMain)
    		  || ((ReleaseItem.getMainVersion() == m_nVersionMain) &&
    				  (ReleaseItem.getSubVersion() > m_nVersionSub))))
			{
				// Each entry links to its release page and shows its version and info text.
				szUpdateMessage += "<li>"+"<a href='"+ReleaseItem.getReleaseURL()+"'>"+ReleaseItem.getVersion()+"</a> : "
																				+ReleaseItem.getInfo()+"</li>";
				// The first newer release supplies the download link and changes the title, which
				// therefore happens once.
				if (szUpdateUrl.length() == 0)
				{
					szUpdateUrl = ReleaseItem.getReleaseURL();
	        setTitle(m_szTitle+m_szVersion+" (Software update available !)");
				}
			}
      else // End of list
      	break;
    } // while ((ReleaseItems.hasMoreElements() == true)) // End of list
    
  	if (szUpdateUrl.length() != 0) // New version available
  	{
			szUpdateMessage += "</ul><a href='"+szUpdateUrl+"'>Download latest version</a></body></html>";
			// A read-only, transparent editor pane renders the HTML inside the dialog so its links
			// can be clicked.
			JEditorPane ep = new JEditorPane("text/html", szUpdateMessage);
	    ep.addHyperlinkListener(new HyperlinkListener()
	    {
	      @Override
				public void hyperlinkUpdate(HyperlinkEvent e)
	      {
	        // Only activated links open the system browser; hover events are ignored.
	        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
	        {
	          try
	          { Desktop.getDesktop().browse(URI.create(e.getURL().toString())); }
	          catch (IOException ex)
	          { ex.printStackTrace(); }
	        }
	      }
	    });
	    ep.setEditable(false);
	    ep.setOpaque(false);
	    try
	    {
	    	// The first application icon decorates the dialog; if the icons cannot be loaded the
	    	// same dialog is shown without one.
	    	List<BufferedImage> Icons = FCOCUtils.getAppIconImages(getClass());
	      JOptionPane.showMessageDialog(null, ep, "Software update", JOptionPane.INFORMATION_MESSAGE,
	      		new ImageIcon(Icons.get(0)));
	    }
	    catch (IOException ex)
	    {
	      ex.printStackTrace();
	      JOptionPane.showMessageDialog(null, ep, "Software update", JOptionPane.INFORMATION_MESSAGE);
	    }
  	}
  	else // No newer version
  	{
  		// Without a newer release a message appears only for a check started from the Help menu,
  		// and the flag is cleared afterwards.
  		if (m_isCheckUpdUserAsked == true)
  		{
  			m_isCheckUpdUserAsked = false;
  			JOptionPane.showMessageDialog(null, "Your software is up to date !", "Software update",
  					JOptionPane.INFORMATION_MESSAGE);
  		}
  	}
  } // softwareUpdateEvent
	
	/****************************************************************************************/
	/** INTERFACE WindowListener ************************************************************/
	/****************************************************************************************/
	@Override
	public void windowOpened(WindowEvent e) { /* Do nothing */ }
	
	@Override
	public void windowClosing(WindowEvent WinEvt)
	{
		// Handles the main frame and both child windows, which also have this frame as their
		// window listener.
		Object WinEvtSource = WinEvt.getSource();
		if (WinEvtSource == this)
		{
			// Disconnect first so the device is released before the error prompt and exit.
			disconnectFromDevice();
			
			System.out.println("Application is closing");
			
			// The prompt appears only when the logger exists and reports that errors were
			// recorded.
			if (m_LogSystem != null)
			{
				if (m_LogSystem.errorsOccurred())
				{
					String szMessage = "Errors has been logged in "+m_LogSystem.getLogFilepath()+".\r\n" +
									"Please report this file to SyneDex.";
					// The dialog returns the option's index, so Open log file at index 1 equals
					// NO_OPTION and Report at index 2 equals CANCEL_OPTION; OK or closing the
					// dialog does nothing more. Report is preselected.
					Object[] options = { "OK", "Open log file", "Report to SyneDex" };
					
					int nChoice = JOptionPane.showOptionDialog(null,
																										 szMessage,
																										 "Warning",
																										 JOptionPane.DEFAULT_OPTION,
																										 JOptionPane.ERROR_MESSAGE,
																										 null,
																										 options,
																										 options[2]);
					if (nChoice == JOptionPane.NO_OPTION)
						m_LogSystem.showLog();
					
					else if (nChoice == JOptionPane.CANCEL_OPTION)
						m_LogSystem.sendLog();
						
				}
			}
			// Dispose and exit with status 0 follow in every case, whether or not errors were
			// logged.
			dispose();
			System.exit(0);
		}
		else if (WinEvtSource == m_ScanWindow)
		{
			// Closing a child window directly re-enables and raises the main frame without
			// connecting anything.
			setEnabled(true);
			m_ScanWindow.dispose();
			toFront();
		}
		else if (WinEvtSource == m_EasyIPChangeWindow)
		{
			setEnabled(true);
			m_EasyIPChangeWindow.dispose();
			toFront();
		}
	}
	
	@Override
	public void windowClosed(WindowEvent e) { /* Do nothing */ }
	
	@Override
	public void windowIconified(WindowEvent e) { /* Do nothing */ }
	
	@Override
	public void windowDeiconified(WindowEvent e) { /* Do nothing */ }
	
	@Override
	public void windowActivated(WindowEvent e) { /* Do nothing */ }
	
	@Override
	public void windowDeactivated(WindowEvent e) { /* Do nothing */ }
	
	/****************************************************************************************/
	/** OTHERS CLASSES/INTERFACES ***********************************************************/
	/****************************************************************************************/	
	private class FloatValuePlainDocument extends PlainDocument
	{
		private static final long serialVersionUID = 1L;

		public FloatValuePlainDocument() { /* Do nothing */ }
		
		/**
		 * Checks the whole text as it would be after the insertion and drops the insertion
		 * entirely when it fails, instead of trimming it. Removals are not checked, so a field can
		 * still be emptied.
		 */
		@Override
		public void insertString(int nOffset, String szString, AttributeSet Attrib)
				throws BadLocationException
		{
		  String szCurrent = getText(0, getLength());
		  String szBeforeOffset = szCurrent.substring(0, nOffset);
		  String szAfterOffset = szCurrent.substring(nOffset, szCurrent.length());
		  String szProposedResult = szBeforeOffset + szString + szAfterOffset;

			// Accepted: optional sign, at least one digit, optional point and digits, optional
			// exponent with optional sign and digits. 12, -1.5, 3. and 2e pass; .5, abc and a lone
			// minus do not, so a sign can only be inserted in front of an existing digit.
			String szPattern = "[+-]?\\d+\\.?\\d*([eE][-+]?\\d*)?";
			if (Pattern.compile(szPattern).matcher(szProposedResult).matches())
    		super.insertString(nOffset, szString, Attrib);
		}
	}


	
	/*
	 * Document limiting the text to a maximum length.
	 */
	class MaxLengthPlainDocument extends PlainDocument
	{
		private static final long serialVersionUID = 6366116692483856068L;
		
		/** Maximum length to accept */
		private final int m_nMaxLength;
				
		public MaxLengthPlainDocument(int nMaxLength) { m_nMaxLength = nMaxLength; }
		
		/**
		 * Like the float filter, it tests the prospective full text, drops the whole insertion
		 * when it fails and never checks removals.
		 */
		@Override
		public void insertString(int nOffset, String szString, AttributeSet Attrib)
				throws BadLocationException
		{
		  String szCurrent = getText(0, getLength());
		  String szBeforeOffset = szCurrent.substring(0, nOffset);
		  String szAfterOffset = szCurrent.substring(nOffset, szCurrent.length());
		  String proposedResult = szBeforeOffset + szString + szAfterOffset;
		  // The expression accepts 0 to m_nMaxLength characters other than line terminators, since
		  // dot does not match them; with a limit of 20, a paste that would make the text 21
		  // characters long is rejected whole.
		  if (Pattern.compile(".{0,"+m_nMaxLength+"}").matcher(proposedResult).matches())
    		super.insertString(nOffset, szString, Attrib);
		}
	}
	

  	/************************************************************************************/
  	/** Private class RegDefFocusTraversalPolicy ****************************************/
  	/************************************************************************************/
	  private class RegDefFocusTraversalPolicy extends ContainerOrderFocusTraversalPolicy
	  {
			private static final long serialVersionUID = 7399880114151059674L;

			/**
			 * Traversal order is the order of addComponent calls.
			 */
			private final Vector<Component> m_RegDefComponents = new Vector<Component>();
	  	/**
	  	 * Scratch index used only by getFirstComponent.
	  	 */
	  	private int m_nIndex = 0;
	  	
	  	public RegDefFocusTraversalPolicy() { super(); }
	  	
	  	public void addComponent(Component Comp) { m_RegDefComponents.addElement(Comp); }
	  	
			/**
			 * Returns the first enabled registered component, scanning upward from index 0.
			 */
			public Component getFirstComponent()
	  	{
		    m_nIndex = 0;
		    while ((m_RegDefComponents.elementAt(m_nIndex).isEnabled() == false)
		    			&& (m_nIndex < m_RegDefComponents.size()))
		      m_nIndex++;
		    return(m_RegDefComponents.elementAt(m_nIndex));
			}
			
			/**
			 * The first loop leaves i one past the match, so the scan for the next enabled
			 * component starts right after Comp; if none is enabled up to the end, traversal wraps
			 * to getFirstComponent. A Comp that is not registered leaves i at the size, which also
			 * wraps.
			 */
			public Component getComponentAfter (Container Cont, Component Comp)
	  	{
	  		int i=0;
	  		boolean isFound = false;
	  		Component Test;
	  		
	  		while ((isFound == false) && (i < m_RegDefComponents.size()))
	  		{
	  			Test = m_RegDefComponents.elementAt(i++);
	  			isFound = (Test == Comp);
	  		}
	    
        while((i < (m_RegDefComponents.size()))&&(m_RegDefComponents.elementAt(i).isEnabled() == false))
	      	i++;
	    
	      if (i < (m_RegDefComponents.size()))
	      	return(m_RegDefComponents.elementAt(i));
	      
	      else
	      	return(getFirstComponent());
	  	}
			
	  	/**
	  	 * Scans back from the end to the last enabled component; index 0 is returned even if
	  	 * disabled, and null only when nothing is registered.
	  	 */
	  	public Component getLastComponent(Container Cont)
	  	{
	      int i = m_RegDefComponents.size() - 1;
	      if (i >= 0)
	      {
	        while ((m_RegDefComponents.elementAt(i).isEnabled() == false)&& (i > 0))
	          i--;
	        return(m_RegDefComponents.elementAt(i));
	      }
	      else
	        return(null);
	  	}
	  	
	    /**
	     * After the search i is one past the match, so i-2 is the component before Comp: for [A,
	     * B, C] and Comp C, i is 3 and B is returned if enabled. Disabled components are skipped
	     * backwards down to index 0, which is returned even if disabled; for Comp A, i is 1 and
	     * traversal wraps to getLastComponent.
	     */
	    public Component getComponentBefore(Container Cont, Component Comp)
	  	{
	      int i = 0;
	      boolean isFound = false;
	  		Component Test;
	  	  while ((isFound == false) && (i < m_RegDefComponents.size()))
	  		{
	  			Test = m_RegDefComponents.elementAt(i++);
	  			isFound = (Test == Comp);
	  		}
	
	      while( (i > 2) && (m_RegDefComponents.elementAt(i-2).isEnabled() == false))
	        i--;
	
	      if (i > 1)
	        return(m_RegDefComponents.elementAt(i-2));
	      else
	        return(getLastComponent(null)); // Parent component not needed
	  	}
		} // private class RegDefFocusTraversalPolicy
	
}
