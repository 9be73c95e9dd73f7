/*
 * Holds a cloud album's name, open URL, new name and open flag; the boolean constructor stores the
 * flag as 1 for true and 0 for false, and the int one stores it unchanged.
 */
package com.privinex.piqup.data;

public class CloudAlbumStatus {
	public String album_name = "";
	public String open_url = "";
	public String new_name = "";
	public int open_flg = 0;

	public CloudAlbumStatus(String album_name , boolean open_flg , String open_url , String new_name){
		this.album_name = album_name;
		this.open_url = open_url;
		this.new_name = new_name;
		if(open_flg){
			this.open_flg = 1;
		}else{
			this.open_flg = 0;
		}
	}
	public CloudAlbumStatus(String album_name , int open_flg , String open_url , String new_name){
		this.album_name = album_name;
		this.open_url = open_url;
		this.new_name = new_name;
		this.open_flg = open_flg;
	}

}
