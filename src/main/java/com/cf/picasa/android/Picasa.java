/*
 * Talks to the Picasa Web data API over HTTP for one user: it lists albums, creates albums and
 * uploads photos. The constructor stores the auth token and the user name, cut at '@', in static
 * fields that every request method reads, so all instances use whatever the most recently
 * constructed one set. getAlbumList fetches the album feed through httpGet, reads it with a pull
 * parser, downloads each thumbnail through getPhoto and builds SnsAlbumInfo entries. createAlbum
 * posts an Atom entry, and addPhoto posts raw file bytes through httpPostBinary. Each method
 * catches its own failures and reports them as a null, empty or false result.
 */
package com.cf.picasa.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Xml;

import com.privinex.piqup.mixi.SnsAlbumInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

public class Picasa {
	private static final String CR_LF = "\r\n";
    public static final String PICASA_URL = "http://picasaweb.google.com/";
    /**
     * Base of the Picasa Web data API (system property "piqup.picasa.url").
     */
    private static String apiBase() {
        // The property is read on every call, so changing it affects all later requests; without
        // it, requests go to a local address.
        return System.getProperty("piqup.picasa.url", "http://127.0.0.1:8765/picasa");
    }
    /**
     * Static, so a new Picasa instance replaces the user and token for every existing instance as
     * well.
     */
    private static String mUser = "";
    private static String mAuthToken = "";	
    private ArrayList<SnsAlbumInfo> mSnsalbum = new ArrayList<SnsAlbumInfo>();
    
    public Picasa(String strAuthToken, String strUserName) {
    	mAuthToken = strAuthToken;  
    	// The name is cut only when '@' is past index 0: "name@host" becomes "name", while "@x" is
    	// kept whole.
    	if (strUserName.indexOf('@')>0) {
    		mUser = strUserName.substring(0,strUserName.indexOf('@'));
    	} else {
    		mUser = strUserName;
    	}
    }
    
    public InputStream httpGet(String strUrl) {
    	InputStream ret = null;
    	try {
        	HttpGet request = new HttpGet(strUrl);
            request.setHeader("content-type","application/atom+xml; charset=UTF-8");
            // The token is added only for https URLs on the Picasa Web host, so thumbnail or other
            // plain URLs are fetched without credentials.
            if (isServiceUrl(strUrl)) {
            	request.setHeader("Authorization","GoogleLogin auth=" + mAuthToken);
            }
        	HttpClient httpclient = new DefaultHttpClient();
        	HttpResponse response = httpclient.execute(request);
        	// The entity is buffered fully in memory, so the returned stream stays readable after
        	// this method returns.
        	BufferedHttpEntity buf = new BufferedHttpEntity(response.getEntity());
        	// The body is returned when the status is 200, or for any other status whose content
        	// type is not text/plain. Otherwise, or on any exception, the result is null.
        	if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || !response.getEntity().getContentType().getValue().equals("text/plain") ){
        		ret = buf.getContent();
        	}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 	
	    return ret;	
    }
    
