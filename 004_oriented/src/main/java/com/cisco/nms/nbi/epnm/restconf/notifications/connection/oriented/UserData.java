/*
 * Holds a ticket string and a JWT string, with equals and hashCode both defined over the two
 * fields, so instances with equal values behave as the same key in maps and sets.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import java.util.Objects;

public class UserData {
    public UserData() {
    }

    String ticket;
    String jwt;
    public UserData(String ticket, String jwt) {
        this.ticket = ticket;
        this.jwt = jwt;
    }
    public String getTicket() {
        return ticket;
    }
    public void setTicket(String ticket) {
        this.ticket = ticket;

    }
    @Override
    public int hashCode() {
        // Null fields are allowed, since Objects.hash and Objects.equals both accept null.
        return Objects.hash(jwt, ticket);
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserData other = (UserData) obj;
        return Objects.equals(jwt, other.jwt) && Objects.equals(ticket, other.ticket);
    }
    public String getJwt() {
        return jwt;
    }
    public void setJwt(String jwt) {
        this.jwt = jwt;
    }
}
