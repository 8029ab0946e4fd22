/*
 * A Swing window that broadcasts UDP discovery packets from the local IPv4 addresses, lists the
 * devices that answer in a read-only table, and hands the chosen device to the FCOIScanNetwork
 * callback given to the constructor. scan() clears the table and then works through each local
 * address in turn: it sends the legacy packet, plus a second packet when FRAP is allowed, and
 * reads replies until 500 ms pass with no answer. Each reply that matches one of two fixed byte
 * layouts becomes a row with its address, type, version, name, serial and protocol. A device is
 * chosen by clicking a row (valueChanged) or, when custom parameters are enabled, by entering an
 * IP address in four spinners and pressing Connect; both paths end in connectToScannedDevice.
 * start() stores the type filter that scan() reads, scans and shows the frame, and the Scan button
 * rescans with the last stored filter.
 */
package com.evdemex.appMisc;

import com.evdemex.devices.FCOCDeviceType;
import com.evdemex.devices.FCOCDevicesList;
import com.evdemex.jComponents.FCOCFrame;
import com.evdemex.jComponents.FCOCIntHexValuePanel;
import com.evdemex.jComponents.FCOCSpinner;
import com.evdemex.utils.FCOCUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

/**
 * The frame is itself the listener for its buttons and radio buttons (actionPerformed) and for the
 * result table's row selection (valueChanged), so all user input ends in those two methods.
 */
public class FCOCScanNetwork extends FCOCFrame implements ActionListener, ListSelectionListener
{
    /**
     * Window height bounds in pixels: scan() grows the frame from the 250 minimum as rows are
     * added and caps it at 800, while the width stays at 780.
     */
    private static final int m_nHEIGHTMIN = 250;
    private static final int m_nHEIGHTMAX = 800;
    private static final int m_nWIDTH = 780;
    /**
     * Set once by the constructor. When true, scan() also sends the second discovery packet and
     * Connect reads the protocol radio buttons, which exist only in that case.
     */
    protected boolean m_allowFRAP = false;
    /**
     * When true, both connect paths take 1000 off the port, so legacy 8010 becomes 7010 and a FRAP
     * row click gives 7030 instead of 8030.
     */
    protected boolean m_isUDPAsked = false;

    private final JButton m_ScanB = new JButton("Scan network to find devices...");

    /**
     * Device type filter set by start(). 0 accepts every answer; any other value keeps only
     * answers whose 32-bit type field equals it.
     */
    private long m_lTypeToFind = 0;
    protected JTable m_ResultTable;
    protected FCOIScanNetwork m_ScanNetEvtInterface;
    
    /**
     * Address and protocol of the last device handed to connectToScannedDevice, written by both
     * the Connect path and a row click.
     */
    protected String m_szIPAddressSelected = "";
    protected boolean m_isFRAP = false;
    protected FCOCDevicesList m_DevicesList;

    private FCOCSpinner m_IP0Spinner = null;
    private FCOCSpinner m_IP1Spinner = null;
    private FCOCSpinner m_IP2Spinner = null;
    private FCOCSpinner m_IP3Spinner = null;
    private JRadioButton m_LegacyRadio = null;
    private JRadioButton m_FRAPRadio = null;
    private FCOCSpinner m_TCPPortSpinner = null;
    /**
     * These two values reach connectToScannedDevice only from the Connect button; a row click
     * passes 0x01 and 0x00 instead. When FRAP is allowed they start disabled and follow the FRAP
     * radio button.
     */
    private final FCOCIntHexValuePanel m_LocalAddress = new FCOCIntHexValuePanel("", 0x01, 0x01, 255, null);
    private final FCOCIntHexValuePanel m_RemoteAddress = new FCOCIntHexValuePanel("", 0x55, 0, 255, null);
    private JButton m_ConnectButton = null;
    
    /**
     * The shorter constructors all chain to the five-argument one, with custom parameters, FRAP
     * and UDP defaulting to false.
     */
    public FCOCScanNetwork(FCOIScanNetwork ScanNetEvtInterface) {
        this(ScanNetEvtInterface, "Scan network", false, false);
    }
    
    public FCOCScanNetwork(FCOIScanNetwork ScanNetEvtInterface, String szTitle) throws HeadlessException {
        this(ScanNetEvtInterface, szTitle, false, false);
    }
    
    public FCOCScanNetwork(FCOIScanNetwork ScanNetEvtInterface, String szTitle, boolean allowCustomParameters) throws HeadlessException {
        this(ScanNetEvtInterface, szTitle, allowCustomParameters, false);
    }
    
    public FCOCScanNetwork(FCOIScanNetwork ScanNetEvtInterface, String szTitle, boolean allowCustomParameters, boolean allowFRAP) throws HeadlessException
    {
        this(ScanNetEvtInterface, szTitle, allowCustomParameters, allowFRAP, false);
    }

