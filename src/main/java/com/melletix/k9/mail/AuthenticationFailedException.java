package com.melletix.k9.mail;

/**
 * The server refused the user name or password.
 */
public class AuthenticationFailedException extends MessagingException {

    public AuthenticationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
