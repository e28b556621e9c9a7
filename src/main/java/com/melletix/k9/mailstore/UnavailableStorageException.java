package com.melletix.k9.mailstore;

import com.melletix.k9.mail.MessagingException;

/**
 * The local store's files could not be reached.
 */
public class UnavailableStorageException extends MessagingException {

    public UnavailableStorageException(String message) {
        super(message);
    }
}
