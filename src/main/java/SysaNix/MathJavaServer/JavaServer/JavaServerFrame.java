/*
 * Runs a small line-based TCP server behind a Swing window that has a port field, a Start/Stop
 * button and a timestamped status log. startServer opens a ServerSocket on the typed port and
 * starts an accept thread, which hands each client to a sessionProc that reads lines and writes
 * one reply per line, ending in CRLF. When a SocketListener with a handler is set, it produces the
 * reply; otherwise the reply is the line in upper case. initComponents must run before the frame
 * is shown, and setSocketListener should run before clients connect, because sessions read the
 * listener field as each line arrives. isServing, serverSocket and serverThread tie the button to
 * the running server.
 */
package SysaNix.MathJavaServer.JavaServer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

/**
* This class implements the server frame.
*/
public class JavaServerFrame extends javax.swing.JFrame {
	/**
	 * Decides whether the Start/Stop button starts or stops the server; it becomes true only after
	 * the accept thread has started, and stopServer sets it back to false.
	 */
	private boolean isServing = false;

	/**
	 * Parsed from the text field on every start; a value of 0 lets ServerSocket pick a free port,
	 * and the log then shows the real one through getLocalPort.
	 */
	int    serverPort;

	ServerSocket serverSocket = null;
	Thread serverThread   = null;
	/**
	 * Read by every session thread for each line; while it is null, every reply is the input line
	 * in upper case.
	 */
	SocketListener listener = null;
	
	public void setSocketListener( SocketListener l ) {
		listener = l;
	}


	javax.swing.JLabel         jLabelServerPort = new javax.swing.JLabel();
	javax.swing.JTextField     jTextFieldServerPort = new javax.swing.JTextField();
	javax.swing.JScrollPane    jScrollPaneServerStatus = new javax.swing.JScrollPane();
	javax.swing.JTextArea      jTextAreaServerStatus = new javax.swing.JTextArea();
	javax.swing.JButton        jButtonStartStopServer = new javax.swing.JButton();
	javax.swing.JButton        jButtonClearServerStatus = new javax.swing.JButton();
	javax.swing.JLabel         jLabelTitle = new javax.swing.JLabel();

	//////////////////////////////////////////////////////////////////////////////////////////
	//  METHOD TO INITIALIZE COMPONENTS
	//////////////////////////////////////////////////////////////////////////////////////////

