package com.zalratec.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base64编码工具类
 *
 */
public class Base64Utils {
	
	public static byte[] decode(String base64) {
		byte[] output = null;
		
		if (!TextUtils.isEmpty(base64)) {
			output = Base64.decode(base64.getBytes(), Base64.DEFAULT);
		}
		
		return output;
	}

	/**   
	* This method encodes the specified byte array into a BASE64 string     
	* @param binaryData byte array to be encoded   
	* @return String containing the BASE64 encoded value of the byte array 
	*/
	public static String encode(byte[] binaryData) {
		
		String output = null;

		if (binaryData != null) {
			    output = new String(Base64.encode(binaryData, Base64.DEFAULT));
		}
		return output;
	}
	

	//
	// Global method that encodes a stream of bytes into a Base64 string
	//
	public static String encodeStream(ByteArrayInputStream inputStream) throws IOException {
		
		String output = null;
	
		if (inputStream != null) {
			output = encode(readStream(inputStream));
		}
	
		return output;
		
	}
	

	//
	// Global method that reads all bytes from a stream and closes it
	//
	
	public static byte[] readStream(ByteArrayInputStream inputStream) throws IOException {
		
		byte[] buffer = new byte[0];
		if (inputStream != null) {
		    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(2048);
		    buffer = new byte[1024];
		    int len;
			while ((len = inputStream.read(buffer)) != -1) {
			    outputStream.write(buffer, 0, len);
			    outputStream.flush();
			}
			outputStream.close();
			inputStream.close();

		    return outputStream.toByteArray();
		}
		return buffer;
		
	}
	

}
