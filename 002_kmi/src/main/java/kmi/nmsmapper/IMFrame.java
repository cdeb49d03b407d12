/*
 * Runs a peer-to-peer chat window for machines on the same local subnet. DiscoveryThread
 * broadcasts this user's name over UDP to the subnet broadcast address and listens for other
 * peers' broadcasts. It appends each new peer to the parallel _discoveredIPs and _discoveredNames
 * vectors and sets _reconfigure. MasterThread polls once a second and, when that flag is set,
 * replaces every CTWorker with one per discovered peer and refills userSelect, so combo item i and
 * _workers entry i stay the same peer. Each CTWorker reads incoming lines over a connection it
 * opens to the peer, and writes over the connection the peer opened to our TCPServer, which
 * ServiceStarter hands to it. Pressing Enter stores _textToSend and wakes the selected peer's
 * writer, and _refocus asks MasterThread to give keyboard focus back to the text field.
 */
package kmi.nmsmapper;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.ByteUtil;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;

public class IMFrame extends JFrame {
    JPanel contentPane;

    ImageIcon image1;
    ImageIcon image2;
    ImageIcon image4;

    AttributedTextPane textArea = new AttributedTextPane();
    JScrollPane jScrollPane1 = new JScrollPane();
    /**
     * Every handler that changes textArea calls scroll() on this afterwards, so the scroll pane is
     * updated after each message or clear.
     */
    ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
    JButton aboutButton = new JButton();
    JButton setupButton = new JButton();
    JLabel toLabel = new JLabel("To:");
    JButton clearButton = new JButton();
    JComboBox userSelect = new JComboBox();

