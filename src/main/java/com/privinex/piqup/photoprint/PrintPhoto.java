/*
 * Holds one print order's state in static fields, so every PrintPhoto instance reads and writes
 * the same values and an instance only serves as a handle for the setters. Callers set the order
 * key, date, step and other fields first. record then passes the order key, send date and step,
 * with the server's result, to ExtDatabaseUtils.setNetPrintResult. clearKey empties only the order
 * key, while clearAll also empties both image lists.
 */
package com.privinex.piqup.photoprint;

import com.privinex.piqup.manager.ExtDatabaseUtils;

import java.util.ArrayList;

/**
 *  NetPrintのクラス
 *
 */
public final class PrintPhoto {
	  private static  final  int  STATE_NETPRINT_START    =   1;    // NetPrint側処理開始
	  private static  final  int  STATE_NETPRINT_RECV     =   2;    // NetPrint処理終了受信
	  private static  final  int  STATE_NETPRINT_END      =   3;    // プリンタ印刷完了
	  private static  final  int  ORDER_STATE_NEW         =   1;    // 新規(未再戦調査)
	  private static  final  int  ORDER_STATE_INHERIT     =   2;    // 引継ぎ要
	  
	  //アップロードした写真の順番を決める繋がり
	  private static ArrayList<String> img_sent_list =  new ArrayList<String>();  
	  //アップロードしていない写真をDB書き込みの順に繋げたもの
	  private static ArrayList<String> img_notyet_list =  new ArrayList<String>();  
	  //ネットプリント注文番号
	  private static String orderkey = "";      
	  //ネットプリントスタイルタイプ
	  private static int print_type; 
	  // 「作成日を入れる」オプションがチェックされていたらtrue 	 
	  private static boolean opt_date;      
	  // 「引き継ぎ」が選択されていたらtrue
	  private static boolean opt_inherit;     
      //ネットプリント注文状態
	  private static int inherit;   
	  //注文した写真の枚数
	  private static int order_pic_num;     
	  //ネットプリント状態
	  private static int step;   
	  
	  private static String send_date = ""; // 送信日時
	  private static String user_id = "";  // 送信ユーザ


	  /**
	   * Uses whichever order key, send date and step were set last; print type, user id, inherit
	   * and picture count are not written.
	   */
	  public static void record(int server_result){
		  ExtDatabaseUtils.setNetPrintResult(orderkey, send_date, step, server_result);
	  }
	  
	  public static void clearKey(){
		  setOrderkey("");
	  }
	  
	  //全てのデータをクリア
	  public static void clearAll(){  
		  // Leaves print type, step, options, date and user id as they were, so they carry into
		  // the next order unless set again.
		  setOrderkey("");
		  img_sent_list.clear();
		  img_notyet_list.clear();    
	  }   
	  
	  public static int getPrintType() {
		return print_type;
	}


	public static void setPrintType(int print_type) {
		PrintPhoto.print_type = print_type;
	}


	public static boolean getOptDate() {
		return opt_date;
	}


	public static void setOptDate(boolean opt_date) {
		PrintPhoto.opt_date = opt_date;
	}


	public static boolean getOptInherit() {
		return opt_inherit;
	}


	public static void setOptInherit(boolean opt_inherit) {
		PrintPhoto.opt_inherit = opt_inherit;
	}


	public static int getStep() {
		return step;
	}


	public static void setStep(int step) {
		PrintPhoto.step = step;
	}


	public static int getOrderPicNum() {
		return order_pic_num;
	}


	public static void setOrderPicNum(int order_pic_num) {
		PrintPhoto.order_pic_num = order_pic_num;
	}


	public static String getOrderkey() {
		return orderkey;
	}


	public static void setOrderkey(String orderkey){
		PrintPhoto.orderkey = orderkey;
	}
	
	public static int getInherit() {
		return inherit;
	}


	public static void setInherit(int inherit) {
		PrintPhoto.inherit = inherit;
	}


	/**
	 * Though instance methods, these read and write the shared static date, so setting it through
	 * one instance changes it for all.
	 */
	public String getSendDate() {
		return send_date;
	}


	public void setSendDate(String send_date) {
		PrintPhoto.send_date = send_date;
	}


	public static String getUserId() {
		return user_id;
	}


	public static void setUserId(String user_id) {
		PrintPhoto.user_id = user_id;
	}




}
