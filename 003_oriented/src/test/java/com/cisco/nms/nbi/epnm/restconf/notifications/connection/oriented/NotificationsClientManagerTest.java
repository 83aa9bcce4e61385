/*
 * Calls the private static parseSubscriptionUrl of NotificationsClientManager by reflection and
 * checks the stream URI the filled pojo generates. The host comes back as its canonical name with
 * no port, and the path keeps its topic, format and query, with .json added when no format is
 * named.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.net.InetAddress;

import org.junit.Test;

public class NotificationsClientManagerTest {

    static String streamOf(String subscriptionUrl) throws Exception {
        // The method is private, so it's made accessible, and it is static, so invoke gets a null
        // target.
        Method parse = NotificationsClientManager.class.getDeclaredMethod("parseSubscriptionUrl", String.class, NotificationClientPojo.class);
        parse.setAccessible(true);
        NotificationClientPojo clientPojo = new NotificationClientPojo();
        parse.invoke(null, subscriptionUrl, clientPojo);
        return clientPojo.generateUri();
    }

    @Test
    public void subscriptionUrlGivesTheServerOnPort443AndTheTopicFormatAndFilters() throws Exception {
        String server = "https://" + InetAddress.getByName("127.0.0.1").getCanonicalHostName();
        assertEquals(server + "/restconf/streams/v1/service-activation.json?productFamily=Routers",
                streamOf("https://127.0.0.1/restconf/streams/v1/service-activation.json?productFamily=Routers"));
        assertEquals(server + "/restconf/streams/v1/template-execution.xml", streamOf("https://127.0.0.1/restconf/streams/v1/template-execution.xml"));
        // With no .json or .xml, the generated URI is expected to end in .json.
        assertEquals(server + "/restconf/streams/v1/all.json", streamOf("https://127.0.0.1/restconf/streams/v1/all"));
    }
}
