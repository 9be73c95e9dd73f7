package com.cf.yahoo.android.box.xmldata;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * ファイル一覧 (&lt;ObjectList&gt;)。総件数と &lt;Object&gt; の並び。
 */
@Root(name = "ObjectList", strict = false)
public class ObjectList {
	/** 10進の件数 (Integer.parseInt される) */
	@Element(name = "TotalResultsAvailable", required = false)
	public String TotalResultsAvailable = "0";

	/** エントリが無いときは null */
	@ElementList(entry = "Object", inline = true, required = false)
	public List<Object> _objects;
}
