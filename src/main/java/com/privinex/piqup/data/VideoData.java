/*
 * Mutable holder for a video's path, date taken and thumbnail path, all kept as strings and read
 * or replaced through getters and setters.
 */
package com.privinex.piqup.data;

public class VideoData{
	private String path = "";
	private String date_taken = "";
	private String thumbnail_path = "";
	
	public VideoData(String path, String date_taken, String thumbnail_apth){
		this.path = path;
		this.date_taken = date_taken;
		this.thumbnail_path = thumbnail_apth;
	}
	
	public String getPath(){
		return path;
	}
	
	public String getDateTaken(){
		return date_taken;
	}
	
	public String getThumbnailPath(){
		return thumbnail_path;
	}
	
	public void setPath(String path){
		this.path = path;
	}
	public void setDateTaken(String date_taken){
		this.date_taken = date_taken;
	}
	
	public void setThumbnailPath(String thumbnail_path){
		this.thumbnail_path = thumbnail_path;
	}
	
	/**
	 * Resets every field to the empty string rather than null, so the getters return non-null
	 * values afterwards.
	 */
	public void clear(){
		this.path = "";
		this.date_taken = "";
		this.thumbnail_path = "";
	}
}
