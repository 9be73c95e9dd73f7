/*
 * Builds push-message API requests by filling the inherited request fields with a path, POST and
 * parameters, then sending them. Registration, push-status lookup and push-setting updates use
 * executeWithNonBlock, which has no token check. sendNotification uses execute, which checks
 * tokens first. Each method tags its reply with its action name for the listener.
 */
package com.cf.common.android.push;

public class LiMessageHandler extends LiApiHandler {
	/**
	 * mCtx is not set here; postIdCode passes mCtx to LinnoUtil, so call setContext first.
	 */
	public LiMessageHandler(Linno linno, LiApiHandlerListener liApiHandlerListener) {
		mLinno = linno;
		mLiApiListenerHandler = liApiHandlerListener;
	}


	/**
	 *  登録メソッド
	 *
	 */
	public final static String ACTION_MESSAGE_DEVICE_REGIST
		= "message.postIdCode";

	public void postIdCode(String appName, String appVersion, String deviceUuid,
			String deviceName, String deviceToken, String deviceModel, String deviceSystemVersion,
			String pushBadge, String pushAlert, String pushSound, String prefix
			) {
		mGraphPath = "/v1nonblock/message2/update/@me/notificationkey";
		mHttpMethod = "POST";
		mIsGetBinary = false;
		// mParams keeps entries from earlier calls until initGraphParam replaces it after a reply,
		// so these puts add to or overwrite what is already there.
		mParams.putString("app_name", appName);
		mParams.putString("app_version", appVersion);
		mParams.putString("device_uuid", deviceUuid);
		mParams.putString("device_token", deviceToken);
		mParams.putString("device_name", deviceName);
		mParams.putString("device_model", deviceModel);
        mParams.putString("device_system_version", deviceSystemVersion);
        mParams.putString("push_badge", pushBadge);
        mParams.putString("push_alert", pushAlert);
        mParams.putString("push_sound", pushSound);
        // These three values come from the context, not from the caller.
        mParams.putString("langcode", LinnoUtil.getNormal2Langage(mCtx));
        mParams.putString("push_setting", LinnoUtil.getPushSetting(mCtx));
        mParams.putString("pushversion", LinnoUtil.getVersion(mCtx));
        mParams.putString("isdecopic", "false");
        mParams.putString("prefix", prefix);
		mAction = ACTION_MESSAGE_DEVICE_REGIST;
		executeWithNonBlock();
	}


	/**
     *  Notification send method
     */
	public void sendNotification(String postUser) {
        // Goes through execute, so a failed token refresh reports failure without sending
        // anything.
        mGraphPath = "/v1/message/send/@me/notification";
        mHttpMethod = "POST";
        mIsGetBinary = false;
        mParams.putString("user_id", postUser);
        mParams.putString("category", "30");
        mParams.putString("message", "ぷりちょー");
        mAction = "message.sendNotification";
        execute(new TokenRequestListenerImpl());
    }

	/**
     *  取得メソッド
     *
     */
	public final static String ACTION_MESSAGE_GET_PUSH_STATUS
		= "message.getPushStatus";
    public void getPushStatus(String appname , String appver, String uuid) {
        mGraphPath = "/v1nonblock/message2/get/@me/pushstatus";
        mHttpMethod = "POST";
        mIsGetBinary = false;
        mParams.putString("app_name", appname);
        mParams.putString("app_version", appver);
        mParams.putString("device_uuid", uuid);
        mAction = ACTION_MESSAGE_GET_PUSH_STATUS;
        executeWithNonBlock();
    }

    /**
     *  更新メソッド
     *
     */
    public final static String ACTION_MESSAGE_UPDATE_PUSH_SETTING
		= "message.updatePushSetting";

	/**
	 * Here push_setting comes from the caller, while postIdCode takes it from LinnoUtil.
	 */
	public void updatepushsetting(String appname , String appver, String uuid, String push_setting) {
		mGraphPath = "/v1nonblock/message2/update/@me/pushsetting";
		mHttpMethod = "POST";
		mIsGetBinary = false;
		mParams.putString("app_name", appname);
		mParams.putString("app_version", appver);
		mParams.putString("device_uuid", uuid);
		mParams.putString("push_setting", push_setting);
		mAction = ACTION_MESSAGE_UPDATE_PUSH_SETTING;
		executeWithNonBlock();
	}

}
