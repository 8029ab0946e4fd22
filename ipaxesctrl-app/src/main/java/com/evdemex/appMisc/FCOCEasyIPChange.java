/*
 * Adds a bar to the network scan window for giving a scanned device a new IPv4 address. The
 * constructor reads the local address and subnet mask, presets the first three octets from the
 * local address, and keeps the inputs disabled. valueChanged enables them only while a result row
 * that has a protocol entry is selected. Pressing Set first checks that the typed address does not
 * answer; changeIPAdress then builds a packet holding the row's MAC, the new address and the local
 * mask, broadcasts it from every local IPv4 address, and asks the owning interface to connect to
 * the new address. Every other action goes to the scan window.
 */
package com.evdemex.appMisc;

import com.evdemex.jComponents.FCOCSpinner;
import com.evdemex.utils.FCOCUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;

public class FCOCEasyIPChange extends FCOCScanNetwork {
    private final FCOCSpinner m_NewIP0Spinner;
    private final FCOCSpinner m_NewIP1Spinner;
    private final FCOCSpinner m_NewIP2Spinner;
    private final FCOCSpinner m_NewIP3Spinner;

    /**
     * Local subnet mask as four bytes, most significant first; it is set once by the constructor
     * and copied into every change packet, so the device gets the same mask as this host.
     */
    private final byte[] m_acMySubnetMask = new byte[4];

    private final JButton m_SetButton;

    public FCOCEasyIPChange(final FCOIScanNetwork ScanNetEvtInterface, final boolean allowFRAP, final boolean isUDPAsked) {
        super(ScanNetEvtInterface, "Change IP Address easily", false, allowFRAP, isUDPAsked);
        byte[] acMyIP = new byte[4];
        try {
            // Get local IP address
            InetAddress LocalHost = InetAddress.getLocalHost();
            // These bytes seed the first three spinners below; if getLocalHost throws, the array
            // keeps its initial zeros.
            acMyIP = LocalHost.getAddress();
            // Get local subnet mask
            NetworkInterface NetInterface = NetworkInterface.getByInetAddress(LocalHost);
            // The host name can resolve to an address that no interface holds (127.0.1.1): the
            // lookup has then failed.
            if(NetInterface == null) {
                throw new SocketException("No network interface holds " + LocalHost);
            }
            // The prefix is the local address's own entry, as an interface can list IPv6 entries
            // (prefix 64 or 128) first.
            InterfaceAddress LocalItfAddress = NetInterface.getInterfaceAddresses().get(0);
            // Picks the entry equal to the local address; when none matches, the first entry stays
            // in use.
            for(final InterfaceAddress ItfAddress : NetInterface.getInterfaceAddresses()) {
                if(ItfAddress.getAddress().equals(LocalHost)) {
                    LocalItfAddress = ItfAddress;
                }
            }
            System.out.println(LocalItfAddress.getNetworkPrefixLength());
            // The all-ones int is shifted and then widened to long; for prefix 24, 0xFFFFFFFF << 8
            // gives 0xFFFFFF00, so the four bytes below are 255, 255, 255, 0.
            long lSubnetMask = 0xFFFF_FFFF << (32 - LocalItfAddress.getNetworkPrefixLength());
            m_acMySubnetMask[0] = (byte) ((lSubnetMask >> 24) & 0xFF);
            m_acMySubnetMask[1] = (byte) ((lSubnetMask >> 16) & 0xFF);
            m_acMySubnetMask[2] = (byte) ((lSubnetMask >> 8) & 0xFF);
            m_acMySubnetMask[3] = (byte) (lSubnetMask & 0xFF);
        }
        catch (final UnknownHostException e) {
            e.printStackTrace();
        }
        catch (final SocketException e) {
            e.printStackTrace();
        }

        // The first three octets range over 0..255; the last is held to 1..254, so it can never be
        // 0 or 255.
        final SpinnerModel NewIP0SpinnerModel = new SpinnerNumberModel(1, 0, 255, 1);
        final SpinnerModel NewIP1SpinnerModel = new SpinnerNumberModel(1, 0, 255, 1);
        final SpinnerModel NewIP2SpinnerModel = new SpinnerNumberModel(1, 0, 255, 1);
        final SpinnerModel NewIP3SpinnerModel = new SpinnerNumberModel(1, 1, 254, 1);

        final JPanel BotPane = new JPanel();
        final JLabel NewIPLabel = new JLabel("New IP Address :");
        m_NewIP0Spinner = new FCOCSpinner(NewIP0SpinnerModel);
        // & 0xFF turns the signed byte into 0..255, e.g. byte -64 becomes 192, which the 0..255
        // model accepts.
        m_NewIP0Spinner.setValue(acMyIP[0] & 0xFF);
        m_NewIP0Spinner.setEnabled(false);
        m_NewIP1Spinner = new FCOCSpinner(NewIP1SpinnerModel);
        m_NewIP1Spinner.setValue(acMyIP[1] & 0xFF);
        m_NewIP1Spinner.setEnabled(false);
        m_NewIP2Spinner = new FCOCSpinner(NewIP2SpinnerModel);
        m_NewIP2Spinner.setValue(acMyIP[2] & 0xFF);
        m_NewIP2Spinner.setEnabled(false);
        m_NewIP3Spinner = new FCOCSpinner(NewIP3SpinnerModel);
        // The last octet always starts at 254, whatever the host's own last octet is.
        m_NewIP3Spinner.setValue(254);
        // All inputs stay disabled until valueChanged sees a usable selected row.
        m_NewIP3Spinner.setEnabled(false);
        m_SetButton = new JButton("Set");
        m_SetButton.setEnabled(false);
        // This window is the listener, so Set clicks arrive in actionPerformed below.
        m_SetButton.addActionListener(this);
        BotPane.add(NewIPLabel);
        BotPane.add(m_NewIP0Spinner);
        BotPane.add(m_NewIP1Spinner);
        BotPane.add(m_NewIP2Spinner);
        BotPane.add(m_NewIP3Spinner);
        BotPane.add(m_SetButton);
        final JPanel Pane = (JPanel) this.getContentPane();
        BotPane.setPreferredSize(new Dimension(620, 35));
        Pane.add(BotPane, BorderLayout.SOUTH);
    }

