package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;

import org.junit.Test;

/**
 * Calls the private static parseSubscriptionUrl by reflection and checks the pojo it fills. The
 * hostname becomes the canonical local name on port 30603 whatever port the URL gives. The stream
 * path is moved under the notification prefix, keeping its format and query, with .json added when
 * missing. A URL without a scheme must fail with MalformedURLException.
 */
public class NotificationsClientManagerTest {

    static NotificationClientPojo parse(String subscriptionUrl) throws Exception {
        // The method is private and static: it is made accessible and invoked with a null target.
        Method parse = NotificationsClientManager.class.getDeclaredMethod("parseSubscriptionUrl", String.class, NotificationClientPojo.class);
        parse.setAccessible(true);
        NotificationClientPojo clientPojo = new NotificationClientPojo();
        parse.invoke(null, subscriptionUrl, clientPojo);
        return clientPojo;
    }

    @Test
    public void subscriptionUrlConnectsOnPort30603ToTheStreamOfItsTopic() throws Exception {
        String server = InetAddress.getByName("127.0.0.1").getCanonicalHostName() + ":30603";
        // The 8443 in this URL is expected to be replaced by 30603.
        NotificationClientPojo alarm = parse("https://127.0.0.1:8443/crosswork/notification/restconf/streams/v2/alarm.xml?severity=major");
        assertEquals(server, alarm.getHostname());
        assertEquals("https://" + server + "/crosswork/notification/restconf/streams/v2/alarm.xml?severity=major", alarm.generateUri());
        NotificationClientPojo inventory = parse("https://127.0.0.1/restconf/streams/v1/inventory");
        // A v1 path without a format gains the notification prefix and .json.
        assertEquals("https://" + server + "/crosswork/notification/restconf/streams/v1/inventory.json", inventory.generateUri());
    }

    @Test
    public void subscriptionUrlWithoutSchemeIsRefused() throws Exception {
        try {
            parse("localhost/restconf/streams/v1/inventory.json");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof MalformedURLException);
            return;
        }
        // Reached only when parsing returned without throwing.
        throw new AssertionError("accepted a URL without a scheme");
    }
}
