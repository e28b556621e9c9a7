package com.melletix.k9.mail;

import jakarta.mail.Session;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

/**
 * Where and how to reach one mail server. An account keeps these as a URI of the form
 * {@code imap+ssl+://user:password@host:993} (security part "" for plain, "+tls+" for STARTTLS).
 */
public class ServerSettings {

    public enum Type {
        IMAP(143, 993),
        SMTP(587, 465),
        WebDAV(80, 443),
        POP3(110, 995);

        public final int defaultPort;
        public final int defaultTlsPort;

        Type(int defaultPort, int defaultTlsPort) {
            this.defaultPort = defaultPort;
            this.defaultTlsPort = defaultTlsPort;
        }
    }

    public final Type type;
    public final String host;
    public final int port;
    public final ConnectionSecurity connectionSecurity;
    public final AuthType authenticationType;
    public final String username;
    public final String password;
    public final String clientCertificateAlias;

    public ServerSettings(Type type, String host, int port, ConnectionSecurity connectionSecurity,
                          AuthType authenticationType, String username, String password, String clientCertificateAlias) {
        this.type = type;
        this.host = host;
        this.port = port;
        // A provider without preset security connects in plain text.
        this.connectionSecurity = connectionSecurity == null ? ConnectionSecurity.NONE : connectionSecurity;
        this.authenticationType = authenticationType;
        this.username = username;
        this.password = password;
        this.clientCertificateAlias = clientCertificateAlias;
    }

    /**
     * The extra settings are IMAP namespace hints; the mail library finds the namespace itself, so
     * they are not kept.
     */
    public ServerSettings(Type type, String host, int port, ConnectionSecurity connectionSecurity,
                          AuthType authenticationType, String username, String password, String clientCertificateAlias,
                          Map<String, String> extra) {
        this(type, host, port, connectionSecurity, authenticationType, username, password, clientCertificateAlias);
    }

    /**
     * The mail library's protocol name for this server.
     */
    public String protocol() {
        return type == Type.POP3 ? "pop3" : type == Type.SMTP ? "smtp" : "imap";
    }

    /**
     * A library session whose properties select TLS or STARTTLS for this server's protocol.
     */
    public Session createSession() {
        String p = "mail." + protocol() + ".";
        Properties props = new Properties();
        props.put(p + "connectiontimeout", "30000");
        props.put(p + "timeout", "60000");
        if (connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED) {
            props.put(p + "ssl.enable", "true");
        } else if (connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
            props.put(p + "starttls.enable", "true");
            props.put(p + "starttls.required", "true");
        }
        if (type == Type.SMTP) {
            props.put(p + "auth", "true");
        }
        return Session.getInstance(props);
    }

    public static String toUri(ServerSettings s) {
        String security = s.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "+ssl+"
                : s.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED ? "+tls+" : "";
        return s.type.name().toLowerCase() + security + "://" + encode(s.username) + ":" + encode(s.password)
                + "@" + s.host + ":" + s.port;
    }

    public static ServerSettings fromUri(String uri) {
        try {
            URI u = new URI(uri);
            String scheme = u.getScheme();
            ConnectionSecurity security = scheme.endsWith("+ssl+") ? ConnectionSecurity.SSL_TLS_REQUIRED
                    : scheme.endsWith("+tls+") ? ConnectionSecurity.STARTTLS_REQUIRED : ConnectionSecurity.NONE;
            String typeName = scheme.replace("+ssl+", "").replace("+tls+", "");
            Type type = null;
            for (Type t : Type.values()) {
                if (t.name().equalsIgnoreCase(typeName)) {
                    type = t;
                }
            }
            if (type == null) {
                throw new IllegalArgumentException("Unknown server type: " + typeName);
            }
            String userInfo = u.getRawUserInfo() == null ? ":" : u.getRawUserInfo();
            int colon = userInfo.indexOf(':');
            String user = colon < 0 ? userInfo : userInfo.substring(0, colon);
            String password = colon < 0 ? "" : userInfo.substring(colon + 1);
            return new ServerSettings(type, u.getHost(), u.getPort(), security, AuthType.PLAIN,
                    URLDecoder.decode(user, "UTF-8"), URLDecoder.decode(password, "UTF-8"), null);
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Invalid server URI", e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
