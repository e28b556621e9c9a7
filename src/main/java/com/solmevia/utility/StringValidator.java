package com.solmevia.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringValidator {
	//if two strings are equal
	public static boolean isEqual(String stringA, String stringB) {
		return stringA.equals(stringB);
	}
	
	//valid email address
	public static boolean isEmail(String string) {
		return (string != null) && !(string.equals("")) && string.contains("@");
	}
	
	//non-blank string no longer than given length
	public static boolean isNonBlankWithinLength(String string, int length) {
				return (string != null) &&          //string is not null
					!(string.equals("")) &&         //empty string
					(string.length() <= length) &&  //string within given length
					(string.trim().length() != 0);  //string is not just a bunch of blank spaces
	}
	
	//string of at least given length matching the pattern
	public static boolean matchesPatternMinLength(String string, int length) {
		if (string.length() < length) {
			return false;
		}
		Pattern p = Pattern.compile("^[A-Za-z0-9]+$");
		Matcher m = p.matcher(string);
		return m.matches();
	}
	
	public static boolean matchesPattern(String string) {
		if (string == null || string.equals(""))
			return false;
		Pattern p = Pattern.compile("^1[0-9]{10}$");
		Matcher m = p.matcher(string);
		return m.matches();
	}
	
	//strings containing only integers
	public static boolean isDigitsOnly(String string) {
		if (string == null || string.equals(""))
			return false;
		Pattern p = Pattern.compile("^[0-9]*$");
		Matcher m = p.matcher(string);
		return m.matches();
	}
	
	//strings with length between 5 and 10
	public static boolean isLengthInRange(String string) {
		if (string == null || string.equals(""))
			return false;
		return (string.length() >= 5 && string.length() <= 10);
	}
	
	//matches either email or pattern
	public static boolean isEmailOrPattern(String string) {
		return (isEmail(string) || matchesPattern(string));
	}
	
	//minlength of 6 characters
	public static boolean isValidPassword(String string) {
		return StringValidator.matchesPatternMinLength(string, 6);
	}

	public static boolean fitsByteLimit(String string) {
		return (string.getBytes().length < 16);
	}
}
