/*
 * Simple XML mapping of the user element with every element optional. The three status fields
 * start as empty strings, so a missing element leaves "" instead of null and string comparisons on
 * them need no null check.
 */
package com.cf.yahoo.android.box.xmldata;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * ユーザ情報 (&lt;User&gt;)。ServiceStatus/ServiceSuspend/QuotaOver は "true"/"false" の文字列。
 */
@Root(name = "User", strict = false)
public class User {
	@Element(name = "Sid", required = false)
	public String sid;

	@Element(name = "RootUniqId", required = false)
	public String RootUniqId;

	@Element(name = "ServiceStatus", required = false)
	public String service_status = "";

	@Element(name = "ServiceSuspend", required = false)
	public String service_suspend = "";

	@Element(name = "QuotaOver", required = false)
	public String quota_over = "";
}
