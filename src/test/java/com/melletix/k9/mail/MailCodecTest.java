package com.melletix.k9.mail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The text forms the account and the local store keep: server URIs and address lists.
 */
@RunWith(RobolectricTestRunner.class)
public class MailCodecTest {

    @Test
    public void serverUriKeepsEveryFieldWhateverThePasswordHolds() {
        for (ConnectionSecurity security : ConnectionSecurity.values()) {
            ServerSettings settings = new ServerSettings(ServerSettings.Type.IMAP, "imap.example.com", 993, security,
                    AuthType.PLAIN, "a.b+c@example.com", "p@ss:w/rd %20+ é", null);
            ServerSettings decoded = ServerSettings.fromUri(ServerSettings.toUri(settings));
            assertEquals(ServerSettings.Type.IMAP, decoded.type);
            assertEquals("imap.example.com", decoded.host);
            assertEquals(993, decoded.port);
            assertEquals(security, decoded.connectionSecurity);
            assertEquals("a.b+c@example.com", decoded.username);
            assertEquals("p@ss:w/rd %20+ é", decoded.password);
        }
        // A provider without preset security is stored as plain.
        ServerSettings none = new ServerSettings(ServerSettings.Type.SMTP, "smtp.example.com", 25, null,
                AuthType.PLAIN, "u", "p", null);
        assertEquals(ConnectionSecurity.NONE, ServerSettings.fromUri(ServerSettings.toUri(none)).connectionSecurity);
    }

    @Test
    public void addressListsSurviveNamesWithCommasAndChinese() {
        Address[] addresses = {new Address("zhang@example.com", "张三, 销售部"), new Address("li@example.com", null)};
        Address[] unpacked = Address.unpack(Address.pack(addresses));
        assertEquals(2, unpacked.length);
        assertEquals("zhang@example.com", unpacked[0].getAddress());
        assertEquals("张三, 销售部", unpacked[0].getPersonal());
        assertEquals("li@example.com", unpacked[1].getAddress());
        assertEquals(0, Address.unpack(null).length);
        assertEquals(0, Address.unpack("").length);
    }
}
