/*
 * Holds one user record as public string fields with no logic.
 */
package com.privinex.piqup;

public class TuserLBean {
	public String user_id;
	public String display_name;
	public String mixi_id;
	public String update_date;
	public String lastlogin_date;
	public String regist_date;
}
