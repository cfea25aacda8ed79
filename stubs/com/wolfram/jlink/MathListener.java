// Stand-in for Wolfram's J/Link, which ships only with Mathematica; no Mathematica kernel runs behind it.
// A kernel that holds no definition for a handler answers with the call left unevaluated, and so does
// this stand-in: callMathHandler gives back func[args].
package com.wolfram.jlink;

import java.util.HashMap;
import java.util.Map;

public class MathListener {

	private final Map<String, String> handlers = new HashMap<String, String>();

	public MathListener() {
	}

	public MathListener( KernelLink ml ) {
	}

	/**
	 * Records the Mathematica function that handles the event meth.
	 */
	public void setHandler( String meth, String func ) {
		handlers.put( meth, func );
	}

	/**
	 * Gives null where no function is set for meth, else the kernel's answer to func[args].
	 */
	protected Expr callMathHandler( String meth, Object[] args ) {
		String func = handlers.get( meth );
		if ( func == null ) {
			return null;
		}
		return new Expr( func, args );
	}
}
