/*
 * Simple holder that pairs an album name with its album ID.
 */
package com.privinex.piqup.mixi;

//アルバム情報構造体
public class TableInfo {
    public String album_name;  //アルバム名
    public String table_id;    //アルバムID

    //コンストラクタ
    public TableInfo(String album_name, String table_id){
        this.album_name = album_name;
        this.table_id = table_id;
    }
}
