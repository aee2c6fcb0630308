package com.zalratec.modal;

/**
 * An achievement of the user: its name and what it stands for.
 */
public class Achievement {

	private String name;
	private String desc;

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}
}