    /**
     * Builds the whole window and shows it straight away; scanning starts only through start() or
     * the Scan button.
     */
    public FCOCScanNetwork(FCOIScanNetwork ScanNetEvtInterface, String szTitle, boolean allowCustomParameters, boolean allowFRAP, boolean isUDPAsked) throws HeadlessException {
        
        super(szTitle);
        
        m_allowFRAP = allowFRAP;
        m_isUDPAsked = isUDPAsked;
        m_DevicesList = new FCOCDevicesList(null);
        
        // A null callback throws NullPointerException after super(szTitle) has already built the
        // frame, so that frame is never configured or shown. Later code calls
        // m_ScanNetEvtInterface with no null check and relies on this.
        if (ScanNetEvtInterface != null) {
            m_ScanNetEvtInterface = ScanNetEvtInterface;
            
            // Scan network button
            m_ScanB.addActionListener(this);
            
            // Top panel with scan button
            JPanel TopPane = new JPanel();
            TopPane.add(m_ScanB);
            TopPane.setPreferredSize(new Dimension(770, 35));

            // Table model
            String[][] aszTableData = {{}};
            // Column order matters: scan() reads index 0 for duplicate checks and index 5 for the
            // protocol, and valueChanged reads index 1 for the IP and index 5 for the protocol.
            String[] aszColumns = {"MAC Address/SN","IP Address","Type","Version","Name","Protocol"};
            // The {{}} data gives one row whose cells are all null, so the table shows a blank row
            // until the first scan clears it. valueChanged skips that row by its null protocol
            // cell.
            DefaultTableModel ResultTableModel = new DefaultTableModel(aszTableData, aszColumns);

            // Read only table
            m_ResultTable = new JTable(ResultTableModel){
                // No cell is editable, so a click only selects the row and fires valueChanged.
                @Override
                public boolean isCellEditable(int rowIndex, int vColIndex) {
                    return false;
                }
            };
            // Single selection lets valueChanged read exactly one row through getSelectedRow.
            m_ResultTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            m_ResultTable.getSelectionModel().addListSelectionListener(this);

            // Add the table in scroll pane
            JScrollPane TablePane = new JScrollPane(m_ResultTable);

            // Center panel and border
            JPanel CenterPane = new JPanel();
            CenterPane.setLayout(new BoxLayout(CenterPane,BoxLayout.Y_AXIS));

            // Create a container panel
            JPanel tableContainer = new JPanel(new GridLayout(1, 1));
            tableContainer.setBorder(BorderFactory.createTitledBorder("Devices Found"));
            tableContainer.add(TablePane);

            // Set size
            TablePane.setPreferredSize(new Dimension(770, 130));

            // Set border and add
            CenterPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
            CenterPane.add(tableContainer);

            // Set columns width
            TableColumnModel TableColsModel = m_ResultTable.getColumnModel();
            TableColsModel.getColumn(0).setPreferredWidth(120);
            TableColsModel.getColumn(1).setPreferredWidth(100);
            TableColsModel.getColumn(2).setPreferredWidth(190);
            TableColsModel.getColumn(3).setPreferredWidth(100);
            TableColsModel.getColumn(4).setPreferredWidth(180);
            TableColsModel.getColumn(5).setPreferredWidth(80);

            // Main panel set layout
            JPanel Pane = new JPanel();
            BorderLayout MainLayout = new BorderLayout();
            Pane.setLayout(MainLayout);

            // Add panels
            Pane.add(TopPane, BorderLayout.NORTH);
            Pane.add(CenterPane, BorderLayout.CENTER);

            // The spinners, Connect button and radio buttons are created only here. Without custom
            // parameters those fields stay null, and actionPerformed never sees them as event
            // sources.
            if(allowCustomParameters)
            {
                // Spinner models
                SpinnerModel IP0SpinnerModel = new SpinnerNumberModel(1, 0, 255, 1);
                SpinnerModel IP1SpinnerModel = new SpinnerNumberModel(1, 0, 255, 1);
                SpinnerModel IP2SpinnerModel = new SpinnerNumberModel(1, 0, 255, 1);
                // The first three octets allow 0 to 255; the last allows only 1 to 254.
                SpinnerModel IP3SpinnerModel = new SpinnerNumberModel(1, 1, 254, 1);

                // Choose IP address
                JPanel CustomParametersPane = new JPanel(new MigLayout("insets 2","[][70!][70!][70!][70!][80]","[]"));
                JLabel IPLabel = new JLabel("IP Address :");

                // Spinners with auto increment/decrement buttons
                m_IP0Spinner = new FCOCSpinner(IP0SpinnerModel);
                m_IP1Spinner = new FCOCSpinner(IP1SpinnerModel);
                m_IP2Spinner = new FCOCSpinner(IP2SpinnerModel);
                m_IP3Spinner = new FCOCSpinner(IP3SpinnerModel);

                // The FRAP inputs start disabled because Legacy is preselected below when the
                // local address is found. The radio handler in actionPerformed enables them when
                // FRAP is picked.
                if (allowFRAP) {
                    // Legacy/FRAP radio buttons and TCP port spinner
                    m_LegacyRadio = new JRadioButton("Legacy");
                    m_FRAPRadio = new JRadioButton("FRAP on port");
                    // TCP port for FRAP connects, from 1 to 65535, starting at 8030.
                    m_TCPPortSpinner = new FCOCSpinner(new SpinnerNumberModel(8030, 1, 65535, 1));
                    ButtonGroup ProtBG = new ButtonGroup();
                    ProtBG.add(m_LegacyRadio);
                    ProtBG.add(m_FRAPRadio);
                    m_LocalAddress.setEnabled(false);
                    m_RemoteAddress.setEnabled(false);
                    m_TCPPortSpinner.setEnabled(false);
                }

                // Connect button
                m_ConnectButton = new JButton("Connect");
                m_ConnectButton.addActionListener(this);

                CustomParametersPane.add(IPLabel);
                CustomParametersPane.add(m_IP0Spinner, "growx");
                CustomParametersPane.add(m_IP1Spinner, "growx");
                CustomParametersPane.add(m_IP2Spinner, "growx");
                CustomParametersPane.add(m_IP3Spinner, "growx");
                // With FRAP, the Connect button spans three rows so it sits beside the IP,
                // protocol and address rows; without FRAP it takes one cell.
                CustomParametersPane.add(m_ConnectButton, (allowFRAP?"span 1 3, ": "") + "grow, wrap");
                if (allowFRAP) {
                    CustomParametersPane.add(new JLabel("Protocol:"));
                    JPanel ProtPanel = new JPanel(new MigLayout("insets 0","[grow]","[grow]"));
                    ProtPanel.add(m_LegacyRadio, "grow");
                    ProtPanel.add(m_FRAPRadio, "grow");
                    ProtPanel.add(m_TCPPortSpinner, "grow");
                    CustomParametersPane.add(ProtPanel, "span 4 1, grow, wrap");
                    CustomParametersPane.add(new JLabel("FRAP local/remote addresses:"));
                    CustomParametersPane.add(m_LocalAddress, "span 2 1, growx");
                    CustomParametersPane.add(m_RemoteAddress, "span 2 1, growx");
                    m_LegacyRadio.addActionListener(this);
                    m_FRAPRadio.addActionListener(this);
                }

                // Add all in a border
                CustomParametersPane.setBorder(BorderFactory.createTitledBorder("Custom parameters"));

                // Bottom panel for spinner
                JPanel BottomPane = new JPanel();
                BottomPane.add(CustomParametersPane);

                Pane.add(BottomPane, BorderLayout.SOUTH);

                // Find computer local IP and set it in the IP spinners
                try {
                    // Prefills the spinners with the first three octets of this computer's address
                    // and 254 as the last octet. The & 0xFF turns Java's signed byte into 0..255
                    // (byte -64 becomes 192), which the spinner models need. If the local host
                    // cannot be resolved, the exception is swallowed: all spinners keep 1 and no
                    // protocol radio is selected, so Connect treats the choice as legacy.
                    InetAddress LocalHost = InetAddress.getLocalHost();
                    byte[] acMyIP = LocalHost.getAddress();

                    // Set spinners from local IP bytes
                    m_IP0Spinner.setValue(acMyIP[0] & 0xFF);
                    m_IP1Spinner.setValue(acMyIP[1] & 0xFF);
                    m_IP2Spinner.setValue(acMyIP[2] & 0xFF);
                    m_IP3Spinner.setValue(254);
                    if (allowFRAP) m_LegacyRadio.setSelected(true);
                }
                catch (UnknownHostException e1) {}
            }

            // Show window
            setContentPane(Pane);
            // Closing the window disposes this frame instead of exiting the program.
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            setMaximumSize(new Dimension(m_nWIDTH, m_nHEIGHTMAX));
            setMinimumSize(new Dimension(m_nWIDTH, m_nHEIGHTMIN));
            setPreferredSize(new Dimension(m_nWIDTH, m_nHEIGHTMIN));
            setSize(m_nWIDTH, m_nHEIGHTMIN);
            FCOCUtils.centerFrame(this);
            setResizable(true);
            setVisible(true);
            // The frame is made visible first; pack() then resizes it to the preferred sizes of
            // its contents.
            pack();
        }
        else {
            throw new NullPointerException("ScanNetEvtInterface is null !");
        }
    }
    
