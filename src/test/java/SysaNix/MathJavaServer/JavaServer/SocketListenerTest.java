/*
 * Checks the result a SocketListener keeps: stringArrived stores one only when a handler name was
 * given, and disposeResult leaves null behind, also when called twice.
 */
package SysaNix.MathJavaServer.JavaServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SocketListenerTest {

	@Test
	public void withoutAHandlerNoResultIsKept() {
		SocketListener l = new SocketListener();
		l.stringArrived( "abc" );
		assertNull( l.getResult() );
	}

	@Test
	public void disposeResultClearsTheResultOnce() {
		SocketListener l = new SocketListener( "f" );
		l.stringArrived( "abc" );
		assertNotNull( l.getResult() );
		l.disposeResult();
		assertNull( l.getResult() );
		l.disposeResult();
		assertNull( l.getResult() );
	}
}
