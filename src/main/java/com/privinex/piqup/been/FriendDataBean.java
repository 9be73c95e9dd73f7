/*
 * Holds one friend or invitation record as public string fields and sorts it into one of four
 * relation codes, based on whether user_id, friend_status and invitation_id are set.
 */
package com.privinex.piqup.been;

import org.apache.commons.lang.StringUtils;

public class FriendDataBean {
	// 你和朋友都没有关系
	public static final int NOT_INTIVATION = 4;
	// 你和好友没有关系 但是发送过邀请
	public static final int INTIVATIONED = 3;
	// 你和朋友已经成功建立了关系（muti）
	public static final int FRIEND_SHARE = 1;
	// 你和好友已经互相邀请过 但是没有建立关系（muti）
	public static final int FRIEND_NOTSHARE = 2;

	public String id;
	public String user_id;
	public String sns_id;
	public String update_date;
	public String cnt;
	public String first_name;
	public String last_name;
	public String img_path;
	public String friend_type;
	public String friend_status;
	public String invitation_id;
	public String invitation_id_path;
	public String invitation_type;

	public String actionParam;
	public String actionShare;

	public boolean isShare;
	//默认都是false的
	public boolean isCheck;

	/**
	 * Returns literals equal to the constants above: a set user_id with friend_status "1" gives 1,
	 * otherwise 2; with no user_id, a set invitation_id gives 3, and neither gives 4. A set
	 * user_id with a null friend_status throws NullPointerException.
	 */
	public int getPattern() {
		if (StringUtils.isNotEmpty(user_id)) {
			if (friend_status.equals("1")) {
				return 1;// 已经有关系的好友 share
			} else {
				return 2;// 已经发送过邀请但是还没有关系建立的好友 notshare
			}
		} else {
			if (StringUtils.isNotEmpty(invitation_id)) {
				return 3;// 没有关系 但是发送过邀请
			} else {
				return 4;
			}
		}
	}
	
	/**
	 * Follows the same branches as getPattern, storing true only for patterns 1 and 3. isShare
	 * does not update on its own, so call this again after the fields change.
	 */
	public void setIsShare(){
		if (StringUtils.isNotEmpty(user_id)) {
			if (friend_status.equals("1")) {
				isShare = true;// 已经有关系的好友 share
			} else {
				isShare = false;// 已经发送过邀请但是还没有关系建立的好友 notshare
			}
		} else {
			if (StringUtils.isNotEmpty(invitation_id)) {
				isShare = true;// 没有关系 但是发送过邀请 share
			} else {
				isShare = false;// 没有关系 notshare
			}
		}
		
	}
}