    /**
     * Clears the table and runs one full discovery pass. The Runnable is queued with invokeLater,
     * so all of it, including the blocking receives, runs on the event dispatch thread. This is
     * also why its table edits and setSize calls happen on that thread.
     */
    protected void scan()
    {    
        // Execute Scan network later on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Clear Table
                DefaultTableModel ResultTableModel =
                        (DefaultTableModel) m_ResultTable.getModel();
                // Removing row 0 until no rows remain also drops the initial blank row, so the
                // duplicate checks below see only rows added by this pass.
                while (ResultTableModel.getRowCount() > 0) {
                    ResultTableModel.removeRow(0);
                }

                // Scan packet buffer
                byte[] acScanPacketBytes =
                        {0x00, 0x21, 0x00, 0x00, 0x00, 0x04, 0x00, 0x01, 0x15, 0x11, (byte)0xEA, (byte)0xC8};
                
                // The second request packet goes to a different port from the first and is sent
                // only when m_allowFRAP is set.
                byte[] acScanRAPPacketBytes =
                        {0x00, 0x01, 0x0A, 0x04, 0x00,
                         0x04, 0x01, 0x10, 0x15, 0x06, 0x11, (byte)0xE3, 0x33};
                
                // Broadcast address (setting evdemex.broadcast.ip, 255.255.255.255 by default)
                byte[] acScanPacketAddress = getBroadcastAddress();

                // The lengths 12 and 13 below match the array sizes, so each whole array is sent,
                // to ports 7010 and 7030. getBroadcastAddress, called just above, can throw
                // IllegalArgumentException, which no catch here handles.
                try {
                    // Create UDP scan and receive packets
                    DatagramPacket ScanPacket = new DatagramPacket(acScanPacketBytes, 12,
                                                    InetAddress.getByAddress(acScanPacketAddress), 7010);
                    DatagramPacket ScanRAPPacket = new DatagramPacket(acScanRAPPacketBytes, 13,
                            InetAddress.getByAddress(acScanPacketAddress), 7030);

                    // Loop all network interfaces
                    Enumeration<NetworkInterface> NetItfs = NetworkInterface.getNetworkInterfaces();
                    // Every interface the system reports is tried, loopback included. A bind
                    // failure is logged by the IOException catch, and the loop moves on to the
                    // next address.
                    while (NetItfs.hasMoreElements())
                    {
                        NetworkInterface NetItf = NetItfs.nextElement();

                        // Loop through all IP addresses of NetItf interface
                        Enumeration<InetAddress> NetItfAddresses = NetItf.getInetAddresses();

                        while (NetItfAddresses.hasMoreElements())
                        {
                            InetAddress NetItfAddress = NetItfAddresses.nextElement();

                            // Each address gets its own socket bound to port 0, so the system
                            // picks a free port and replies come back on that interface's socket.
                            // Try-with-resources closes the socket when the receive loop ends.
                            // Non-IPv4 addresses also get a socket here, but nothing is sent or
                            // received on it.
                            try (DatagramSocket ScanSocket = new DatagramSocket(new InetSocketAddress(NetItfAddress, 0)))
                            {
                                if(NetItfAddress.getClass() == Inet4Address.class)
                                {
                                    // Sending scan packet
                                    System.out.print("Interface " + NetItf.getDisplayName() + " : ");

                                    try {
                                        // A failed send only prints an error; the socket still
                                        // waits for answers below.
                                        ScanSocket.send(ScanPacket);
                                        if (m_allowFRAP) ScanSocket.send(ScanRAPPacket);
                                        System.out.println("Sent");
                                    }
                                    catch (Exception e ) {
                                        System.out.println("Error (" + e.getLocalizedMessage() + ")");
                                    }

                                    // Set scan packet receive timeout to 500ms
                                    ScanSocket.setSoTimeout(500);

                                    // Receive packets until the timeout ends the loop
                                    byte[] ScanAnswerBytes = new byte[256];
                                    // The same packet object and 256-byte buffer serve every
                                    // receive, so each answer overwrites the last. The checks
                                    // below read fixed offsets up to byte 41.
                                    DatagramPacket ScanAnswerPacket = new DatagramPacket(ScanAnswerBytes, 250);
                                    // This loop has no normal exit. After 500 ms with no answer,
                                    // receive throws SocketTimeoutException, and the catch after
                                    // the try-with-resources ends this address and moves on to the
                                    // next. Each answer restarts the 500 ms wait, so a steady
                                    // stream of answers keeps the loop on this address.
                                    while(true)
                                    {
                                        // Receive packet ...
                                        ScanSocket.receive(ScanAnswerPacket);

                                        // Get IP address
                                        String szFoundAddress = ScanAnswerPacket.getAddress().toString();
                                        szFoundAddress = szFoundAddress.substring(1).trim();
                                        // Each answer is tested against two fixed layouts in turn,
                                        // legacy then FRAP. An answer that matches neither, or
                                        // whose type fails the m_lTypeToFind filter, is ignored,
                                        // and the loop waits for the next one. For legacy, bytes
                                        // 7..10 form the type big-endian: 00 01 00 02 gives lType
                                        // 0x00010002 and the lookup string "1.2", the two 16-bit
                                        // halves in decimal. A name from
                                        // FCOCDevicesList.getDeviceType replaces that string when
                                        // one is found.
                                        System.out.println("Answer from " + szFoundAddress);

                                        // Legacy answer: header at 0..5, type at 7..10, versions at 12..15,
                                        // name at 17..32, MAC address at 34..39

                                        // Cross check packet
                                        if (ScanAnswerBytes[0] == 0x00
                                                && ScanAnswerBytes[1] == 0x23
                                                && ScanAnswerBytes[2] == 0x00
                                                && ScanAnswerBytes[3] == 0x00
                                                && ScanAnswerBytes[4] == 0x00
                                                && ScanAnswerBytes[5] == 0x22)
                                        {
                                            // Convert to long
                                            long lType = (((long) ScanAnswerBytes[7]<<24)&0xFF000000L) |
                                                    (((long) ScanAnswerBytes[8]<<16)&0x00FF0000L) |
                                                    (((long) ScanAnswerBytes[9]<< 8)&0x0000FF00L) |
                                                    ( (long) ScanAnswerBytes[10]    &0x000000FFL);

                                            // Check type
                                            if (m_lTypeToFind == 0 || m_lTypeToFind == lType)
                                            {
                                                // Get Type
                                                String szType = "" + ((ScanAnswerBytes[7] & 0xFF) * 256 +
                                                        (ScanAnswerBytes[8] & 0xFF)) + "." +
                                                        ((ScanAnswerBytes[9] & 0xFF) * 256 +
                                                        (ScanAnswerBytes[10] & 0xFF));

                                                // Find type name in devices list
                                                FCOCDeviceType DevType =
                                                        FCOCDevicesList.getDeviceType(szType);

                                                // If name was found
                                                if (DevType != null) {
                                                    // Use it as type name
                                                    szType = DevType.toString();
                                                }

                                                // Get firmware version
                                                String szVersion = "";
                                                // The version text depends on byte 12. If it is
                                                // zero, only firmware is shown, as FW:b13.b15, so
                                                // bytes 0,3,x,7 give "FW:3.7". Otherwise the text is
                                                // HW:b12.b13/FW:b14.b15, so bytes 1,2,3,4 give
                                                // "HW:1.2/FW:3.4".
                                                if (ScanAnswerBytes[12] == 0) {
                                                    szVersion = "FW:" + (ScanAnswerBytes[13] & 0xFF) + "." +
                                                            (ScanAnswerBytes[15] & 0xFF);
                                                }
                                                else {
                                                    szVersion = "HW:" + (ScanAnswerBytes[12] & 0xFF) + "." +
                                                            (ScanAnswerBytes[13] & 0xFF) + "/" +
                                                            "FW:" + (ScanAnswerBytes[14] & 0xFF) + "." +
                                                            (ScanAnswerBytes[15] & 0xFF);
                                                }

                                                // Get name
                                                String szName = FCOCUtils.byteArrayToString(ScanAnswerBytes,17,16);

                                                // Compose space separated MAC Address
                                                String szMac = "";

                                                // Bytes 34..39 are shown as two uppercase hex digits
                                                // each, separated by spaces. Locale.ENGLISH keeps
                                                // the uppercasing the same in every locale, so the
                                                // dedup comparison below stays stable.
                                                for (int i=0;i<6;i++) {
                                                    // (b >> 4) & 0xF takes the high nibble despite the
                                                    // sign: byte 0xAB is -85, -85 >> 4 is -6, and -6 &
                                                    // 0xF is 0xA. The low nibble gives 0xB, so the byte
                                                    // prints as "AB". Leading zeros are kept, so 0x0A
                                                    // prints as "0A".
                                                    szMac += Integer.toHexString((ScanAnswerBytes[34+i]>>4) & 0xF).toUpperCase(Locale.ENGLISH)
                                                            + Integer.toHexString(ScanAnswerBytes[34+i] & 0xF).toUpperCase(Locale.ENGLISH) + " ";
                                                }
                                                // trim removes the space left after the sixth byte,
                                                // giving text such as "00 1A 2B 3C 4D 5E".
                                                szMac = szMac.trim();

                                                boolean isAlreadyInTable = false;
                                                // A legacy answer is skipped when any row already
                                                // holds the same text in column 0, whatever protocol
                                                // that row shows. A device that answers twice in one
                                                // pass, or through two interfaces, is therefore
                                                // listed once.
                                                for (int i=0;i<ResultTableModel.getRowCount();i++)
                                                {
                                                    if (szMac.equals(((Vector) ResultTableModel.getDataVector().elementAt(i)).elementAt(0)))
                                                    {
                                                        isAlreadyInTable = true;
                                                    }
                                                }

                                                // If not found in devices table ...
                                                if (!isAlreadyInTable)
                                                {
                                                    // ... add device to table
                                                    String[] szNewRow = {szMac, szFoundAddress, szType, szVersion, szName, "Legacy"};
                                                    // After each accepted answer, whether or not a row
                                                    // was added, the frame height is recomputed as 250
                                                    // minus the table's viewport height plus rows times
                                                    // row height. With a 130-pixel viewport and 16-pixel
                                                    // rows, 3 rows give 168 and nothing changes, while
                                                    // 10 rows give 280 and the frame grows to 280. The
                                                    // result is capped at 800, and the frame is never
                                                    // shrunk here.
                                                    ResultTableModel.addRow(szNewRow);
                                                }

                                                /*
                                                 * Resize dialog box to contain the new table row
                                                 */

                                                // Get current table height
                                                int nTabHeight = m_ResultTable.getParent().getHeight();

                                                // Get row height
                                                int nRowHeight = m_ResultTable.getRowHeight();

                                                // Calculate new height
                                                int nNewHeight = m_nHEIGHTMIN -
                                                        nTabHeight +
                                                        ResultTableModel.getRowCount() * nRowHeight;

                                                // Limit size
                                                if (nNewHeight > m_nHEIGHTMAX) nNewHeight = m_nHEIGHTMAX;

                                                // Apply
                                                if (nNewHeight > m_nHEIGHTMIN) setSize(m_nWIDTH, nNewHeight);
                                            }
                                        }
                                        // FRAP layout: the bytes at offsets 0, 2, 3, 4, 9, 10, 15,
                                        // 16, 33, 34 and 41 must all match. One buffer cannot pass
                                        // both checks, since byte 0 is 0x00 for legacy and 0x01
                                        // here. lType is big-endian from bytes 5..8, while the
                                        // lookup string is built the other way round, as
                                        // (b8*256+b7).(b6*256+b5).
                                        if (ScanAnswerBytes[0] == 0x01 &&   // Spacket.FrameType
                                            ScanAnswerBytes[2] == 0x28 &&   // Spacket.Length
                                            ScanAnswerBytes[3] == 0x24 &&   // RAPMessageType
                                            ScanAnswerBytes[4] == 0x00 &&   // RAPTransactionID
                                            ScanAnswerBytes[9] == 0x24 &&   // RAP Block Identifier
                                            ScanAnswerBytes[10] == 0x01 &&  // RAP Block Length
                                            ScanAnswerBytes[15] == 0x30 &&
                                            ScanAnswerBytes[16] == 0x15 &&
                                            ScanAnswerBytes[33] == 0x26 &&  // RAP Block Identifier
                                            ScanAnswerBytes[34] == 0x11 &&
                                            ScanAnswerBytes[41] == (byte) 0xE3)
                                        {
                                            // Convert to long
                                            long lType = (((long) ScanAnswerBytes[5] << 24) & 0xFF000000L) |
                                                    (((long) ScanAnswerBytes[6] << 16) & 0x00FF0000L) |
                                                    (((long) ScanAnswerBytes[7] << 8) & 0x0000FF00L) |
                                                    ((long) ScanAnswerBytes[8] & 0x000000FFL);

                                            // Check type
                                            if (m_lTypeToFind == 0 || m_lTypeToFind == lType)
                                            {
                                                // Get Type
                                                String szType = "" + ((ScanAnswerBytes[8] & 0xFF) * 256 +
                                                        (ScanAnswerBytes[7] & 0xFF)) + "." +
                                                        ((ScanAnswerBytes[6] & 0xFF) * 256 +
                                                                (ScanAnswerBytes[5] & 0xFF));

                                                // Find type name in devices list
                                                FCOCDeviceType DevType =
                                                        FCOCDevicesList.getDeviceType(szType);

                                                // If name was found
                                                if (DevType != null) {
                                                    // Use it as type name
                                                    szType = DevType.toString();
                                                }

                                                // Get firmware version
                                                String szVersion = "";
                                                // This version text reads bytes 11..14. If byte 12
                                                // is zero, it is FW:b13.b11; otherwise it is
                                                // HW:b14.b13/FW:b12.b11, so bytes 11..14 of 4,3,2,1
                                                // give "HW:1.2/FW:3.4".
                                                if (ScanAnswerBytes[12] == 0) {
                                                    szVersion = "FW:" + (ScanAnswerBytes[13] & 0xFF) + "." +
                                                            (ScanAnswerBytes[11] & 0xFF);
                                                }
                                                else {
                                                    szVersion = "HW:" + (ScanAnswerBytes[14] & 0xFF) + "." +
                                                            (ScanAnswerBytes[13] & 0xFF) + "/" +
                                                            "FW:" + (ScanAnswerBytes[12] & 0xFF) + "." +
                                                            (ScanAnswerBytes[11] & 0xFF);
                                                }

                                                // Get name
                                                String szName = FCOCUtils.byteArrayToString(ScanAnswerBytes, 17, 16);

                                                // Compose space separated serial number
                                                String szSN = "";

                                                // The serial number uses bytes 35..40 and is
                                                // formatted like the legacy MAC address, two
                                                // uppercase hex digits per byte.
                                                for (int i = 0; i < 6; i++) {
                                                    szSN += Integer.toHexString((ScanAnswerBytes[35 + i] >> 4) & 0xF).toUpperCase(Locale.ENGLISH)
                                                            + Integer.toHexString(ScanAnswerBytes[35 + i] & 0xF).toUpperCase(Locale.ENGLISH) + " ";
                                                }
                                                szSN = szSN.trim();

                                                boolean isAlreadyInTable = false;
                                                for (int i = 0; i < ResultTableModel.getRowCount(); i++) {
                                                    // A FRAP answer counts as a duplicate only when a
                                                    // row has the same column 0 text and shows "FRAP" in
                                                    // column 5. A device already listed as legacy
                                                    // therefore still gets a FRAP row.
                                                    if ( szSN.equals(((Vector) ResultTableModel.getDataVector().elementAt(i)).elementAt(0))
                                                         && ((Vector) ResultTableModel.getDataVector().elementAt(i)).elementAt(5).equals("FRAP") )
                                                    {
                                                        isAlreadyInTable = true;
                                                    }
                                                }

                                                // If not found in devices table ...
                                                if (!isAlreadyInTable) {
                                                    // ... add device to table
                                                    String[] szNewRow = {szSN, szFoundAddress, szType, szVersion, szName, "FRAP"};
                                                    // The frame is then resized by the same rule as for
                                                    // legacy answers.
                                                    ResultTableModel.addRow(szNewRow);
                                                }

                                                /*
                                                 * Resize dialog box to contain the new table row
                                                 */

                                                // Get current table height
                                                int nTabHeight = m_ResultTable.getParent().getHeight();

                                                // Get row height
                                                int nRowHeight = m_ResultTable.getRowHeight();

                                                // Calculate new height
                                                int nNewHeight = m_nHEIGHTMIN -
                                                        nTabHeight +
                                                        ResultTableModel.getRowCount() * nRowHeight;

                                                // Limit size
                                                if (nNewHeight > m_nHEIGHTMAX) nNewHeight = m_nHEIGHTMAX;

                                                // Apply
                                                if (nNewHeight > m_nHEIGHTMIN) setSize(m_nWIDTH, nNewHeight);
                                            }
                                        }
                                    }
                                }
                            } catch (SocketTimeoutException ex) {}
                            catch (IOException e) { e.printStackTrace(); }
                        }
                    }
                }
                catch (SocketException e) {
                    // Reached when the interfaces cannot be listed. The next catch handles
                    // broadcast bytes of an invalid length. Both fail before any row is added, so
                    // the table stays empty for this pass.
                    e.printStackTrace();
                }
                catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * The destination of the scan and IP change packets: the setting evdemex.broadcast.ip,
     * 255.255.255.255 by default.
     */
    protected static byte[] getBroadcastAddress()
    {
        try {
            // getByName accepts either a literal or a host name as the setting; the raw address
            // bytes are returned, 4 of them for IPv4.
            return InetAddress.getByName(System.getProperty("evdemex.broadcast.ip", "255.255.255.255")).getAddress();
        }
        catch (UnknownHostException e) {
            // A setting that cannot be resolved becomes an IllegalArgumentException carrying the
            // lookup message.
            throw new IllegalArgumentException("Bad evdemex.broadcast.ip setting: " + e.getMessage());
        }
    }

    /**
     * The public entry point. Because scan() only queues its work with invokeLater, setVisible is
     * reached without waiting for the scan to run.
     */
    public void start(long lTypeToFind)
    {
        m_lTypeToFind = lTypeToFind;
        // Auto-scan
        scan();
        
        setVisible(true);
    }
     
    @Override
    public void actionPerformed(ActionEvent ActEvt)
    {
        // Events are told apart by comparing the source with the component fields. Fields that
        // were never created stay null and never match.
        Object EventSource = ActEvt.getSource();
        /**
         * Scan button
         */
        if (EventSource == m_ScanB) {
            scan();
        }
        /**
         * Connect button
         */
        else if (EventSource == m_ConnectButton) {
            try {
                // The spinner values are joined into a dotted string; with values inside the model
                // ranges, this is a literal such as 192.168.1.254.
                String szIPToCheck = m_IP0Spinner.getValue() + "." +
                                     m_IP1Spinner.getValue() + "." +
                                     m_IP2Spinner.getValue() + "." +
                                     m_IP3Spinner.getValue();

                InetAddress IPToCheck = InetAddress.getByName(szIPToCheck);

                // isReachable waits at most 100 ms. A false result only warns, so the user can
                // still connect.
                boolean isReachable = IPToCheck.isReachable(100);

                if (!isReachable) {
                    String szMessage = "This IP address was not found on the network (no answer to ping request).";
                    Object[] options = {"Connect anyway", "Cancel"};
                    // The dialog has no parent frame and defaults to Cancel (options[1]).
                    int n = JOptionPane.showOptionDialog(null, szMessage,
                            "Warning",
                            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, options, options[1]);

                    // Only "Connect anyway" (index 0) goes on. Cancel and closing the dialog
                    // (CLOSED_OPTION) connect to nothing.
                    if (n != 0) {
                        return;
                    }
                }

                // The address is stored only once the user has chosen to go on.
                m_szIPAddressSelected = szIPToCheck;
                // The protocol comes from the FRAP radio only when FRAP is allowed. Otherwise the
                // radios are null and legacy is forced.
                if (m_allowFRAP) m_isFRAP = m_FRAPRadio.isSelected();
                else m_isFRAP = false;
                // The port spinner is FRAP's own (it exists only when FRAP is allowed). Legacy
                // takes 8010, or 7010 when UDP was asked.
                int nPort = m_isFRAP ? ((Number)m_TCPPortSpinner.getValue()).intValue()
                                     : 8010 - (m_isUDPAsked ? 1000 : 0);
                // This path passes the values of the two address panels; the row-click path in
                // valueChanged passes fixed values.
                m_ScanNetEvtInterface.connectToScannedDevice(this, m_isFRAP, m_szIPAddressSelected, nPort, m_LocalAddress.getValue(), m_RemoteAddress.getValue());
            }
            catch (UnknownHostException ex) {
                // Both catches only log, and the callback is not called.
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (EventSource == m_LegacyRadio || EventSource == m_FRAPRadio) {
            // Both radios share this handler, and the three FRAP inputs are enabled exactly when
            // FRAP is selected. The branch is reachable only when allowFRAP built the radios.
            m_LocalAddress.setEnabled(m_FRAPRadio.isSelected());
            m_RemoteAddress.setEnabled(m_FRAPRadio.isSelected());
            m_TCPPortSpinner.setEnabled(m_FRAPRadio.isSelected());
        }
    }
      
    @Override
    public void valueChanged(ListSelectionEvent ListSelEvt) throws NullPointerException
    {
        int nSelectedRow = -1;
        
         // Selection events also fire while the mouse drags and when the selection is cleared.
         // Only final events from the table's own selection model get past this check.
         if ((ListSelEvt.getSource() == m_ResultTable.getSelectionModel()) &&
               !ListSelEvt.getValueIsAdjusting())
         {
            // getSelectedRow gives -1 when nothing is selected, as in the event caused by the
            // clearing call below, so that call does not connect a second time.
            nSelectedRow = m_ResultTable.getSelectedRow();
            // The blank row shown before the first scan holds no device.
            if (nSelectedRow >= 0 && m_ResultTable.getModel().getValueAt(nSelectedRow,5) != null) {
                // Column 1 holds the address text written by scan(), and column 5 the protocol
                // label.
                m_szIPAddressSelected = (String) m_ResultTable.getModel().getValueAt(nSelectedRow,1);
                System.out.println("IP Address selected: " + m_szIPAddressSelected);
                String szProtocol = (String) m_ResultTable.getModel().getValueAt(nSelectedRow,5);
                // Rows labelled "FRAP" select FRAP, and rows labelled "Legacy" select legacy.
                m_isFRAP = szProtocol.contains("FRAP");
                // The port here is fixed by protocol: 8030 for FRAP and 8010 for legacy, each 1000
                // lower when UDP was asked. The FRAP addresses are fixed at 0x01 and 0x00 rather
                // than read from the panels. Clearing the selection afterwards lets a later click
                // on the same row fire again.
                m_ScanNetEvtInterface.connectToScannedDevice(this, m_isFRAP, m_szIPAddressSelected, (m_isFRAP?8030:8010)-(m_isUDPAsked?1000:0), 0x01, 0x00);
                
                // Remove row selection
                m_ResultTable.removeRowSelectionInterval(0, m_ResultTable.getRowCount()-1);
            }
         }
    }
}
