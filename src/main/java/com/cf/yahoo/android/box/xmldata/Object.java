/*
 * Simple XML mapping of one file or folder entry. Every element is optional and strict is false,
 * so unknown elements are ignored and absent ones leave the fields at null or false.
 */
package com.cf.yahoo.android.box.xmldata;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Yahoo!ボックスのファイル/フォルダ1件 (&lt;Object&gt;)。
 * このクラスはパッケージ内で java.lang.Object を隠すので、このパッケージにはクラスを増やさないこと。
 */
@Root(name = "Object", strict = false)
public class Object {
	@Element(name = "Name", required = false)
	public String name;

	@Element(name = "Sid", required = false)
	public String sid;

	@Element(name = "UniqId", required = false)
	public String uniq_id;

	@Element(name = "Public", required = false)
	public boolean _public;

	@Element(name = "PublicUrl", required = false)
	public String public_url;
}
