// Stand-in for Wolfram's J/Link, which ships only with Mathematica; no Mathematica kernel runs behind it.
// An expression head[args], written as Mathematica's InputForm writes it.
package com.wolfram.jlink;

public class Expr {

	private final String head;
	private final Object[] args;

	Expr( String head, Object[] args ) {
		this.head = head;
		this.args = args;
	}

	/**
	 * Frees nothing: the expression holds no kernel storage. May be called more than once.
	 */
	public void dispose() {
	}

	public String toString() {
		StringBuilder sb = new StringBuilder( head ).append( '[' );
		for ( int i = 0; i < args.length; i++ ) {
			if ( i > 0 ) {
				sb.append( ", " );
			}
			if ( args[i] instanceof String ) {
				String s = (String) args[i];
				sb.append( '"' ).append( s.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) ).append( '"' );
			}
			else {
				sb.append( args[i] );
			}
		}
		return sb.append( ']' ).toString();
	}
}