    /**
     * Same window with both flags false.
     */
    public FCOCEasyIPChange(final FCOIScanNetwork ScanNetEvtInterface) {
        this(ScanNetEvtInterface, false, false);
    }

    @Override
    public void valueChanged(final ListSelectionEvent ListSelEvt) {
        int nSelectedRow = -1;

        // Reacts only to the table's own selection model and only to the final event of a change,
        // so one selection toggles the inputs once.
        if(ListSelEvt.getSource() == m_ResultTable.getSelectionModel() && !ListSelEvt.getValueIsAdjusting()) {
            nSelectedRow = m_ResultTable.getSelectedRow();
            // A row index of -1 means nothing is selected, so the inputs are disabled again, as
            // for the blank row shown before the first scan.
            if(nSelectedRow >= 0 && m_ResultTable.getModel().getValueAt(nSelectedRow, 5) != null) {
                // Column 1 holds the address and is only logged; column 0's MAC and column 5's
                // protocol are read later by changeIPAdress.
                final String szIPAddress = (String) m_ResultTable.getModel().getValueAt(nSelectedRow, 1);
                System.out.println("IP Address selected: " + szIPAddress);
                m_NewIP0Spinner.setEnabled(true);
                m_NewIP1Spinner.setEnabled(true);
                m_NewIP2Spinner.setEnabled(true);
                m_NewIP3Spinner.setEnabled(true);
                m_SetButton.setEnabled(true);
            }
            else {
                m_NewIP0Spinner.setEnabled(false);
                m_NewIP1Spinner.setEnabled(false);
                m_NewIP2Spinner.setEnabled(false);
                m_NewIP3Spinner.setEnabled(false);
                m_SetButton.setEnabled(false);
            }
        }
    }

