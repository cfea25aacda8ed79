// Stand-in for Wolfram's J/Link, which ships only with Mathematica; no Mathematica kernel runs behind it.
// The project's code only names this type; the caller hands a link in.
package com.wolfram.jlink;

public interface KernelLink {
}
