package com.melletix.k9.mail;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.UnsupportedEncodingException;

/**
 * One mail address with an optional display name. Lists are kept in the local store as the
 * comma-separated text that pack writes and unpack reads.
 */
public class Address {

    private final String address;
    private final String personal;

    public Address(String address, String personal) {
        this.address = address;
        this.personal = personal;
    }

    public String getAddress() {
        return address;
    }

    public String getPersonal() {
        return personal;
    }

    /**
     * Null, empty or unparsable text gives an empty array.
     */
    public static Address[] unpack(String addressList) {
        if (addressList == null || addressList.trim().length() == 0) {
            return new Address[0];
        }
        try {
            return fromJakarta(InternetAddress.parse(addressList, false));
        } catch (AddressException e) {
            return new Address[0];
        }
    }

    public static String pack(Address[] addresses) {
        StringBuilder sb = new StringBuilder();
        if (addresses != null) {
            for (Address a : addresses) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(a.toInternetAddress().toUnicodeString());
            }
        }
        return sb.toString();
    }

    public static Address[] fromJakarta(jakarta.mail.Address[] addresses) {
        if (addresses == null) {
            return new Address[0];
        }
        Address[] result = new Address[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            if (addresses[i] instanceof InternetAddress) {
                InternetAddress ia = (InternetAddress) addresses[i];
                result[i] = new Address(ia.getAddress(), ia.getPersonal());
            } else {
                result[i] = new Address(addresses[i].toString(), null);
            }
        }
        return result;
    }

    public InternetAddress toInternetAddress() {
        try {
            return new InternetAddress(address, personal, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return toInternetAddress().toUnicodeString();
    }
}
