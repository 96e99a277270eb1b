/*
 * Plain mutable holder pairing a text string with an optional string array; either field may be
 * left null.
 */
package com.fenmerio.ynab.core.database;

public class ArgsHolder {
	public ArgsHolder() {
	}
	
	public ArgsHolder(String text) {
		this.text = text;
	}
	
	public ArgsHolder(String text, String[] args) {
		this.text = text;
		this.args = args;
	}
	
	public String text;
	public String[] args;
}
