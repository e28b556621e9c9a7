/*
 * Picks a server type's default port for a given connection security, and a store type's default
 * delete policy. Both are pure switches that throw on the cases they do not handle.
 */
package com.melletix.k9.settings;

import com.melletix.k9.Account;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.ServerSettings;

public class AccountServerDefaults {

    public static int getDefaultPort(ConnectionSecurity connectionSecurity, ServerSettings.Type serverType) {
        int port;
        switch (connectionSecurity) {
            // Plain and STARTTLS share the standard port, because STARTTLS upgrades a connection
            // opened in the clear; only implicit TLS uses the separate TLS port.
            case NONE:
            case STARTTLS_REQUIRED:
                port = serverType.defaultPort;
                break;
            case SSL_TLS_REQUIRED:
                port = serverType.defaultTlsPort;
                break;
            default:
                throw new AssertionError("Unhandled ConnectionSecurity type encountered: " + connectionSecurity);
        }
        return port;
    }

    public static Account.DeletePolicy getDeletePolicy(ServerSettings.Type accountType) {
        Account.DeletePolicy deletePolicy;
        switch (accountType) {
            case IMAP:
            case WebDAV:
                deletePolicy = Account.DeletePolicy.ON_DELETE;
                break;
            case POP3:
                deletePolicy = Account.DeletePolicy.NEVER;
                break;
            // SMTP only sends mail, so asking for its delete policy is treated as a caller error
            // rather than given a default.
            case SMTP:
                throw new IllegalStateException("Delete policy doesn't apply to SMTP");
            default:
                throw new AssertionError("Unhandled case: " + accountType);
        }

        return deletePolicy;
    }
}
