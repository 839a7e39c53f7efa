/*
 * The technical user that signs every request: login, password, tax number, signature key and
 * exchange key, read from the properties file.
 */
package com.renvidor.navonline;

import java.util.Properties;

public class UserKeyData {
    private final String login;
    private final String password;
    private final String taxnumber;
    private final String signkey;
    private final String exchangekey;

    public UserKeyData(Properties props) {
        login = props.getProperty("login");
        password = props.getProperty("password");
        taxnumber = props.getProperty("taxnumber");
        signkey = props.getProperty("signkey");
        exchangekey = props.getProperty("exchangekey");
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getTaxnumber() {
        return taxnumber;
    }

    public String getSignkey() {
        return signkey;
    }

    public String getExchangekey() {
        return exchangekey;
    }
}
