package com.qualelor.sarcontroller;

/**
 * One entry of a command list: its id, the name shown, and the command text.
 */
public class Command {
	/**
	 * All three fields stay null until their setter is called.
	 */
	private String id;
	private String name;
	private String command;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCommand(String command) {
		this.command = command;
	}
}
