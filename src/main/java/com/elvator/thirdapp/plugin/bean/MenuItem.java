/*
 * An immutable id and menu text; the plug-ins map the id back to their function enum by ordinal.
 */
package com.elvator.thirdapp.plugin.bean;

/** One item of a plug-in's menu; the id is the index of its function. */
public class MenuItem {
	private final int id;
	private final String name;

	public MenuItem(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
