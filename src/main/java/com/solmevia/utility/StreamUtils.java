/*
 * Reads a text stream line by line, drops empty lines and line breaks, and returns the joined text
 * as a byte stream. Both the decoding and the encoding use the platform default charset. A read
 * error keeps the text read before it.
 */
package com.solmevia.utility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {

	public static ByteArrayInputStream readToByteStream(InputStream  inputStream){
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		StringBuffer sb = new StringBuffer();
		String temp;
		sb.setLength(0);
		try{
			while((temp = br.readLine()) != null){
				if(!temp.equals("")) {
					sb.append(temp);
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}

		return stringToByteStream(sb.toString());
	}

	public static ByteArrayInputStream stringToByteStream(String str){
		return new ByteArrayInputStream(str.getBytes());
	}
}
