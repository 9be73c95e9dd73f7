/*
 * Base for handlers that keep one pending API request in protected fields, send it through Linno
 * and report the outcome to a LiApiHandlerListener along with the action name. Subclasses fill
 * mGraphPath, mParams, mHttpMethod, mIsGetBinary and mAction. They then call execute, which checks
 * or refreshes tokens before TokenRequestListenerImpl sends the request, or executeWithNonBlock,
 * which sends at once. Both reply paths check the JSON status of text replies, check size and
 * unpack or copy files for download paths, and reset the fields with initGraphParam after
 * reporting. Because the fields are shared, starting a new request before the previous reply
 * arrives overwrites them.
 */
package com.cf.common.android.push;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiApiHandler {
	public static final String JSON_ITEM_NAME_RESULT		= "result";
	/**
	 * These prefixes are matched against mGraphPath with startsWith to choose the download
	 * handling. The blocking and non-blocking deco prefixes differ from the fourth character, so a
	 * path matches at most one of them.
	 */
	protected static String mDecoDlPath = "/v1/deco/get/";
	protected static String mNonBlockDecoDlPath = "/v1nonblock/deco/get/";
	protected static String mNonBlockFontDlPath = "/v1nonblock/font/get/";
	protected String mGraphPath;
	protected Bundle mParams;
	protected String mFilePath;
	protected String mHttpMethod;
	protected boolean mIsGetBinary;
	protected String mAction;
	protected LiApiHandlerListener mLiApiListenerHandler;
	protected Linno mLinno;
	protected Context mCtx;
	protected Linno.TokenRequestListener mTokenRequestListener;
	/**
	 * Holds the result of validateTokens: 1 if the access token is valid, -1 if only the request
	 * token is, -2 if neither is. execute sets -3 when a refresh fails.
	 */
	protected int mTokenStatus;
	/**
	 * Deco archives are unzipped into this directory; initGraphParam clears it.
	 */
	protected String mZipTargetDir;

	public void setContext(Context ctx) {
		mCtx = ctx;
	}

	public LiApiHandler() {
		mParams = new Bundle();
		mIsGetBinary = false;
	}

	/**
	 * Runs after each reply. mParams gets a new Bundle instead of being emptied, so a Bundle
	 * already handed to Linno is left as it was.
	 */
	protected void initGraphParam() {
		mGraphPath = null;
		mParams = new Bundle();
		mFilePath = null;
		mHttpMethod = null;
		mIsGetBinary = false;
		mZipTargetDir = null;
	}

	public interface LiApiHandlerListener {
		void onComplete(boolean isSuccess, String action, Object result);
	}

	/**
	 * Runs after execute's token step. true sends the stored request; false reports failure with
	 * mTokenStatus as the result text.
	 */
	public class TokenRequestListenerImpl implements Linno.TokenRequestListener{

		@Override
		public void onComplete(boolean isUpdate) {
			if (isUpdate) {
				mLinno.requestWithGraphPath(mGraphPath, mParams, mFilePath,
						mHttpMethod, mIsGetBinary,
						new Linno.GraphListener() {

					@Override
					public void onComplete(HashMap<String, Object> retMap) {
						try {
						    // A missing "response" entry throws NullPointerException here, and the
						    // outer catch turns it into onError.
						    String response = retMap.get("response").toString();
							try {
								// Only text replies are parsed as JSON; binary replies go straight
								// to the path checks.
								if (mIsGetBinary == false) {
									JSONObject jsonRes = LinnoUtil.parseJson(response);
									if (jsonRes == null) {
										onError(new LinnoError("response json data is empty"));
										return;
									} else if (Integer.parseInt(jsonRes.getString("status")) >= 400) {
										if (Integer.parseInt(jsonRes.getString("status")) == 402) {
											onError(new LinnoError(response));
											return;
										} else if (Integer.parseInt(jsonRes.getString("status")) == 500) {
											onError(new LinnoError(response));
											return;
										} else if (Integer.parseInt(jsonRes.getString("status")) == 900) {
											onError(new LinnoError(response));
											return;
										}
										onError(new LinnoError(jsonRes.getString("description")));
										return;
									}
								}
								if (mGraphPath != null && mGraphPath.startsWith(mDecoDlPath)) {
										// The content-length header is a list, so its toString
										// looks like "[2048]"; removing the brackets leaves "2048"
										// for parseInt.
										String dlsize = ((List<?>) ((Map<?, ?>)retMap.get("header")).get("content-length")).toString().replace("[", "").replace("]", "");
										int parseint = Integer.parseInt(dlsize);
										// A length of 0 or 1 is reported as a missing file.
										// Otherwise the saved file at response_byte must be
										// exactly that many bytes long.
										if (parseint <= 1) {
											onError(new LinnoError("File not found"));
											return;
										}else if (Integer.parseInt(dlsize) != new File((String)retMap.get("response_byte")).length()) {
											String path = Environment.getExternalStorageDirectory().getAbsolutePath();
											StatFs statFs = new StatFs(path);
											// Divides the count of free blocks, not bytes, by
											// 1048576. Fewer than 1048576 free blocks reports
											// "SDCard size over"; more reports "Download size
											// error".
											if ((statFs.getAvailableBlocks() / 1048576) < 1) {
												onError(new LinnoError("SDCard size over"));
											} else {
												onError(new LinnoError("Download size error"));
											}
											return;
										}
										if (unzipAndSaveDeco((String)retMap.get("response_byte"), mZipTargetDir) == false) {
											onError(new LinnoError("could not unzip and save deco"));
											return;
										}
										mLiApiListenerHandler.onComplete(true, mAction, "sucess dl deco");
								}else if(LiPhotoHandler.ACTION_PHOTO_GET.equals(mAction)){
									// Photo downloads hand the listener the response_byte value
									// instead of the text response.
									mLiApiListenerHandler.onComplete(true, mAction, retMap.get("response_byte"));

								} else {
									mLiApiListenerHandler.onComplete(true, mAction, response);
								}
								// Reached only on success; every error path resets the fields
								// through onError.
								initGraphParam();
							} catch (JSONException e) {
								onError(new LinnoError(e.getMessage()));
							} catch (LinnoError e) {
								onError(new LinnoError(e.getMessage()));
							}
						} catch (NullPointerException e) {
							onError(new LinnoError(e.getMessage()));
						}
					}

					@Override
					public void onError(LinnoError repError) {
						mLiApiListenerHandler.onComplete(false, mAction, repError.getMessage());
						initGraphParam();
					}
				});

			} else {
				mLiApiListenerHandler.onComplete(false, mAction, Integer.toString(mTokenStatus));
				initGraphParam();
			}
		}
	}


	/**
	 * The access token is checked first, so -2 means both tokens are invalid.
	 */
	protected int validateTokens() {
		int ret = 1;
		if (!mLinno.isValidAccessToken()) {
			if (!mLinno.isValidReqToken()) {
				ret = -2;
			} else {
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * Only -1 starts a refresh, which reports back asynchronously through the nested listener. Any
	 * other status calls the listener with true at once.
	 */
	protected void execute(final Linno.TokenRequestListener tokenRequestListener) {
		mTokenRequestListener = tokenRequestListener;
		mTokenStatus = validateTokens();
		if (mTokenStatus == -1) {
			mLinno.updateAccessToken(new Linno.TokenRequestListener() {

				@Override
				public void onComplete(boolean isUpdate) {
					if (isUpdate) {
						mTokenRequestListener.onComplete(true);
					} else {
						mTokenRequestListener.onComplete(false);
						mTokenStatus = -3;
					}
				}

			});
		} else {
			mTokenRequestListener.onComplete(true);
		}
	}


	/**
	 * Returns true only when LinnoUtil.unzip returns true; any exception gives false.
	 */
	protected boolean unzipAndSaveDeco(String byteZip, String targetDir) {
		boolean success = false;
		try {
			boolean ret = false;
			ret = LinnoUtil.unzip(byteZip, targetDir);
			if (ret == true) {
				success = true;
			}
		} catch (Exception E) {
			success = false;
		}
		return success;
	}

	/**
	 * Writes the whole array to targetPath, replacing any existing file. Returns false if any step
	 * throws.
	 */
	protected boolean saveFileByByte(byte[] byteZip, String targetPath) {
		boolean success = false;
		try {
			File dstFile = new File(targetPath);
			OutputStream output = new FileOutputStream(dstFile);
			output.write(byteZip);
			output.flush();
			output.close();
			success = true;
		} catch (Exception E) {
			success = false;
		}
		return success;
	}
	/**
	 * Copies the downloaded file named by byteZip to targetPath. Succeeds only if the copy returns
	 * true and the header has a content-length entry.
	 */
	protected boolean saveFileByByteWithResume(String byteZip, String targetPath,  Map<String, List<String>> header) {
		boolean success = false;
		try {
			if (LinnoUtil.copyFile(byteZip, targetPath) == true && header.get("content-length") != null) {
				success = true;
			}
		} catch (Exception E) {
			success = false;
		}
		return success;
	}

	/**
	 * Sends the stored request without a token check and handles the reply like
	 * TokenRequestListenerImpl. It also handles font and non-blocking deco downloads.
	 */
	public void executeWithNonBlock() {
		mLinno.requestWithNonBlockGraphPath(mGraphPath, mParams, mFilePath,
				mHttpMethod, mIsGetBinary,
				new Linno.GraphListener() {
			@Override
			public void onComplete(HashMap<String, Object> retMap) {
				try {
				    String response = retMap.get("response").toString();
				    // The header map is used only by the font download branch.
				    Map<String, List<String>> header = (Map<String, List<String>>)retMap.get("header");
				    try {
					    if (mIsGetBinary == false) {
	                        JSONObject jsonRes = LinnoUtil.parseJson(response);
	                        if (jsonRes == null) {
	                            onError(new LinnoError("response json data is empty"));
	                            return;
	                        } else if (Integer.parseInt(jsonRes.getString("status")) >= 400) {
	                            onError(new LinnoError(jsonRes.getString("description")));
	                            return;
	                        }
	                    }
	                    // There is no null check here, so a null mGraphPath throws
	                    // NullPointerException, which the outer catch reports as an error.
	                    if (mGraphPath.startsWith(mDecoDlPath)) {
                            if (unzipAndSaveDeco((String)retMap.get("response_byte"), mZipTargetDir) == false) {
                                onError(new LinnoError("could not unzip and save deco"));
                                return;
                            }
                            mLiApiListenerHandler.onComplete(true, mAction, "sucess dl deco");
                        }else if (mGraphPath.startsWith(mNonBlockFontDlPath)) {
                            String dlsize = ((List<?>) ((Map<?, ?>)retMap.get("header")).get("content-length")).toString().replace("[", "").replace("]", "");
                            int parseint = Integer.parseInt(dlsize);
                            if (parseint <= 1) {
                                onError(new LinnoError("File not found"));
                                return;
                            }else if (Integer.parseInt(dlsize) != new File((String)retMap.get("response_byte")).length()) {
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                                StatFs statFs = new StatFs(path);
                                // Computes free space in KiB. With 4096-byte blocks and 200 free
                                // blocks the value is 4 * 200 = 800, below 1000, so the message is
                                // "SDCard size over".
                                if (((statFs.getBlockSize()/1024) * statFs.getAvailableBlocks()) < 1000) {
                                    onError(new LinnoError("SDCard size over"));
                                } else {
                                    onError(new LinnoError("Download size error"));
                                }
                                return;
                            }
                            // Copies the downloaded file to mFilePath, which the font request must
                            // have set.
                            if (saveFileByByteWithResume((String) retMap.get("response_byte"), mFilePath, header) == false) {
                                onError(new LinnoError("could not save font"));
                                return;
                            }
                            mLiApiListenerHandler.onComplete(true, mAction, "sucess dl font");
                        } else if (mGraphPath.startsWith(mNonBlockDecoDlPath)) {
                            if (unzipAndSaveDeco((String)retMap.get("response_byte"), mZipTargetDir) == false) {
                                onError(new LinnoError("could not unzip and save nonblock deco"));
                                return;
                            }
                            mLiApiListenerHandler.onComplete(true, mAction, "sucess dl nonblock deco");
                        }else {
	                        mLiApiListenerHandler.onComplete(true, mAction, response);
	                    }
	                    initGraphParam();
				    } catch (JSONException e) {
                        onError(new LinnoError(e.getMessage()));
                    } catch (LinnoError e) {
                        onError(new LinnoError(e.getMessage()));
                    }
				} catch (NullPointerException e) {
					onError(new LinnoError(e.getMessage()));
				}
			}

			@Override
			public void onError(LinnoError repError) {
				mLiApiListenerHandler.onComplete(false, mAction, repError.getMessage());
				initGraphParam();
			}
		});
	}
}
