/*
 * Calls of the NAV Online Invoice REST service, API 3.0: manageInvoice, manageAnnulment and
 * queryTransactionStatus, and the helpers that read invoice, annulment and query files. Each
 * request is built as a DOM document with the common header, the technical user and the software
 * block, signed as the service wants it, posted through the run's ProxyConfig, and its answer read
 * back with XPath.
 */
package com.renvidor.navonline;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NavRestHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavRestHandler.class);

    private static final String API_NS = "http://schemas.nav.gov.hu/OSA/3.0/api";
    private static final String COMMON_NS = "http://schemas.nav.gov.hu/NTCA/1.0/common";

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static final DateTimeFormatter SIGNATURE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private NavRestHandler() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The patterns are tried in this order; a name that matches none is a CREATE.
     */
    public static String getMethodFromFileName(String name, String modifyPattern, String annulPattern, String stornoPattern, String queryPattern) {
        if (name.matches(modifyPattern)) {
            return "MODIFY";
        }
        if (name.matches(annulPattern)) {
            return "ANNUL";
        }
        if (name.matches(stornoPattern)) {
            return "STORNO";
        }
        if (name.matches(queryPattern)) {
            return "QUERY";
        }
        return "CREATE";
    }

    public static String getInvoiceNrFromXML(String rawxml) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        return getValue(parse(rawxml), "invoiceNumber");
    }

    public static String getInvoiceNrFromAnnulXML(String rawxml) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        return getValue(parse(rawxml), "annulmentReference");
    }

    public static String getTransctionIdFromXML(String rawxml) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        return getValue(parse(rawxml), "transactionId");
    }

    /**
     * Throws the parser's SAXException when the text does not match the schema.
     */
    public static String validateXML(Schema schema, String path, String rawxml, String msg) throws SAXException, IOException {
        schema.newValidator().validate(new StreamSource(new StringReader(rawxml)));
        LOGGER.info("XML is valid: {}", path);
        return "XML validation OK";
    }

    public static Map<String, String> sendXMLFile(NavExchangeToken navexchangetoken, String serviceUrl, String interfaceid, UserKeyData userkeydata, SoftwareData softwaredata, String base64data, String method, ProxyConfig proxyConfig) throws IOException, ParserConfigurationException, SAXException, TransformerException, XPathExpressionException, GeneralSecurityException {
        return manage(navexchangetoken, serviceUrl, interfaceid, userkeydata, softwaredata, base64data, method, proxyConfig, true);
    }

    public static Map<String, String> sendAnnulXMLFile(NavExchangeToken navexchangetoken, String serviceUrl, String interfaceid, UserKeyData userkeydata, SoftwareData softwaredata, String base64data, String method, ProxyConfig proxyConfig) throws IOException, ParserConfigurationException, SAXException, TransformerException, XPathExpressionException, GeneralSecurityException {
        return manage(navexchangetoken, serviceUrl, interfaceid, userkeydata, softwaredata, base64data, method, proxyConfig, false);
    }

    /**
     * manageInvoice or manageAnnulment with one operation of index 1 and a fresh exchange token. A
     * refused call comes back as a map with funcCode ERROR, not as an exception; a refused token
     * exchange throws, with the service's error code in its message.
     */
    private static Map<String, String> manage(NavExchangeToken navexchangetoken, String serviceUrl, String interfaceid, UserKeyData userkeydata, SoftwareData softwaredata, String base64data, String method, ProxyConfig proxyConfig, boolean invoice) throws IOException, ParserConfigurationException, SAXException, TransformerException, XPathExpressionException, GeneralSecurityException {
        String token = navexchangetoken.getExchangeToken(serviceUrl, interfaceid, userkeydata, softwaredata, false, proxyConfig);

        String requestId = newRequestId(interfaceid);
        String operationName = invoice ? "invoiceOperation" : "annulmentOperation";
        Document request = newRequest(invoice ? "ManageInvoiceRequest" : "ManageAnnulmentRequest", requestId, userkeydata, softwaredata,
                DigestUtils.sha3_512Hex(method + base64data).toUpperCase());
        Element root = request.getDocumentElement();
        addElement(root, API_NS, "exchangeToken", token);
        Element operations = addElement(root, API_NS, operationName + "s", null);
        if (invoice) {
            addElement(operations, API_NS, "compressedContent", "false");
        }
        Element operation = addElement(operations, API_NS, operationName, null);
        addElement(operation, API_NS, "index", "1");
        addElement(operation, API_NS, operationName, method);
        addElement(operation, API_NS, invoice ? "invoiceData" : "invoiceAnnulment", base64data);

        Document answer = post(serviceUrl, invoice ? "manageInvoice" : "manageAnnulment", request, proxyConfig);
        Map<String, String> retMap = getResult(answer);
        retMap.put("requestId", requestId);
        retMap.put("transactionId", getValue(answer, "transactionId"));
        return retMap;
    }

    /**
     * queryTransactionStatus of one transaction. The map holds invoiceStatus, validationErrorCode
     * and message of its first processing result, "" where the answer has none, and the requestId.
     * A refused call throws with the service's error code and message.
     */
    public static Map<String, String> queryTransaction(String serviceUrl, String interfaceid, UserKeyData userkeydata, SoftwareData softwaredata, String transactionId, String method, ProxyConfig proxyConfig) throws IOException, ParserConfigurationException, SAXException, TransformerException, XPathExpressionException {
        LOGGER.debug("{} transaction: {}", method, transactionId);
        String requestId = newRequestId(interfaceid);
        Document request = newRequest("QueryTransactionStatusRequest", requestId, userkeydata, softwaredata);
        addElement(request.getDocumentElement(), API_NS, "transactionId", transactionId);
        addElement(request.getDocumentElement(), API_NS, "returnOriginalRequest", "false");

        Document answer = requireOk(post(serviceUrl, "queryTransactionStatus", request, proxyConfig));
        Map<String, String> retMap = new HashMap<>();
        for (String name : new String[] {"invoiceStatus", "validationErrorCode", "message"}) {
            retMap.put(name, getValue(answer, name));
        }
        retMap.put("requestId", requestId);
        return retMap;
    }

    /**
     * interfaceid and 28 random hexadecimal digits: 30 characters, unique per request.
     */
    static String newRequestId(String interfaceid) {
        return interfaceid + UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    /**
     * A request root with header, user and software. The signature covers requestId, the UTC
     * timestamp, the signature key and then the hash of each operation, index by index.
     */
    static Document newRequest(String rootName, String requestId, UserKeyData userkeydata, SoftwareData softwaredata, String... indexHashes) throws ParserConfigurationException {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String signature = DigestUtils.sha3_512Hex(requestId + SIGNATURE_TIME.format(now) + userkeydata.getSignkey() + String.join("", indexHashes)).toUpperCase();

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElementNS(API_NS, rootName);
        doc.appendChild(root);
        Element header = addElement(root, COMMON_NS, "common:header", null);
        addElement(header, COMMON_NS, "common:requestId", requestId);
        addElement(header, COMMON_NS, "common:timestamp", TIMESTAMP.format(now));
        addElement(header, COMMON_NS, "common:requestVersion", "3.0");
        addElement(header, COMMON_NS, "common:headerVersion", "1.0");
        Element user = addElement(root, COMMON_NS, "common:user", null);
        addElement(user, COMMON_NS, "common:login", userkeydata.getLogin());
        addElement(user, COMMON_NS, "common:passwordHash", DigestUtils.sha512Hex(userkeydata.getPassword()).toUpperCase())
                .setAttribute("cryptoType", "SHA2-512");
        addElement(user, COMMON_NS, "common:taxNumber", userkeydata.getTaxnumber());
        addElement(user, COMMON_NS, "common:requestSignature", signature).setAttribute("cryptoType", "SHA3-512");
        Element software = addElement(root, API_NS, "software", null);
        for (Map.Entry<String, String> element : softwaredata.getElements().entrySet()) {
            addElement(software, API_NS, element.getKey(), element.getValue());
        }
        return doc;
    }

    private static Element addElement(Element parent, String namespace, String name, String text) {
        Element element = parent.getOwnerDocument().createElementNS(namespace, name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    /**
     * Posts the request to serviceUrl + invoiceService/v3/ + operation and parses the answer,
     * whatever the HTTP status: the service's error answers carry their result in the body.
     */
    static Document post(String serviceUrl, String operation, Document request, ProxyConfig proxyConfig) throws IOException, TransformerException, ParserConfigurationException, SAXException {
        StringWriter body = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(body));

        HttpPost post = new HttpPost(serviceUrl + "invoiceService/v3/" + operation);
        post.setHeader("Accept", "application/xml");
        post.setEntity(new StringEntity(body.toString(), ContentType.create("application/xml", StandardCharsets.UTF_8)));
        try (CloseableHttpClient client = proxyConfig.createHttpClient();
             CloseableHttpResponse response = client.execute(post)) {
            String answer = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            LOGGER.debug("{} answered HTTP {}: {}", operation, response.getStatusLine().getStatusCode(), answer);
            return parse(answer);
        }
    }

    /**
     * funcCode, errorCode and message of the answer's result. On an error the message starts with
     * the error code, so that the code reaches the result log line.
     */
    static Map<String, String> getResult(Document answer) throws XPathExpressionException {
        Map<String, String> result = new HashMap<>();
        String errorCode = getValue(answer, InvoiceSender.C_ERR_CODE);
        String message = getValue(answer, "message");
        result.put(InvoiceSender.C_ERR_FUNCCODE, getValue(answer, InvoiceSender.C_ERR_FUNCCODE));
        result.put(InvoiceSender.C_ERR_CODE, errorCode);
        result.put(InvoiceSender.C_ERR_MESSAGE, errorCode.isEmpty() ? message : errorCode + ": " + message);
        return result;
    }

    /**
     * Returns the answer, or throws with the service's error code and message when it refused the
     * call.
     */
    static Document requireOk(Document answer) throws XPathExpressionException, IOException {
        Map<String, String> result = getResult(answer);
        if (!result.get(InvoiceSender.C_ERR_FUNCCODE).equals(InvoiceSender.C_RETCODE_OK)) {
            throw new IOException(result.get(InvoiceSender.C_ERR_MESSAGE));
        }
        return answer;
    }

    /**
     * The text of the first element of that local name, "" when there is none.
     */
    static String getValue(Document doc, String name) throws XPathExpressionException {
        return XPathFactory.newInstance().newXPath().evaluate("normalize-space(//*[local-name()='" + name + "'])", doc);
    }

    private static Document parse(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
