/*
 * Gets exchange tokens from the service's tokenExchange operation. A token serves one operation,
 * so every call asks for a new one.
 */
package com.renvidor.navonline;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class NavExchangeToken {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavExchangeToken.class);

    /**
     * Returns the token decrypted with the exchange key. logValidity logs the token's validity
     * period, as the token test wants. A refused call throws with the service's error code and
     * message.
     */
    public String getExchangeToken(String serviceUrl, String interfaceid, UserKeyData userkeydata, SoftwareData softwaredata, boolean logValidity, ProxyConfig proxyConfig) throws IOException, ParserConfigurationException, SAXException, TransformerException, XPathExpressionException, GeneralSecurityException {
        Document request = NavRestHandler.newRequest("TokenExchangeRequest", NavRestHandler.newRequestId(interfaceid), userkeydata, softwaredata);
        Document answer = NavRestHandler.requireOk(NavRestHandler.post(serviceUrl, "tokenExchange", request, proxyConfig));

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(userkeydata.getExchangekey().getBytes(StandardCharsets.UTF_8), "AES"));
        String token = new String(cipher.doFinal(Base64.decodeBase64(NavRestHandler.getValue(answer, "encodedExchangeToken"))), StandardCharsets.UTF_8);
        if (logValidity) {
            LOGGER.info("Exchange token valid from {} to {}", NavRestHandler.getValue(answer, "tokenValidityFrom"), NavRestHandler.getValue(answer, "tokenValidityTo"));
        }
        return token;
    }
}