	/**
	* This method initializes the components of the frame.
	*/
	public void initComponents() throws Exception {

		//
		//  DEFINITION OF SERVER PORT LABEL
		//
		jLabelServerPort.setText("Server Port:");
		jLabelServerPort.setLocation(new java.awt.Point(125, 50));
		jLabelServerPort.setVisible(true);
		jLabelServerPort.setSize(new java.awt.Dimension(80, 30));


		//
		//  DEFINITION OF SERVER PORT TEXT FIELD
		//
		jTextFieldServerPort.setText("2001");
		jTextFieldServerPort.setLocation(new java.awt.Point(205, 50));
		jTextFieldServerPort.setVisible(true);
		jTextFieldServerPort.setSize(new java.awt.Dimension(80, 30));


		//
		//  DEFINITION OF SERVER STATUS
		//
		jScrollPaneServerStatus.setLocation(new java.awt.Point(5, 90));
		jScrollPaneServerStatus.setVisible(true);
		jScrollPaneServerStatus.setSize(new java.awt.Dimension(480, 280));
		// Makes the text area the scroll pane's view, so the log scrolls inside the 480x280 area.
		jScrollPaneServerStatus.getViewport().add(jTextAreaServerStatus);
		jTextAreaServerStatus.setText("Java Server Status");
		jTextAreaServerStatus.setAutoscrolls(false);
		jTextAreaServerStatus.setVisible(true);

		//
		//  DEFINITION OF START SERVER BUTTON
		//
		jButtonStartStopServer.setText("Start");
		jButtonStartStopServer.setLocation(new java.awt.Point(295, 50));
		jButtonStartStopServer.setVisible(true);
		jButtonStartStopServer.setOpaque(false);
		jButtonStartStopServer.setSize(new java.awt.Dimension(80, 30));


		//
		//  DEFINITION OF CLEAR SERVER STATUS BUTTON
		//
		jButtonClearServerStatus.setText("Clear");
		jButtonClearServerStatus.setLocation(new java.awt.Point(215, 380));
		jButtonClearServerStatus.setVisible(true);
		jButtonClearServerStatus.setOpaque(false);
		jButtonClearServerStatus.setSize(new java.awt.Dimension(80, 30));

		//
		//  DEFINITION OF THE MAIN LABEL (TITLE LABEL)
		//
		jLabelTitle.setText("Java Server");
		jLabelTitle.setForeground(new java.awt.Color(200, 0, 0));
		jLabelTitle.setLocation(new java.awt.Point(120, 10));
		jLabelTitle.setVisible(true);
		jLabelTitle.setFont(new java.awt.Font("Application", java.awt.Font.BOLD, 24));
		jLabelTitle.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabelTitle.setSize(new java.awt.Dimension(260, 30));


		//
		//  DEFINITION OF THE FRAME
		//
		this.setLocation(new java.awt.Point(5, 40));
		this.setTitle("JavaServer.JavaServerFrame");
		// With no layout manager, each component appears only at the location and size set above,
		// and a component added without setSize would have zero size and not show.
		this.getContentPane().setLayout(null);
		this.setSize(new java.awt.Dimension(489, 415));

		//
		//  PUTTING OBJECTS IN FRAME
		//
		this.getContentPane().add(jLabelServerPort);
		this.getContentPane().add(jTextFieldServerPort);
		this.getContentPane().add(jScrollPaneServerStatus);
		this.getContentPane().add(jButtonStartStopServer);
		this.getContentPane().add(jButtonClearServerStatus);
		this.getContentPane().add(jLabelTitle);


		jButtonStartStopServer.addActionListener(
			new ActionListener() {
				public void actionPerformed (ActionEvent e) {
					jButtonStartStopServerActionPerformed(e);
				}
			}
		);

		jButtonClearServerStatus.addActionListener(
			new ActionListener() {
				public void actionPerformed (ActionEvent e) {
					jButtonClearServerStatusActionPerformed(e);
				}
			}
		);


		// Closing the window ends the whole JVM, which also stops the accept thread and any
		// session threads.
		this.addWindowListener(
			new java.awt.event.WindowAdapter() {
				public void windowClosing (java.awt.event.WindowEvent e) {
					 thisWindowClosing (e);
				}
			}
		);

		printlnServerStatus("Launched server.");
	}


	/**
	 * Lets addNotify grow the frame only once, even if the native peer is created again later.
	 */
	private boolean mShown = false;

	//////////////////////////////////////////////////////////////////////////////////////////
	//  METHOD TO ADJUST THE FRAME FOR THE MENU BAR
	//////////////////////////////////////////////////////////////////////////////////////////

	/**
	* The first time this is called, the frame is enlarged by the menu bar's height.
	*/
	public void addNotify () {
	    super.addNotify();
	    if (mShown) {
		return;
	    }
	// Make room for the menu bar, if there is one
	    javax.swing.JMenuBar m = getJMenuBar();

	    if (m!=null) {
		// For example, a 415-pixel-high frame with a menu bar whose preferred height is 20 becomes
		// 435 high, so the content area keeps its full height.
		int menuHeight = m.getPreferredSize().height;
		Dimension dim = getSize();
		dim.height+=menuHeight;
		setSize(dim);
	    }

	    mShown = true;
	}


	//////////////////////////////////////////////////////////////////////////////////////////
	//  METHOD TO CLOSE THE FRAME
	//////////////////////////////////////////////////////////////////////////////////////////

	void thisWindowClosing (WindowEvent e) {
		this.setVisible( false );
		this.dispose();
		System.exit( 0 );
	}

	/**
	 * Prefixes each entry with the current date and time from Date.toString; the accept and
	 * session threads call this as well as the event thread.
	 */
	public void printlnServerStatus( String str ) {
		Date d = new Date();
		if ( d != null ) {
			jTextAreaServerStatus.append( d.toString() + ": " + str + "\n" );
		}
		else {
			jTextAreaServerStatus.append( str + "\n" );
		}
	}

