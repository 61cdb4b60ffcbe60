/*
 * Downloads a URL's whole body into memory one byte at a time, updating a shared NetWorkSpeedInfo
 * as each byte arrives so progress and rate can be read while the transfer runs. Exceptions are
 * logged, not thrown, so a caller gets the partial bytes read so far, or null if the failure came
 * before the buffer was created.
 */
package com.quabemex.traffic.util.speed;

import com.quabemex.traffic.util.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ReadFile {
	 public static byte[] getFileFromUrl(String spec, NetWorkSpeedInfo speedInfo) {  
		 InputStream is =null;  
		 byte[] bytes = null; 
		 ByteArrayOutputStream out = null;
		 try {  
			 	MyLog.d("URL:", spec);
			 	URL url = new URL(spec);  
		        URLConnection con = url.openConnection();  
		        con.setConnectTimeout(20*1000);    
		        con.setReadTimeout(20*1000);    
		     
		  
		        // getContentLength gives -1 when the length is unknown, and totalBytes then holds
		        // -1 too.
		        int contentLength = con.getContentLength();  
		        is = con.getInputStream();  
		          
		          
		        speedInfo.totalBytes = contentLength;
		        out = new ByteArrayOutputStream();
		    
		        int  i =0;
		        int count = 0;
		        long startTime = System.currentTimeMillis();
		        while ( (i=is.read())!=-1) {  
		        	speedInfo.hadFinishedBytes = speedInfo.hadFinishedBytes + 1;
		        	long intervalTime = System.currentTimeMillis() - startTime;
			        if (intervalTime == 0) {
			             speedInfo.speed = 1000;
						} else {
				             // The rate is cumulative bytes times 1000 over elapsed milliseconds,
				             // so 5000 bytes after 250 ms gives 20000 bytes per second.
				             speedInfo.speed = speedInfo.hadFinishedBytes * 1000 / intervalTime;
						}
			        
		            // Bytes past a known length still count toward progress and speed but are not
		            // kept; with an unknown length every byte is kept.
		            if(contentLength < 0 || count < contentLength) {  
		                out.write(i);  
		                count++;  
		            }  
		        }  
		    
		     }catch(Exception e){  
		            MyLog.e("exception : ",String.valueOf(e.getMessage()));  
		     }finally{  
		        
		         if(is != null){  
		             try {  
		                 is.close();  
	            } catch (Exception e) {  
	            	MyLog.e("exception : ",e.getMessage());  
	            }  
	       }  
	     }  
	     if (out != null) {
	    	 bytes = out.toByteArray();
	     }
	     return bytes;  
	 } 
}
