/*
 * Declares a pair of methods that write an object as indented XML text and restore it from a DOM
 * node.
 */
package com.galnovan.idtv.si;

import java.io.PrintStream;

import org.w3c.dom.Node;

public interface RawSerializer {
	public void recover(Node node);
	public void write(PrintStream out, int indent);
}
