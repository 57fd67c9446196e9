/*
 * Holds one keypad OTP category: numeric id, shown label, multi flag and start date text.
 */
package com.mireria.utopicstandart.UserInterface.Control;

class KeypadOtpUser {

	int Id;
	String Label;
	boolean isMulti;
	String StartDate;

	public KeypadOtpUser(int Id, String Label, boolean isMulti, String StartDate) {

		this.Id = Id;
		this.Label = Label;
		this.isMulti = isMulti;
		this.StartDate = StartDate;
	}
}