    @Override
    public void actionPerformed(final ActionEvent ActEvent) {
        final Object EventSource = ActEvent.getSource();
        if(EventSource == m_SetButton) {
            try {
                final String szIPToCheck = m_NewIP0Spinner.getValue() + "." + m_NewIP1Spinner.getValue() + "." + m_NewIP2Spinner.getValue() + "." + m_NewIP3Spinner.getValue();
                // A reply within 100 ms means some host already holds the address, so only the
                // error dialog shows and nothing is sent; no reply does not prove the address is
                // free, because isReachable can be blocked.
                final boolean isReachable = InetAddress.getByName(szIPToCheck).isReachable(100);
                if(isReachable) {
                    final String szMessage = "Error !\nThis IP address is already used on the network.";
                    JOptionPane.showMessageDialog(this, szMessage);
                }
                else {
                    changeIPAdress();
                }
            }
            catch (final UnknownHostException e) {
                e.printStackTrace();
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        else {
            // Every other source is handled by the superclass.
            super.actionPerformed(ActEvent);
        }
    }

    /**
     * Reads the selected row, so it must run while a row is selected, which is the only time
     * valueChanged enables Set. It builds one of two 22-byte packet layouts according to the row's
     * protocol, broadcasts it, then connects to the new address.
     */
    private void changeIPAdress() {
        int nSelectedRow;
        try {
            nSelectedRow = m_ResultTable.getSelectedRow();
            final String szProtocol = (String) m_ResultTable.getModel().getValueAt(nSelectedRow, 5);
            // The inherited flag is set from the protocol text and then picks the packet layout,
            // the destination port and the connection arguments below.
            m_isFRAP = szProtocol.contains("FRAP");
            // Column 0 holds the MAC as space-separated hex pairs; each piece gets a 0x prefix for
            // Integer.decode, e.g. "1A" becomes 26, and at least six pieces are needed.
            final String[] szMac = ((DefaultTableModel) m_ResultTable.getModel()).getValueAt(nSelectedRow, 0).toString().split(" ");
            final byte[] acMac = new byte[6];
            for(int i = 0; i < 6; ++i) {
                acMac[i] = (byte) Integer.decode("0x" + szMac[i]).intValue();
            }
            final byte[] acNewIp = new byte[4];
            // Values 128..255 wrap to negative bytes on the cast, e.g. 254 becomes -2, which keeps
            // the same bit pattern for the packet.
            acNewIp[0] = (byte) Integer.decode(m_NewIP0Spinner.getValue().toString()).intValue();
            acNewIp[1] = (byte) Integer.decode(m_NewIP1Spinner.getValue().toString()).intValue();
            acNewIp[2] = (byte) Integer.decode(m_NewIP2Spinner.getValue().toString()).intValue();
            acNewIp[3] = (byte) Integer.decode(m_NewIP3Spinner.getValue().toString()).intValue();

            // The device is found by the MAC inside the packet, so its current address does not
            // matter and the packet goes to the broadcast address.
            final byte[] acIpChangePacketAddress = getBroadcastAddress();
            final String szIPToCheck = m_NewIP0Spinner.getValue() + "." + m_NewIP1Spinner.getValue() + "." + m_NewIP2Spinner.getValue() + "." + m_NewIP3Spinner.getValue();

            DatagramPacket IpChangePacket = null;
            if(m_isFRAP) {
                // 22 bytes: MAC at 6..11, new address at 12..15, mask at 16..19, and the last byte
                // for the checksum.
                final byte[] acRAPChangePacketBytes = {
                        0x00, 0x01,
                        0x00, (byte) 0xE7,
                        0x00, 0x00,
                        0x00, 0x00,
                        0x00, 0x00,
                        0x00, 0x00,
                        0x00, 0x00,
                        0x00, 0x00,
                        0x00, 0x00,
                        0x00, 0x00,
                        (byte) 0xE3, 0x00
                };
                final int nIndex = 6;
                acRAPChangePacketBytes[nIndex] = acMac[0];
                acRAPChangePacketBytes[nIndex+1] = acMac[1];
                acRAPChangePacketBytes[nIndex+2] = acMac[2];
                acRAPChangePacketBytes[nIndex+3] = acMac[3];
                acRAPChangePacketBytes[nIndex+4] = acMac[4];
                acRAPChangePacketBytes[nIndex+5] = acMac[5];
                acRAPChangePacketBytes[nIndex+6] = acNewIp[0];
                acRAPChangePacketBytes[nIndex+7] = acNewIp[1];
                acRAPChangePacketBytes[nIndex+8] = acNewIp[2];
                acRAPChangePacketBytes[nIndex+9] = acNewIp[3];
                acRAPChangePacketBytes[nIndex+10] = m_acMySubnetMask[0];
                acRAPChangePacketBytes[nIndex+11] = m_acMySubnetMask[1];
                acRAPChangePacketBytes[nIndex+12] = m_acMySubnetMask[2];
                acRAPChangePacketBytes[nIndex+13] = m_acMySubnetMask[3];
                // Byte 2 gets the length minus 3, that is 22 - 3 = 19; it is set before the
                // checksum so that the sum covers it.
                acRAPChangePacketBytes[2] = (byte) (acRAPChangePacketBytes.length - 3);
                // Last byte holds the sum of all preceding bytes
                int nChecksum = 0;
                for(int i = 0; i < acRAPChangePacketBytes.length - 1; ++i) {
                    // Java bytes are signed, but the low 8 bits of this sum match the unsigned
                    // byte sum modulo 256.
                    nChecksum += acRAPChangePacketBytes[i];
                }
                acRAPChangePacketBytes[acRAPChangePacketBytes.length - 1] = (byte) (nChecksum & 0xFF);
                IpChangePacket = new DatagramPacket(acRAPChangePacketBytes, acRAPChangePacketBytes.length, InetAddress.getByAddress(acIpChangePacketAddress), 7030);
            }
            else {
                // Same field positions as the other layout, but with no length byte written at
                // index 2.
                final byte[] acIpChangePacketBytes = {
                        0x00, 0x2A,
                        0x00, 0x00,
                        0x00, 0x0E,
                        0x00, 0x00,
                        0x00, 0x00,
                        0x00, 0x00,
                        0x00, 0x00,
                        0x00, 0x00,
                        0x00, 0x00,
                        0x00, 0x00,
                        0x00, 0x00
                };
                final int nIndex = 6;
                acIpChangePacketBytes[nIndex] = acMac[0];
                acIpChangePacketBytes[nIndex+1] = acMac[1];
                acIpChangePacketBytes[nIndex+2] = acMac[2];
                acIpChangePacketBytes[nIndex+3] = acMac[3];
                acIpChangePacketBytes[nIndex+4] = acMac[4];
                acIpChangePacketBytes[nIndex+5] = acMac[5];
                acIpChangePacketBytes[nIndex+6] = acNewIp[0];
                acIpChangePacketBytes[nIndex+7] = acNewIp[1];
                acIpChangePacketBytes[nIndex+8] = acNewIp[2];
                acIpChangePacketBytes[nIndex+9] = acNewIp[3];
                acIpChangePacketBytes[nIndex+10] = m_acMySubnetMask[0];
                acIpChangePacketBytes[nIndex+11] = m_acMySubnetMask[1];
                acIpChangePacketBytes[nIndex+12] = m_acMySubnetMask[2];
                acIpChangePacketBytes[nIndex+13] = m_acMySubnetMask[3];
                // Passes 20, the first index past the mask field (6 + 14), so none of the fields
                // written above lie in the last two bytes.
                FCOCUtils.addChecksum(acIpChangePacketBytes, acIpChangePacketBytes.length - 2);
                IpChangePacket = new DatagramPacket(acIpChangePacketBytes, acIpChangePacketBytes.length, InetAddress.getByAddress(acIpChangePacketAddress), 7010);
            }
            // Sends the same packet once per local IPv4 address, each time from a socket bound to
            // that address on an ephemeral port. A socket is opened for every address, IPv6 ones
            // too, but only IPv4 ones send; a SocketException while binding ends the whole method
            // through the catch below.
            final Enumeration<NetworkInterface> NetItfs = NetworkInterface.getNetworkInterfaces();
            while(NetItfs.hasMoreElements()) {
                final NetworkInterface NetItf = NetItfs.nextElement();
                final Enumeration<InetAddress> NetItfAddresses = NetItf.getInetAddresses();
                while(NetItfAddresses.hasMoreElements()) {
                    final InetAddress NetItfAddress = NetItfAddresses.nextElement();
                    try(final DatagramSocket IpChangeSocket = new DatagramSocket(new InetSocketAddress(NetItfAddress, 0))) {
                        if(NetItfAddress.getClass() == Inet4Address.class) {
                            System.out.print("Interface " + NetItf.getDisplayName() + " : ");
                            try {
                                IpChangeSocket.send(IpChangePacket);
                                System.out.println("IP Change Packet Sent");
                            }
                            catch (final Exception e) {
                                System.out.println("Error (" + e.getLocalizedMessage() + ")");
                            }
                        }
                    }
                }
            }
            Thread.sleep(250L);
            try {
                // The new address becomes the selected one; a NullPointerException from the
                // connect call is ignored, so the selection is still cleared below.
                m_szIPAddressSelected = szIPToCheck;
                // Port is 8030 for FRAP rows and 8010 otherwise, minus 1000 when UDP was asked,
                // e.g. a FRAP row over UDP gives 7030; 0x01 and 0x55 are passed through as the
                // local and remote addresses.
                m_ScanNetEvtInterface.connectToScannedDevice(this, m_isFRAP, m_szIPAddressSelected,
                        (m_isFRAP ? 8030 : 8010) - (m_isUDPAsked ? 1000 : 0), 0x01, 0x55);
            } catch(NullPointerException e) {}
            // Clearing the selection fires valueChanged with row -1, which disables the inputs and
            // Set again.
            m_ResultTable.removeRowSelectionInterval(0, m_ResultTable.getRowCount() - 1);
        }
        catch (final InterruptedException e) {
            e.printStackTrace();
        }
        catch (final UnknownHostException e) {
            e.printStackTrace();
        }
        catch (final SocketException e) {
            e.printStackTrace();
        }
    }
}