    JToolBar toolBar = new JToolBar();
    JTextField textField = new JTextField();
    BorderLayout borderLayout1 = new BorderLayout();
    FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT);
    JPanel jPanel2 = new JPanel();
    JLabel statusBar = new JLabel();
    JPanel jPanel3 = new JPanel();
    JLabel typeLabel = new JLabel("Type here:");
    BorderLayout borderLayout3 = new BorderLayout();

    String _user;
    /**
     * One-slot outbox shared by the GUI and the write workers: textField_actionPerformed fills it
     * and WriteWorker sets it back to null once the line is written, so null means nothing is
     * pending.
     */
    String _textToSend;

    private MasterThread _master = null;
    private DiscoveryThread _discThread = null;
    private TCPServer _tcpServer = null;

    /**
     * Raised by DiscoveryThread when a new peer appears and by WriteWorker after a send failure;
     * MasterThread rebuilds the worker list and then lowers it.
     */
    private boolean _reconfigure = false;
    /**
     * Any handler that opens a dialog or changes the selection raises this; MasterThread then
     * moves focus to textField and lowers it within about a second.
     */
    private boolean _refocus = true;
    /**
     * waitForNewUnitReport ignores broadcasts from any address listed here.
     */
    private Vector _included = new Vector();     // IPs of people we talk to
    /**
     * Kept parallel with _discoveredNames: both are appended together, so index i of each
     * describes the same peer. MasterThread relies on that when it builds worker i and combo item
     * i.
     */
    private Vector _discoveredIPs = new Vector(); // IPs of other people participating
    private Vector _discoveredNames = new Vector(); // and their names
    /**
     * Stays null until MasterThread's first rebuild, and ServiceStarter refuses every incoming
     * connection while it is null.
     */
    private Vector _workers = null;

    private TCPServiceProvider _serviceProvider = new ServiceStarter();

    //Construct the frame
    public IMFrame(String user) {
        _user = user;

        //Add events
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        //Read parameters.
        try {
            // Parameters must be read before jbInit, because jbInit starts the TCP server on
            // IMSetupDlg.messagePort() and launches threads that read the name and ports.
            IMSetupDlg.readParams();
            jbInit();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the name relative to this class's package. When the resource is missing it prints a
     * message and returns null, and the button that receives it is then shown without an icon.
     */
    ImageIcon loadImage(String imageName) {
        URL url = null;

        url = this.getClass().getResource(imageName);

        if (url != null) {
              return new ImageIcon(url);
        }
        else {
            System.err.println("Unable to open " + imageName);
            return null;
        }
    }

    //Component initialization
    private void jbInit() throws Exception {
        GUI.setIconFile("im.gif");
        GUI.setGUIObject(this);

        //Set the icon.
        setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("im.gif")));
        image1 = loadImage("Wizard.gif");
        image2 = loadImage("delete.gif");
        image4 = loadImage("help.gif");
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout1);
        this.setSize(new Dimension(450, 300));
        this.setTitle("Simple Instant Messager");
        textArea.setBorder(BorderFactory.createRaisedBevelBorder());
        textArea.setText("");
        setupButton.setIcon(image1);
        setupButton.addActionListener(new IMFrame_setupButton_actionAdapter(this));
        setupButton.setToolTipText("Setup IM");
        userSelect.setToolTipText("Select the person to talk to");
        userSelect.addActionListener(new IMFrame_userSelect_actionAdapter(this));
        clearButton.setIcon(image2);
        clearButton.addActionListener(new IMFrame_clearButton_actionAdapter(this));
        clearButton.setToolTipText("Clear the messages area");
        aboutButton.setIcon(image4);
        aboutButton.addActionListener(new IMFrame_aboutButton_actionAdapter(this));
        aboutButton.setToolTipText("Help");
        statusBar.setBackground(Color.black);
        statusBar.setForeground(Color.red);
        statusBar.setText("  Ready");
        jPanel2.setLayout(borderLayout3);


        contentPane.add(toolBar, BorderLayout.NORTH);
        toolBar.add(setupButton);
        toolBar.add(toLabel);
        toolBar.add(userSelect);
        toolBar.add(clearButton);
        toolBar.add(aboutButton);


        contentPane.add(jScrollPane1, BorderLayout.CENTER);
        jScrollPane1.getViewport().add(textArea, null);
        contentPane.add(jPanel2, BorderLayout.SOUTH);

        jPanel3.setLayout(flowLayout1);
        jPanel3.add(typeLabel);
        textField.setColumns(40);
        textField.addActionListener(new IMFrame_textField_actionAdapter(this));
        jPanel3.add(textField);
        jPanel2.add(jPanel3, BorderLayout.NORTH);
        jPanel2.add(statusBar, BorderLayout.SOUTH);

        //Launch threads.
        if (_master == null) {
            _master = new MasterThread(this);
            _master.start();
        }

        if (_discThread == null) {
            _discThread = new DiscoveryThread(this);
            _discThread.start();
        }

        if (_tcpServer == null) {
            // TCPServer listens on the message port and passes each accepted socket to
            // _serviceProvider. It runs on its own thread so the constructor returns.
            _tcpServer = new TCPServer(_serviceProvider,
                                       IMSetupDlg.messagePort());
            new Thread(_tcpServer).start();
        }
    }

    //File | Exit action performed
    public void fileExit_actionPerformed(ActionEvent e) {
        IM.exitApp();
        System.exit(0);
    }

    //Overridden so we can exit when window is closed
    protected void processWindowEvent(WindowEvent e) {
        // If the user answers no, the closing event is never passed to super, so JFrame's default
        // close handling does not run and the window stays open.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            if (GUI.getYesNo("Do you really want to exit?", "Exit?")) {
                super.processWindowEvent(e);
                IM.exitApp();
                System.exit(0);
            }

            _refocus = true;
        } else {
            super.processWindowEvent(e);
        }
    }

    //Help | About action performed
    void aboutButton_actionPerformed(ActionEvent e) {
        GUI.info("IM System - v0.001\nCopyright (c) 2007, Example Systems");
        _refocus = true;
    }

    public void userSelect_actionPerformed(ActionEvent e) {
        _refocus = true;
    }

    public void textField_actionPerformed(ActionEvent e) {
        // The combo index is used directly as an index into _workers, which holds only because
        // MasterThread adds worker x and combo item x in the same loop.
        int index = userSelect.getSelectedIndex();

        if (index < 0) {
            this.statusMsg("Select soneone to talk to first!");
        } else {
            // When the selected peer has not yet connected to us, that worker has no writer and
            // wake() does nothing. The text then stays pending, and a writer started later sends
            // it on its first loop.
            _textToSend = textField.getText();
            ((CTWorker)_workers.get(index)).wake();
            textField.setText("");
        }
    }

    void setupButton_actionPerformed(ActionEvent e) {
        IMSetupDlg dlg = new IMSetupDlg(this, _user);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = this.getSize();
        Point loc = this.getLocation();
        // Centres the dialog over the frame. For example, a 450x300 frame at (100,100) and a
        // 200x100 dialog give (225,200).
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                        (frmSize.height - dlgSize.height) / 2 + loc.y);
        // Because the dialog is modal, show() blocks until it closes, and only then is focus
        // handed back to the text field.
        dlg.setModal(true);
        dlg.show();
        _refocus = true;
    }

    void clearButton_actionPerformed(ActionEvent e) {
        if (GUI.getYesNo("Do you really want to delete the messages?",
                         "Toss it all?")) {
            textArea.setText("");
            kScroller.scroll();
        }

        _refocus = true;
    }

    void statusMsg(String msg) {
        statusBar.setText("  " + msg);
    }

    /**
     * Lines sent by this user are shown in blue. The separator ends each message so the next
     * append starts on a new line.
     */
    void addToGUIFromMe(String msg) { // In blue.
        textArea.append(msg, Color.blue);
        textArea.append(System.getProperty("line.separator"));
        kScroller.scroll();
    }

    /**
     * Lines received from a peer are shown in red, and a sound is played on its own thread through
     * start().
     */
    void addToGUIFromYou(String msg) { // In red.
        textArea.append(msg, Color.red);
        textArea.append(System.getProperty("line.separator"));
        kScroller.scroll();

        AePlayWave wave = new AePlayWave("sound.wav");
        wave.start();
    }

    /** Thread that notifies about detected IM computers. */

    static class DiscoveryThread extends Thread {
        /**
         * SHORT_TIME bounds the listen that follows each broadcast, and LONG_TIME bounds the quiet
         * listening window that ends each round.
         */
        final int SHORT_TIME = 10 * 1000;
        final int LONG_TIME = 30 * 1000;
        final int MAGIC_SIG = 0x444D503A; // "DMP:"
        DatagramSocket udpSocket;
        String _localHost;
        final IMFrame frame;

        private DiscoveryThread(IMFrame frame) {
            this.frame = frame;
            _localHost = "unknown";
        }

        public void run() {
            // If the lookup fails, _localHost stays "unknown". That value has no dot, so
            // lastIndexOf returns -1 and the thread returns below without ever broadcasting.
            try { _localHost = Misc.getMyOutsideIPAddress(null); } 
            catch(Exception e) { frame.statusMsg("IM: " + e.toString()); }

            int dot = _localHost.lastIndexOf(".");
            if (dot <= 0) {
                return;
            }

            String subNet = _localHost.substring(0, dot) + ".255";

            // Set up UDP listner.

            try {
                // Broadcasts are sent to this same port and received on it, so every instance
                // hears the others, and its own packets are filtered out later by address.
                udpSocket = new DatagramSocket(IMSetupDlg.discoveryPort());
            } catch(IOException e) {
                frame.statusMsg("IM: " + e.toString());
                return;
            }

            // Each round sends five broadcasts, each followed by up to 10 s of listening. It then
            // listens for up to 30 s more, so peers that start later still hear this one.
            for (;;) {
                boolean sentOnce = false;

                for (int i = 0; i < 5; i++) {
                    try {
                        String msg = "DMP:" + IMSetupDlg.myName();
                        byte[] msgBytes = msg.getBytes();
                        DatagramPacket packet = new DatagramPacket(
                            msgBytes, msgBytes.length);
                        packet.setAddress(InetAddress.getByName(subNet));
                        packet.setPort(IMSetupDlg.discoveryPort());
                        udpSocket.send(packet);
                    } catch(IOException e) {
                        frame.statusMsg("IM: " + e.toString());
                    }

                    // The wait returns false on timeout or on any packet that is not a new peer,
                    // so one of these listens can end well before SHORT_TIME.
                    if (waitForNewUnitReport(SHORT_TIME))
                        sentOnce = true;
                }

                if (sentOnce) {
                    // The flag is raised when at least one of the five listens found a new peer.
                    frame._reconfigure = true; // Request update to list of
                                               // participants.
                }

                // Keep listening for a while to catch any "new entities",
                // so that people coming in after us will see us too.
                long expire = System.currentTimeMillis() + LONG_TIME;

                // Packets that are not new peers return early and the loop keeps listening until
                // the deadline. The first new peer ends the window at once.
                while (expire > System.currentTimeMillis()) {
                    if (waitForNewUnitReport(LONG_TIME)) {
                        frame._reconfigure = true;
                        break;
                    }
                }
            }
        }

        /** Returns true if it finds a new entity, else false */

        boolean waitForNewUnitReport(int timeout) {
            // The receive buffer holds 512 bytes, so any longer datagram is cut to that size.
            byte[] data = new byte[512];
            DatagramPacket localPacket = new DatagramPacket(data, data.length);
            try {
                // When the timeout expires, receive throws SocketTimeoutException, which is an
                // IOException. The empty catch turns it into a false return.
                udpSocket.setSoTimeout(timeout);
                udpSocket.receive(localPacket);
                String sender = localPacket.getAddress().getHostAddress();

                // If this packet comes from us, ignore it.
                if (!_localHost.equals(sender) && testMagic(localPacket)) {
                    boolean accept = true;

                    // A sender already listed in _included or _discoveredIPs is rejected, so the
                    // same peer is never added twice.
                    for (int i = 0; i < frame._included.size(); i++) {
                        String included = (String)frame._included.get(i);

                        if (sender.equals(included)) {
                            accept = false;
                            break;
                        }
                    }

                    if (accept) {
                        for (int i = 0; i < frame._discoveredIPs.size(); i++) {
                            if (sender.equals((String)frame._discoveredIPs.get(i))) {
                                accept = false;
                                break;
                            }
                        }
                    }

                    if (accept) {
                        String pak = new String(localPacket.getData(),
                            0, localPacket.getLength());
                        // The payload must split on ':' into exactly two tokens: "DMP:alice" gives
                        // the name alice. A name that contains ':' gives three tokens, and a bare
                        // "DMP:" gives one, so both are rejected.
                        StringTokenizer st = new StringTokenizer(pak, ":");
                        if (st.countTokens() == 2) {
                            st.nextToken();
                            String name = st.nextToken();
                            frame._discoveredNames.add(name);
                            frame._discoveredIPs.add(sender);
                            frame.statusMsg("Discovered: " + name);
                            // Restores and raises the window so the user sees the discovery. The
                            // focus request is queued on the event thread.
                            frame.setExtendedState(JFrame.NORMAL);
                            frame.setVisible(true);
                            frame.show();
                            frame.toFront();
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() { frame.requestFocus(); }
                            });
                            frame._refocus = true;
                            return true;
                        }

                        return false;
                    } else
                        return false;
                } else
                    return false;
            } catch(IOException e) { }

            return false;
        }

        public boolean testMagic(DatagramPacket p) {
            if (p.getLength() < 4)
                return false;

            // Compares the first four bytes of the payload with MAGIC_SIG. The length check above
            // guarantees those bytes exist.
            return MAGIC_SIG == ByteUtil.toInt4(p.getData(), 0);
        }
    }

    /** This class is an instance of a Client/Server type transaction worker */

    static class CTWorker {
        private String _host;
        /**
         * Both worker threads read this flag in their loop conditions, and stop() clears it.
         */
        private boolean _running;
        private ReadWorker _readWorker;
        private WriteWorker _writeWorker;
        private WriteWorker _oldWriteWorker;
        final IMFrame frame;

        /** Constructor
         *  @param frame The frame that shows the messages
         *  @param host Host name (or IP address) of the peer to connect to
         */

        CTWorker(IMFrame frame, String host) {
            this.frame = frame;
            _host = null;
            _running = true;
            _writeWorker = null;
            _oldWriteWorker = null;
            _host = host;
            _readWorker = new ReadWorker(this);
            _readWorker.start();
        }

        /**
         * Clears the flag and interrupts both threads to cut short their sleeps and waits. Each
         * thread then exits when it next checks _running.
         */
        void stop() {
            _running = false;
            _readWorker.interrupt();

            if (_writeWorker != null) {
                _writeWorker.interrupt();
            }
        }

        void wake() {
            if (_writeWorker != null) {
                _writeWorker.wake();
            }
        }

        String host() { return _host; }

        /**
         * The old writer is aborted and given 2 s to leave its loop and close its socket. Only
         * then does a writer on the new connection start.
         */
        void startWriteWorker(SimpleSocket con) {
            if (_writeWorker != null) {
                _oldWriteWorker = _writeWorker;
                _oldWriteWorker.abort();
                Misc.sleep(2000L);
            }

            _writeWorker = new WriteWorker(this, con);
            _writeWorker.start();
        }

        private static class WriteWorker extends Thread {
            private SimpleSocket _outputCon;
            private boolean _writeAbort;
            private Object _sync;
            private final CTWorker worker;

            WriteWorker(CTWorker worker, SimpleSocket con) {
                this.worker = worker;
                _writeAbort = false;
                _sync = new Object();
                _outputCon = con;
            }

            /**
             * After setting the flag, abort wakes the thread so that a run() blocked in wait()
             * rechecks its loop condition.
             */
            public void abort() {
                _writeAbort = true;
                wake();
            }

            public void wake() {
                synchronized(_sync) { _sync.notify(); }
            }

            public void run() {
                while (worker._running && !_writeAbort) {
                    try {
                        if (worker.frame._textToSend != null) {
                            // Each message goes out as a single line, name + ": " + text + "\n";
                            // "bob" and "hi" give "bob: hi\n". That matches the readLine loop in
                            // the peer's ReadWorker.
                            _outputCon.getOutputStream().write(
                                (IMSetupDlg.myName() + ": " +
                                worker.frame._textToSend + "\n").getBytes());
                            worker.frame.addToGUIFromMe(IMSetupDlg.myName() +
                                                         ": " + worker.frame._textToSend);
                            worker.frame._textToSend = null;
                        }
                    } catch(Exception e) {
                        // When a write fails, all discovery lists are emptied and a rebuild is
                        // requested, so peers reappear only as their broadcasts are heard again.
                        // _outputCon is nulled, so the cleanup after the loop skips disconnect.
                        int index = worker.frame.userSelect.getSelectedIndex();

                        if (index >= 0) {
                            GUI.error("Sorry, but " + (String)worker.frame.userSelect.
                                      getItemAt(index) + " has disconnected");
                        } else {
                            GUI.error("Sorry, nobody home");
                        }

                        // reset the configs, so the hosts will be re-discovered

                        worker.frame._included = new Vector();
                        worker.frame._discoveredIPs = new Vector();
                        worker.frame._discoveredNames = new Vector();

                        worker.frame.statusMsg("Waiting...");
                        worker.frame._reconfigure = true;
                        _outputCon = null;
                        break;
                    }

                    synchronized(_sync) {
                        try {
                            // The thread sleeps only when nothing is pending and it has not been
                            // aborted. A wake() or abort() notifies it and the loop runs again.
                            if (worker.frame._textToSend == null && !_writeAbort)
                                _sync.wait();
                        }
                        catch(InterruptedException e) { }
                    }
                }

                if (_outputCon != null) {
                    _outputCon.disconnect();
                    _outputCon = null;
                }

                // Clears the owning worker's reference, so later wake() calls find no writer.
                worker._writeWorker = null;
            }
        }

        // Server -> Client stream handler

        static class ReadWorker extends Thread {
            final CTWorker worker;

            private ReadWorker(CTWorker worker) {
                this.worker = worker;
            }

            public void run() {
                DataConnection con = null;
                BufferedReader br = null;

                while (worker._running) {
                    // The socket object is created lazily and dropped after each failure, so the
                    // next pass builds a fresh one.
                    if (con == null) {
                        con = new SimpleSocket(worker._host,
                                                     IMSetupDlg.messagePort());
                    }

                    try {
                        // Reconnects by first disconnecting, waiting 2 s, connecting again and
                        // wrapping the new input stream in a line reader.
                        if (!con.isConnected()) {
                            con.disconnect();
                            Misc.sleep(2000L);
                            con.connect();
                            br = new BufferedReader(new InputStreamReader(
                                con.getInputStream()));
                        }

                        String str;

                        // Every received line is shown and the window is restored and raised. The
                        // loop ends when readLine reports end of stream.
                        while ((str = br.readLine()) != null) {
                            worker.frame.addToGUIFromYou(str);
                            worker.frame.setExtendedState(JFrame.NORMAL);
                            worker.frame.setVisible(true);
                            worker.frame.show();
                            worker.frame.toFront();
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() { worker.frame.requestFocus(); }
                            });
                            worker.frame._refocus = true;
                        }
                    } catch(IOException e) {
                        if (con != null) {
                            con.disconnect();
                            con = null;
                            br = null;
                        }
                        Misc.sleep(5000L);
                    } catch(Exception e) {
                        if (con != null) {
                            con.disconnect();
                        }
                        con = null;
                        br = null;
                    }

                    Misc.sleep(1000L);
                }

                // Runs once _running is false, so the socket is closed when the worker stops.
                if (con != null) {
                    con.disconnect();
                    con = null;
                    br = null;
                }
            }
        }
    }

    // Master thread

    private static class MasterThread extends Thread {
        private final IMFrame frame;

        private MasterThread(IMFrame frame) {
            this.frame = frame;
        }

        /**
         * The thread polls the two flags once per second for the life of the process.
         */
        public void run() {
            for (;;) {
                if (frame._reconfigure) {
                    String currSel = null;
                    // The current selection is kept by name. For example, if "bob" was item 2 and
                    // becomes item 0 after the rebuild, newSel becomes 0. When nothing was
                    // selected, newSel starts at 0 so the first peer is chosen.
                    int x = frame.userSelect.getSelectedIndex();
                    int newSel = -1;

                    if (x >= 0) {
                        currSel = (String)frame.userSelect.getItemAt(x);
                    } else {
                        newSel = 0;
                    }

                    frame.userSelect.removeAllItems();

                    // Every old worker is stopped and given 2 s to wind down before its
                    // replacement opens a new connection to the same host.
                    if (frame._workers != null) {
                        for (int i = 0; i < frame._workers.size(); i++) {
                            ((CTWorker)frame._workers.
                                        get(i)).stop();
                        }

                        Misc.sleep(2000L);
                    }

                    frame._workers = new Vector();

                    for (x = 0; x < frame._discoveredIPs.size(); x++) {
                        frame._workers.add(new CTWorker(frame, (String)frame.
                            _discoveredIPs.get(x)));
                        String sel = (String)frame._discoveredNames.get(x);
                        frame.userSelect.addItem(sel);

                        // The previous selection is matched without regard to case. If no name
                        // matches, newSel stays -1 and nothing is selected.
                        if ((currSel != null) && currSel.equalsIgnoreCase(sel)) {
                            newSel = x;
                        }
                    }

                    frame.userSelect.setSelectedIndex(newSel);
                    frame._reconfigure = false;
                    frame._refocus = true;
                }

                if (frame._refocus) {
                    frame.textField.requestFocus();
                    frame._refocus = false;
                }

                Misc.sleep(1000L);
            }
        }
    }

    // TCP server service provider

    class ServiceStarter implements TCPServiceProvider {
        /**
         * An incoming connection is accepted only when its remote address equals some worker's
         * host, and that worker's writer then sends over it. Every other connection is closed,
         * including all connections that arrive before the first rebuild.
         */
        public void provideService(SimpleSocket con) {
            if (_workers != null) {
                boolean accept = false;

                for (int x = 0; x < _workers.size(); x++) {
                    if (con.getRemoteAddressString().equals(((CTWorker)_workers.
                        get(x)).host())) {
                        accept = true;
                        ((CTWorker)_workers.get(x)).startWriteWorker(con);
                        break;
                    }
                }

                if (!accept) {
                    con.disconnect();
                }
            } else {
                con.disconnect();
            }
        }
    }
}
