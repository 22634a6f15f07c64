/*
 * Plain holder for a server's name, address and token strings, each with a getter and a setter
 * that store values unchecked; all three start as null.
 */
package com.pelderio.smartvideophone05.session;

public class ServerInfo {

    private String name;

    private String address;

    private String token;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
