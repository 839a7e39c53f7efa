/*
 * HTTP proxy settings of a run. InvoiceSender builds it from the command line and lets the
 * properties file change it; every call to the service takes its HTTP client from
 * createHttpClient, so the settings apply to all of them.
 */
package com.renvidor.navonline;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyConfig.class);

    private boolean httpuseproxy;
    private boolean httpuseproxyuser;
    private String httpproxyprotocol;
    private String httpproxyhost;
    private String httpproxyport;
    private String httpproxyuser;
    private String httpproxypassword;

    public ProxyConfig(boolean httpuseproxy, boolean httpuseproxyuser, String httpproxyprotocol, String httpproxyhost,
                       String httpproxyport, String httpproxyuser, String httpproxypassword) {
        this.httpuseproxy = httpuseproxy;
        this.httpuseproxyuser = httpuseproxyuser;
        this.httpproxyprotocol = httpproxyprotocol;
        this.httpproxyhost = httpproxyhost;
        this.httpproxyport = httpproxyport;
        this.httpproxyuser = httpproxyuser;
        this.httpproxypassword = httpproxypassword;
    }

    /**
     * Without the proxy the client connects straight to the service. With it, every request goes
     * through protocol://host:port, and with the proxy user on, the client answers the proxy's
     * authentication challenge as that user.
     */
    public CloseableHttpClient createHttpClient() {
        HttpClientBuilder builder = HttpClients.custom();
        if (httpuseproxy) {
            HttpHost proxy = new HttpHost(httpproxyhost, Integer.parseInt(httpproxyport), httpproxyprotocol);
            builder.setProxy(proxy);
            if (httpuseproxyuser) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(httpproxyuser, httpproxypassword));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        return builder.build();
    }

    /**
     * The password is never logged.
     */
    public void logProxyConfig() {
        LOGGER.info("Proxy: {}://{}:{}, proxy user: {}", httpproxyprotocol, httpproxyhost, httpproxyport,
                httpuseproxyuser ? httpproxyuser : "<none>");
    }

    public String getHttpuseproxyString() {
        return Boolean.toString(httpuseproxy);
    }

    public void setHttpuseproxy(boolean httpuseproxy) {
        this.httpuseproxy = httpuseproxy;
    }

    public String getHttpuseproxyuserString() {
        return Boolean.toString(httpuseproxyuser);
    }

    public void setHttpuseproxyuser(boolean httpuseproxyuser) {
        this.httpuseproxyuser = httpuseproxyuser;
    }

    public String getHttpproxyprotocol() {
        return httpproxyprotocol;
    }

    public void setHttpproxyprotocol(String httpproxyprotocol) {
        this.httpproxyprotocol = httpproxyprotocol;
    }

    public String getHttpproxyhost() {
        return httpproxyhost;
    }

    public void setHttpproxyhost(String httpproxyhost) {
        this.httpproxyhost = httpproxyhost;
    }

    public String getHttpproxyport() {
        return httpproxyport;
    }

    public void setHttpproxyport(String httpproxyport) {
        this.httpproxyport = httpproxyport;
    }

    public String getHttpproxyuser() {
        return httpproxyuser;
    }

    public void setHttpproxyuser(String httpproxyuser) {
        this.httpproxyuser = httpproxyuser;
    }

    public String getHttpproxypassword() {
        return httpproxypassword;
    }

    public void setHttpproxypassword(String httpproxypassword) {
        this.httpproxypassword = httpproxypassword;
    }
}