	/**
	* This class is meant to receive input from sockets.
	*/
	static class sessionProc extends Thread {
		Socket client = null;
		InputStream inStream = null;
		BufferedReader serverInputReader = null;
		OutputStream outStream = null;

		private final JavaServerFrame frame;


		/**
		 * The streams are opened here, so an IOException means no session thread starts, and the
		 * accept loop then closes the socket.
		 */
		public sessionProc( JavaServerFrame frame, Socket s ) throws IOException {
			this.frame = frame;
			client = s;
			inStream = client.getInputStream();
			serverInputReader = new BufferedReader( new InputStreamReader( inStream ) );
			outStream = client.getOutputStream();
		}

		public void run() {
			String inputLine = null;
			String reply = "";

			// Wait until the client has sent something
			try {
				// Blocks until the client sends something. If it closes first, the session closes.
				while( !serverInputReader.ready() ) {
					// Peeks one character: a negative read means the client closed before sending
					// anything and the wait ends; otherwise reset puts the character back for
					// readLine, and the loop polls every 10 ms.
					serverInputReader.mark( 1 );
					if ( serverInputReader.read() < 0 ) { break; }
					serverInputReader.reset();
					try { Thread.sleep( 10 ); } catch( InterruptedException e1 ) { break; }
				}
			}
			catch( IOException e ) { }

			// Handle lines as long as input is available
			try {
				// The session lasts only while input is readable right away; once ready() is false
				// after the pending lines are handled, the loop ends and the socket is closed.
				while( serverInputReader.ready() ) {
					try {
						inputLine = serverInputReader.readLine();
					}
					catch( IOException e1 ) { frame.printlnServerStatus( "Couldn't read line." ); continue; }

					// readLine gives null at end of stream; no reply is sent, and the loop checks
					// ready() again after the sleep.
					if ( inputLine != null ) {
						frame.printlnServerStatus( "<RCV> " + inputLine );
						if ( frame.listener != null ) {
							if ( frame.listener.hasHandler() ) {
								frame.printlnServerStatus( "Calling Mathematica... " );
								// Sessions share the listener's one result, so each takes it in turn.
								synchronized( frame.listener ) {
									frame.listener.stringArrived( inputLine );
									com.wolfram.jlink.Expr result = frame.listener.getResult();
									if ( result != null ) {
										frame.printlnServerStatus( "Returned Result..." );
										// The reply text is taken from the expression before the
										// expression is disposed.
										reply = result.toString();
										result.dispose();
									}
									frame.listener.disposeResult();
								}
							}
							else {
								// With no handler the line is echoed in upper case; for example
								// "abc" is sent back as "ABC\r\n".
								reply = inputLine.toUpperCase();
							}
						}
						else{
							reply = inputLine.toUpperCase();
						}

						if ( reply != null ) {
							// Each reply ends in CRLF so a line-based client can tell where it
							// ends; getBytes uses the platform default charset.
							reply = reply + "\r\n";
							try {
								outStream.write( reply.getBytes() );
								outStream.flush();
								frame.printlnServerStatus( "<SND> " + reply );
								// A successful write skips the 10 ms sleep and goes straight back
								// to ready().
								continue;
							}
							catch( IOException e2 ) { frame.printlnServerStatus( "Couldn't write" ); continue; }
						}
					}
					try { Thread.sleep( 10 ); } catch( InterruptedException e3) { break; }
				}
			}
			catch( IOException e4 ) { }

			interrupt();

			try {
				// Closing the socket also closes the input and output streams taken from it.
				client.close();
				frame.printlnServerStatus( "Closed client socket.\n" );
			}
			catch( IOException e6 ) { }

			client = null;
		}
	}


