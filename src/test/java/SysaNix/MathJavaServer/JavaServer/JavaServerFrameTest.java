/*
 * Drives JavaServerFrame through its Swing controls and real loopback sockets. Each test builds a
 * fresh frame on port 0, starts the server by clicking the start/stop button and talks to it over
 * plain sockets, while tearDown stops the server and disposes the frame afterwards. The expected
 * replies pin down the protocol. Each line comes back upper-cased with CRLF, but when a
 * SocketListener with a handler is set the line is answered as f["line"], the form
 * MathListener.callMathHandler and Expr.toString produce.
 */
package SysaNix.MathJavaServer.JavaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JavaServerFrameTest {

	private JavaServerFrame frame;

	@Before
	public void setUp() throws Exception {
		frame = new JavaServerFrame();
		frame.initComponents();
		// Port 0: the system picks a free port, which serverSocket gives.
		frame.jTextFieldServerPort.setText( "0" );
	}

	@After
	public void tearDown() {
		frame.stopServer();
		frame.dispose();
	}

	/**
	 * The label turning to Stop is taken as proof the server is listening; the real port is read
	 * back because setUp asked for port 0.
	 */
	private int start() {
		frame.jButtonStartStopServer.doClick();
		assertEquals( "Stop", frame.jButtonStartStopServer.getText() );
		return frame.serverSocket.getLocalPort();
	}

	/** Sends text in one write and gives all that comes back until the server closes the session. */
	private static String exchange( int port, String text ) throws IOException {
		try ( Socket s = new Socket( "127.0.0.1", port ) ) {
			s.setSoTimeout( 5000 );
			s.getOutputStream().write( text.getBytes() );
			s.getOutputStream().flush();
			// readAllBytes returns only when the server closes the session, and the 5-second
			// timeout above turns a server that never closes into a SocketTimeoutException instead
			// of a hang.
			return new String( s.getInputStream().readAllBytes() );
		}
	}

	@Test
	public void mainOpensTheWindowWithAHandlerNamedByTheArgument() throws Exception {
		// main builds and shows its own window, so the test finds it among all open frames and
		// disposes it itself, since tearDown only handles the frame from setUp.
		JavaServerFrame.main( new String[] { "f" } );
		JavaServerFrame opened = null;
		for ( Frame f : Frame.getFrames() ) {
			if ( f instanceof JavaServerFrame && f.isVisible() ) {
				opened = (JavaServerFrame) f;
			}
		}
		assertNotNull( opened );
		try {
			assertEquals( "2001", opened.jTextFieldServerPort.getText() );
			assertTrue( opened.jTextAreaServerStatus.getText().contains( "Launched server." ) );
			assertTrue( opened.listener.hasHandler() );
		}
		finally {
			opened.dispose();
		}
	}

	@Test
	public void linesComeBackUpperCasedThenTheSessionCloses() throws Exception {
		int port = start();
		// Each line gets its own reply, so "abc\ndef\n" gives "ABC\r\nDEF\r\n", and the session
		// ends after the last one.
		assertEquals( "ABC\r\nDEF\r\n", exchange( port, "abc\ndef\n" ) );
	}

	@Test
	public void aHandlerAnswersTheLineAndAListenerWithoutOneLeavesTheEcho() throws Exception {
		frame.setSocketListener( new SocketListener( "f" ) );
		int port = start();
		assertEquals( "f[\"line\"]\r\n", exchange( port, "line\n" ) );

		// The listener is swapped while the server runs, and the next connection already uses it;
		// without a handler the reply falls back to the echo.
		frame.setSocketListener( new SocketListener() );
		assertEquals( "LINE\r\n", exchange( port, "line\n" ) );
	}

	@Test
	public void twoClientsAtOnceEachGetTheirOwnHandlerResults() throws Exception {
		frame.setSocketListener( new SocketListener( "f" ) {
			// The call returns a moment after the result is stored, as a kernel round trip would.
			public void stringArrived( String str ) {
				super.stringArrived( str );
				try { Thread.sleep( 1 ); } catch( InterruptedException e ) { }
			}
		} );
		int port = start();
		String[] got = new String[2];
		Thread[] clients = new Thread[2];
		for ( int c = 0; c < 2; c++ ) {
			final int i = c;
			clients[i] = new Thread( () -> {
				try { got[i] = exchange( port, ( "c" + i + "\n" ).repeat( 100 ) ); }
				catch( IOException e ) { got[i] = e.toString(); }
			} );
			clients[i].start();
		}
		for ( int i = 0; i < 2; i++ ) {
			clients[i].join();
			assertEquals( ( "f[\"c" + i + "\"]\r\n" ).repeat( 100 ), got[i] );
		}
	}

	@Test
	public void aClientThatClosesWithoutSendingIsClosed() throws Exception {
		int port = start();
		new Socket( "127.0.0.1", port ).close();
		// The close happens on a server thread, so the log is polled for up to 200 × 10 ms = 2 s.
		for ( int i = 0; i < 200 && !frame.jTextAreaServerStatus.getText().contains( "Closed client socket." ); i++ ) {
			Thread.sleep( 10 );
		}
		assertTrue( frame.jTextAreaServerStatus.getText().contains( "Closed client socket." ) );
	}

	@Test
	public void stopEndsTheAcceptThreadAndClosesTheServerSocket() throws Exception {
		int port = start();
		// Kept before Stop so the thread can still be joined once the server has stopped.
		Thread acceptThread = frame.serverThread;
		frame.jButtonStartStopServer.doClick();
		assertEquals( "Start", frame.jButtonStartStopServer.getText() );
		assertTrue( frame.jTextAreaServerStatus.getText().contains( "Closed server socket." ) );
		// The kernel lets go of the listening socket once the accept thread has left accept().
		acceptThread.join( 5000 );
		assertFalse( acceptThread.isAlive() );
		try {
			// A refused connection shows the listening socket is gone.
			new Socket( "127.0.0.1", port ).close();
			fail( "connection accepted after Stop" );
		}
		catch( ConnectException expected ) { }
	}

	@Test
	public void clearEmptiesTheStatusLog() {
		frame.jButtonClearServerStatus.doClick();
		assertEquals( "", frame.jTextAreaServerStatus.getText() );
	}

	@Test
	public void startFailsOnAPortInUseOrNotANumber() throws Exception {
		// Holding the port open with another socket makes the bind fail, so the button stays at
		// Start.
		try ( ServerSocket taken = new ServerSocket( 0 ) ) {
			frame.jTextFieldServerPort.setText( String.valueOf( taken.getLocalPort() ) );
			frame.jButtonStartStopServer.doClick();
			assertTrue( frame.jTextAreaServerStatus.getText().contains( "Couldn't create server socket." ) );
			assertEquals( "Start", frame.jButtonStartStopServer.getText() );
		}

		// A port that is not a number makes startServer throw NumberFormatException straight to
		// its caller.
		frame.jTextFieldServerPort.setText( "abc" );
		try {
			frame.startServer();
			fail( "no NumberFormatException" );
		}
		catch( NumberFormatException expected ) { }
	}
}
