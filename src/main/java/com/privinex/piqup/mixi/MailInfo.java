/*
 * A Serializable pair of a contact's name and mail address.
 */
package com.privinex.piqup.mixi;

import java.io.Serializable;

public class MailInfo implements Serializable {

	/** 名前 */
	public String name;

	/** アドレス */
	public String mail;

	public MailInfo(String name, String mail) {
		this.name = name;
		this.mail = mail;
	}
}