 	public InputStream httpPost(String strUrl, String strBody) {
	    InputStream ret = null;        	
	    HttpURLConnection con = null;
	    OutputStreamWriter wr = null;
	    try {
	    	URL url = null;
	    	url = new URL(strUrl);
	        con = (HttpURLConnection) url.openConnection();
	        con.setDoOutput(true);	        
	        con.setDoInput(true);	        
	        con.setRequestMethod("POST");
	        con.setRequestProperty("content-type","application/atom+xml; charset=UTF-8");
	        con.setRequestProperty("Authorization","GoogleLogin auth=" + mAuthToken);
	        // This static call turns off redirect following for every HttpURLConnection created
	        // later in the process, not just this one.
	        java.net.HttpURLConnection.setFollowRedirects(false); 
	        con.setInstanceFollowRedirects(false);
	        wr = new OutputStreamWriter(con.getOutputStream());
	        // An empty body is never sent, so the result stays null.
	        if ( strBody.length() > 0)  {
	        	wr.write(strBody);
	        	wr.flush();
	        	// Only a 201 Created response yields a stream, and the caller then owns it.
	        	if ( con.getResponseCode()==HttpURLConnection.HTTP_CREATED ){ 
	        		ret = con.getInputStream();
	    		} 
	        }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( wr != null) {
			try {
				wr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
			// The connection stays open when a stream is returned, because the caller still has to
			// read from it.
			if(con!=null && ret==null) con.disconnect();
		}
	    return ret;	
    }
 	    
	private String httpPostBinary(String strUrl, File file, String strMediaType) {
		String ret = null;
		
		URL url = null;
		HttpURLConnection urlConnection = null;
		OutputStream outputStream = null;
		FileInputStream fileInputStream = null;
		if(file.canRead()) {
			try {
				url = new URL(strUrl);
				urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Authorization","GoogleLogin auth="+mAuthToken);
				urlConnection.setRequestProperty("Content-type", strMediaType);
				// The Slug header gives the server the file name to use for the uploaded item.
				urlConnection.setRequestProperty("Slug", file.getName());
				
				byte[] bFileChunk = new byte[8192];
				fileInputStream = new FileInputStream(file);
				outputStream = urlConnection.getOutputStream();            	
				int len;
				while ((len = fileInputStream.read(bFileChunk)) == 8192) {
				    outputStream.write(bFileChunk);
				}
				if (len > 0) {
					outputStream.write(bFileChunk,0,len);
				}
				outputStream.flush();
				// Closing the output ends the request body; getResponseCode below then sends the
				// request and waits for the reply.
				outputStream.close();					
				outputStream = null;
				fileInputStream.close();
				fileInputStream = null;            
				
				if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
					// Take the href of the first alternate link in the response entry
					BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					String line = null;
					// The inner break stops at the first alternate link on a line, but the while
					// loop keeps reading, so a later line containing rel='alternate' overwrites
					// ret.
					while((line = in.readLine()) != null) { 
						if(line.indexOf("rel=\'alternate\'")!=-1){
							String linktag[]=line.split("<link ");
							for(int i=1;i<linktag.length;i++){
								if(linktag[i].contains("rel=\'alternate\'")){
									ret=linktag[i];
									ret=ret.replaceFirst(".*href=\'", "");
									ret=ret.replaceFirst("#.*", "");
									break;
								}
							}
						} 
					}
					in.close();			    
				}
				urlConnection.disconnect();            
			} catch (IOException e) {
				try {
					if(outputStream != null)
						outputStream.close();
					if(fileInputStream != null)
						fileInputStream.close();
				} catch (Exception cleanup) { }
				e.printStackTrace();
			}
		}
		return ret;
	}

 	public String httpPostMultipart(String strUrl, String strBody, String strFile) {
 	    HttpURLConnection urlConnection = null;
 	    PrintWriter writer = null;
 	    String CHARSET  = "UTF-8";
		String boundary = "END_OF_DATA";
		String ret = "";
 	    
       	try {	    	
       		File fl = new File(strFile);
       		urlConnection = (HttpURLConnection) (new URL(strUrl)).openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            // The body is multipart/related: an Atom metadata part and then the raw file part,
            // separated by "--END_OF_DATA" lines.
            urlConnection.setRequestProperty("Content-type","multipart/related; boundary=\"" + boundary +"\"");
            urlConnection.setRequestProperty("Authorization","GoogleLogin auth="+mAuthToken);
            // The body is streamed in chunks of up to 8192 bytes, as its total size is not known here.
            urlConnection.setChunkedStreamingMode(8192);

            OutputStream output = urlConnection.getOutputStream();
            // The writer flushes on every println, so each text line reaches output before the
            // file bytes written straight to output below. This keeps the parts in order.
            writer = new PrintWriter(new OutputStreamWriter(output, CHARSET), true);

			writer.println();
			writer.println("Media multipart posting");
			writer.println("--" + boundary);
			writer.println("Content-Type: application/atom+xml");
			writer.println();
			writer.println(strBody);
			writer.println("--" + boundary);
			// The file part's type is guessed from the file name's extension.
			writer.println("Content-Type: " + URLConnection.guessContentTypeFromName(fl.getName()));
			writer.println();

			InputStream input = null;
			try {
			    input = new FileInputStream(fl);
			    byte[] buffer = new byte[1024];
			    for (int length = 0; (length = input.read(buffer)) > 0;) {
			        output.write(buffer, 0, length);
			    }
	        output.flush();
			}
			catch (IOException e) {
				e.printStackTrace();
			} finally {
				if ( input != null) {
				    try {
				        input.close();
				    } catch (IOException e) { }		
				}
			}
			
			writer.println();
			// The closing delimiter is the boundary with a trailing "--", which ends the multipart
			// body.
			writer.println("--" + boundary + "--");
	
			// Asking for the response code completes the request; the code itself is not checked.
			urlConnection.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if ( writer != null) writer.close();
			if(urlConnection!=null) urlConnection.disconnect();
		}
	    return ret;
    }

    /**
     * Returns null when the feed cannot be fetched or parsed. Each call lists the albums afresh in
     * a new mSnsalbum.
     */
    public ArrayList<SnsAlbumInfo> getAlbumList() {
    	mSnsalbum = new ArrayList<SnsAlbumInfo>();
    	// Each row holds the title, the feed link href and the thumbnail Bitmap, filled in that
    	// order as the parser meets them.
    	ArrayList<Object[]> dataset = new ArrayList<Object[]>();
    	InputStream input = null;
    	BufferedReader reader = null;
    	String strTag = "";
    	try {
        	String strUrl = String.format(apiBase() + "/data/feed/api/user/%s?kind=album&access=all&v=2.0&fields=entry(title,link,media:group(media:thumbnail),gphoto:numphotos)", mUser);
        	input = httpGet(strUrl);
        	if (input == null) {
        		return null;
        	}
        	reader = new BufferedReader(new InputStreamReader(input));
        	XmlPullParser parser = Xml.newPullParser();
        	parser.setInput(reader);
        	int eventType = parser.getEventType();

        	while (eventType != XmlPullParser.END_DOCUMENT) {
        		switch (eventType) {
	        		case XmlPullParser.START_TAG:
	        			strTag = parser.getName();
	        			// A link or thumbnail is written into the last row created, so it is
	        			// paired with the album title that came before it in the feed.
	        			if (strTag.equals("link")) {
	        				if(parser.getAttributeValue(null, "rel").equals("http://schemas.google.com/g/2005#feed")) {
	        					(dataset.get(dataset.size() - 1))[1] = parser.getAttributeValue(null, "href");
	        				}
	        			}
	        			if(strTag.equals("thumbnail")) {
        					(dataset.get(dataset.size() - 1))[2] = getPhoto(parser.getAttributeValue(null, "url"));
	        			}
	        			break;
	        		case XmlPullParser.END_TAG:
	        			// Clearing the tag at each end tag means only text directly inside a title
	        			// creates a row, and whitespace after </title> does not.
	        			strTag = "";
	        			break;
	        		case XmlPullParser.TEXT:
	        			if(strTag.equals("title")) {
	        				// title, feed link, thumbnail bitmap
	        				Object[] row = new Object[3];
	        				row[0] = parser.getText();
	        				dataset.add(row);
	        			}
	        			break;
        		}
        		eventType = parser.next();
        	}
        	reader.close();
        	reader = null;
        	input.close();
        	input = null;

        	// Example: a feed href ".../user/u/albumid/5812?v=2" gives group(1) = "5812", which
        	// becomes the album id.
        	Pattern pattern = Pattern.compile("albumid/([0-9]*)?");
        	Matcher m;
        	int intSize = dataset.size();
        	for(int intIdx = 0; intIdx < intSize; intIdx++) {
        		m = pattern.matcher(dataset.get(intIdx)[1].toString());
        		if(m!=null){
            		m.find();
            		// Rows with an empty id or an empty title are dropped, and the rest keep their
            		// feed order.
            		if(m.group(1)!=null && !m.group(1).equals("") && !dataset.get(intIdx)[0].equals("")) {
            			mSnsalbum.add(new SnsAlbumInfo(m.group(1), dataset.get(intIdx)[0].toString(), dataset.get(intIdx)[1].toString()));
            		}     		
        		}
        	}
        } catch (Exception e) {
        	try{
	        	if(reader!=null)reader.close();
	        	if(input!=null)input.close();
        	}catch(Exception ee){
        	}
        	return null;
        }
        return mSnsalbum;
    }    
    public String addPhoto(String albumid,String reallocal,String thumbnail){
    	String ret="";
    	try{
	    	String strUrl = String.format(apiBase() + "/data/feed/api/user/%s/albumid/%s", mUser,albumid);
	    	File file=new File(reallocal);
	    	// The content type is guessed from the local file name. The result is the alternate
	    	// link href from the server, or null when the upload is not created or the file cannot
	    	// be read.
	    	ret=httpPostBinary(strUrl, file, URLConnection.guessContentTypeFromName(reallocal));
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    return ret;
    }
    public boolean createAlbum(String albumname,String summary,String priority){
    	boolean intRet=false;
    	try {    		
        	String strUrl = String.format(apiBase() + "/data/feed/api/user/%s", mUser);
    	    // The album timestamp is the current time in milliseconds since the epoch.
    	    Timestamp ts=new Timestamp(System.currentTimeMillis());
			Long l = ts.getTime();
		    URL url=null;
			HttpURLConnection urlConnection = null;
			int metadataPost = 0;
			OutputStreamWriter metadataWriter = null;
			try {
				url = new URL(strUrl);
				urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("content-type","application/atom+xml; charset=UTF-8");
				urlConnection.setRequestProperty("Authorization","GoogleLogin auth=" + mAuthToken);
				
				java.net.HttpURLConnection.setFollowRedirects(false); 
				urlConnection.setInstanceFollowRedirects(false);

				PrintWriter out = new PrintWriter(urlConnection.getOutputStream(),true);
				out.println("<entry xmlns='http://www.w3.org/2005/Atom'");
				out.println("    xmlns:media='http://search.yahoo.com/mrss/'");
				out.println("    xmlns:gphoto='http://schemas.google.com/photos/2007'>");
				// User-supplied values are escaped before they are placed in the XML, so
				// characters such as '<' or '&' cannot break the entry.
				out.println("  <title type='text'>" + escapeXml(albumname) + "</title>");
				// The priority argument becomes the gphoto:access value of the album.
				out.println("  <gphoto:access>" + escapeXml(priority) + "</gphoto:access>");
				out.println("  <summary type='text'>" + escapeXml(summary) + "</summary>");
				out.println("  <gphoto:timestamp>" + Long.toString(l) + "</gphoto:timestamp>");
				out.println("  <category scheme='http://schemas.google.com/g/2005#kind'");
				out.println("    term='http://schemas.google.com/photos/2007#album'></category>");
				out.println("</entry>");
				out.close();
				// Only 201 Created counts as success; any other status or exception leaves the
				// result false.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
					intRet=true;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
			if ( metadataPost != 0) {
			try {
				metadataWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
			if(urlConnection!=null) urlConnection.disconnect();
		}
    	} catch (Exception e) {
        }
    	return intRet;
    }
	// Only https requests to the Picasa Web host carry the auth token
	private static boolean isServiceUrl(String strUrl) {
		try {
			URL target = new URL(strUrl);
			// Both the scheme and the host are compared without regard to case.
			return "https".equalsIgnoreCase(target.getProtocol())
					&& target.getHost().equalsIgnoreCase(new URL(PICASA_URL).getHost());
		} catch (MalformedURLException e) {
			return false;
		}
	}
	// Escapes text placed inside the Atom entry; null is passed through unchanged
	private static String escapeXml(String text) {
		// TextUtils.htmlEncode replaces <, >, &, ' and " with entities; for example, "A&B" becomes
		// "A&amp;B".
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	public Bitmap getPhoto(String url) {
		BufferedInputStream bis = null;
		Bitmap bitmap = null;
		try {
			bis = new BufferedInputStream(httpGet(url));
			// decodeStream returns null when the data is not a decodable image, and that null is
			// passed straight back to the caller.
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (Exception e) {
			// On failure the stream is still closed and the result stays null, so a missing
			// thumbnail never stops the album listing.
			try {
				if ( bis != null) bis.close();
			} catch (Exception e1) {
				
			}
		}
		return bitmap;
	}
	

}