	/**
	* Starts the server thread.
	*/
	public void startServer() {
		String portTxt = jTextFieldServerPort.getText();
		// Text that is not a number makes parseInt throw NumberFormatException, which is not
		// caught here; the server stays stopped and isServing stays false.
		serverPort = Integer.parseInt( portTxt );

		try {
			// If the port cannot be bound, for example because it is already in use, the failure
			// is logged and the method returns with the button still showing Start.
			serverSocket = new ServerSocket( serverPort );
			printlnServerStatus( "Created server socket. Port = " + String.valueOf( serverSocket.getLocalPort() ) );
		}
		catch( IOException e1 ) { printlnServerStatus( "Couldn't create server socket." ); return; }


		// Each accepted client gets its own thread, so a long session does not hold up the next
		// accept.
		serverThread = new Thread() {
			public void run() {
				Socket clientSocket = null;
				while( true ) {
					clientSocket = null;
					try {
						clientSocket = serverSocket.accept();
						printlnServerStatus( "Accepted a client. Address = " + clientSocket.getInetAddress().getHostAddress() + ", Port = " + String.valueOf( clientSocket.getPort() ) );
					}
					catch( IOException e2 ) {   printlnServerStatus( "Couldn't accept a client." ); continue; }

					try {
						// sessionProc is a Thread, but here it serves as the Runnable of a new
						// thread, so its run method executes on sessionThread.
						Thread sessionThread = new Thread( new sessionProc( JavaServerFrame.this, clientSocket ) );
						sessionThread.start();
					}
					catch( IOException e3 ) {
						// The client socket is closed when its session cannot be set up, so the
						// client is not left connected with no reader.
						if ( clientSocket != null ) {
							try { clientSocket.close(); }
								catch( IOException e4 ) { }
							clientSocket = null;
						}
						printlnServerStatus( "Couldn't start session thread." );
						continue;
					}

					try {
						Thread.sleep( 10 );
					}
					catch( InterruptedException e) {
						if ( clientSocket != null ) {
							try {
								clientSocket.close();
							}
							catch( IOException e5 ) { }
							clientSocket = null;
						}
					}
				}
			}
		};


		if ( serverThread !=  null ) {
			serverThread.start();
			jButtonStartStopServer.setText( "Stop" );
			isServing = true;
		}
		else {
			printlnServerStatus( "Couldn't create server thread." );
		}
	}



	/**
	* Stops the server thread.
	*/
	public void stopServer() {
		// The accept thread is interrupted before the listening socket is closed. Session threads
		// already running are left to finish. Calling this with nothing running only resets the
		// button and flag.
		if ( serverThread != null ) {
			if ( serverThread.isAlive() ) {
				serverThread.interrupt();
			}
			// The reference is cleared so that the next start creates a new accept thread instead
			// of reusing this one.
			serverThread = null;
		}

		if ( serverSocket != null ) {
			try {
				serverSocket.close();
				printlnServerStatus( "Closed server socket." );
			}
			catch( IOException e6 ) { }
			serverSocket = null;
		}

		jButtonStartStopServer.setText( "Start" );
		isServing = false;
	}



	//////////////////////////////////////////////////////////////////////////////////////////
	//  METHODS TO HANDLE EVENTS
	//////////////////////////////////////////////////////////////////////////////////////////

	public void jButtonStartStopServerActionPerformed (ActionEvent e) {
		// The same button starts or stops the server depending on isServing.
		if ( isServing == true ) {
			stopServer();
		}
		else {
			startServer();
		}
	}

	public void jButtonClearServerStatusActionPerformed (ActionEvent e) {
		// Clears the whole log, including the initial header text.
		jTextAreaServerStatus.setText( "" );
	}



	//////////////////////////////////////////////////////////////////////////////////////////
	//  MAIN METHOD
	//////////////////////////////////////////////////////////////////////////////////////////

	/**
	* Opens the server frame. An argument names the Mathematica function that handles each line.
	*/
	public static void main( String[] args ) throws Exception {
		JavaServerFrame frame = new JavaServerFrame();
		frame.initComponents();
		// Without an argument no listener is set, and every client line is answered in upper case.
		if ( args.length > 0 ) {
			frame.setSocketListener( new SocketListener( args[0] ) );
		}
		frame.setVisible( true );
	}
}
