package SysaNix.MathJavaServer.JavaServer;

import com.wolfram.jlink.Expr;
import com.wolfram.jlink.KernelLink;
import com.wolfram.jlink.MathListener;

//
// SocketListener is a subclass of J/Link's MathListener. It adds the
// ability to call Mathematica from a SocketServer receiver function.
//

public class SocketListener extends MathListener
{

	/****************************************************************
	**
	** Send the string back to Mathematica to be evaluated
	** and wait on the result and make a return value of this.
	** Call getResult to obtain.
	** The caller must call disposeResult to free the storage space
	** after the processing is finished.
	**
	****************************************************************/

  	Expr result = null;
  	/**
  	 * Returns the stored reference itself. It must not be used after disposeResult or the next
  	 * stringArrived.
  	 */
  	public Expr getResult()  
	{ 
		return result;
	}

	public void disposeResult()
	{
		// Clearing the field makes a second call do nothing.
		if ( result != null )
		{
			result.dispose();
			result = null;
		}
	}

	/****************************************************************
	**
	** Check if there is a handler. A handler is a Mathematica 
	** function that handles the "stringArrived" event from this
	** class.
	**
	****************************************************************/
	boolean hasHandler = false;
	/**
	 * Only the String constructor or setHasHandler sets this. Without it, stringArrived does
	 * nothing.
	 */
	public boolean hasHandler() { return hasHandler; }
	public void setHasHandler( boolean f ) { hasHandler = f; }

	/****************************************************************
	**
	** This is a constructor for a MathListener whose ml has not yet
	** been set.  If you use this constructor you MUST call setLink
	** before using this object.
	**
	****************************************************************/
    public SocketListener()
	{
		super();
	}

	/****************************************************************
	**
	** This is a constructor for a MathListener whose ml has already
	** been initialized.
	**
	****************************************************************/
	public SocketListener(KernelLink ml)
	{
		super(ml);
	}

	/****************************************************************
	**
	** This is a constructor for a SocketListener that acts in conjunction
	** with a Mathematica function defined in the current kernel.
	**
	** Once you use this constructor, you need not set the handler for
	** this class's "stringArrived" event.
	**
	****************************************************************/
	public SocketListener( String func ) {
		this();
		// The handler is registered before the flag is set, so hasHandler reports true only once a
		// handler exists.
		setHandler( "stringArrived", func );
		setHasHandler( true );
	}

	/****************************************************************
	**
	** This method triggers the "stringArrived" event to send a string to 
	** the Mathematica listener for processing.
	**
	****************************************************************/
	public void stringArrived( String str )
	{
	    // Without a handler the stored result is left unchanged.
	    if ( !hasHandler )
		{
			return;
		}

		// The previous result is released before it is replaced, since this object owns it.
		if ( result != null )
		{
			result.dispose();
		}

	    // The handler receives the line as its single argument.
	    result  = callMathHandler( "stringArrived", new Object[] { str } );
	}
}
