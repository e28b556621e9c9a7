/*
 * Frames a JSON message as a string with a binary header in front. The header holds a 4-byte
 * big-endian sequence id, one length byte and the route characters; the JSON text follows it
 * directly. Each header byte becomes one character in the range 0 to 255.
 */
package com.smart.tcp;

import org.json.JSONObject;

public class PacketEncoder {
	private static final int HEADER_SIZE = 5; // Route ByteLength + Sequence Id Length
	
	//{
	//    0~3: Sequence ID,
	//    4:   Route ByteLength,
	//    5~:  Route StringBytes
	//}
	public static String encodePacket(int sequenceId, String route, JSONObject json){
		String content = json.toString();
		// The route length must fit in the single length byte.
		if (route.length() > 255) { throw new RuntimeException("route max length is overflow."); }

		byte[] head = new byte[HEADER_SIZE + route.length()];

		// Big-endian split; for example, 258 gives the bytes 0, 0, 1, 2.
		head[0] = (byte) ((sequenceId >> 24) & 0xff);
		head[1] = (byte) ((sequenceId >> 16) & 0xff);
		head[2] = (byte) ((sequenceId >> 8) & 0xff);
		head[3] = (byte) (sequenceId & 0xff);
		head[4] = (byte) (route.length() & 0xff);

		for (int i = HEADER_SIZE, j=0; j < route.length();  i++,j++){
			// Each route code point is narrowed to one byte.
			head[i] = (byte) route.codePointAt(j);
		}
		return bytesToString(head, 0, head.length)+content;
	}

	private static String bytesToString(byte[] bytes, int start, int length){
		StringBuffer sb = new StringBuffer();
		for(int i=start;i<bytes.length&&(i<length);i++){
			// Adding 256 and taking the remainder maps signed bytes to 0 to 255; for example, byte
			// -1 becomes character 255.
			sb.append(String.valueOf(Character.toChars((bytes[i] + 256) % 256)));
		}
            return sb.toString();
	}
}
