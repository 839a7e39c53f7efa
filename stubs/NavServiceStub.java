/*
 * Stand-in for the NAV Online Invoice REST service (API 3.0), for local runs and the tests; the
 * real service can't be reached from here. It serves tokenExchange, manageInvoice,
 * manageAnnulment and queryTransactionStatus under /invoiceService/v3/ on localhost for the one
 * technical user of the program's properties file, and checks the login, the password hash and
 * the request signature of every call. Tokens are single-use and valid 5 minutes. Each invoice or
 * annulment is settled from its data when it arrives; queries answer PROCESSING until DELAY
 * seconds have passed, then the settled status. Everything is kept in memory.
 *
 * Start: java stubs/NavServiceStub.java PORT PROPERTIES [DELAY]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handles every request under the served path in the synchronized handle, which parses the XML
 * body and lets answer check the user and signature before choosing an operation by the last path
 * segment. A Refusal becomes HTTP 400 and any other failure HTTP 500. The token map, the
 * transaction map and the set of accepted invoice numbers are shared across calls. A token from
 * tokenExchange is removed by one manage call, which settles its operation into a transaction and
 * may add to the accepted numbers. A non-CREATE invoice or an annulment is accepted only if its
 * base invoice number was accepted earlier in the same run.
 */
public class NavServiceStub {
    private static final String API_NS = "http://schemas.nav.gov.hu/OSA/3.0/api";
    private static final String COMMON_NS = "http://schemas.nav.gov.hu/NTCA/1.0/common";

    /** A refused call: HTTP 400 with a GeneralErrorResponse. */
    private static class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A received transaction, settled on arrival; code is null for DONE. */
    private record Transaction(long arrived, String status, String code, String message) {
    }

    private final Properties user;
    private final long delayMillis;
    private final Map<String, Instant> tokens = new HashMap<>();
    private final Map<String, Transaction> transactions = new HashMap<>();
    private final Set<String> acceptedInvoices = new HashSet<>();

    NavServiceStub(Properties user, long delaySeconds) {
        this.user = user;
        this.delayMillis = delaySeconds * 1000;
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            props.load(in);
        }
        NavServiceStub stub = new NavServiceStub(props, args.length > 2 ? Long.parseLong(args[2]) : 0);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/invoiceService/v3/", stub::handle);
        server.start();
        System.out.println("NAV service stand-in listening on port " + args[0]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String operation = path.substring(path.lastIndexOf('/') + 1);
        int status = 200;
        String answer;
        try {
            Element request = parse(exchange.getRequestBody().readAllBytes()).getDocumentElement();
            answer = answer(operation, request);
        } catch (Refusal refusal) {
            status = 400;
            answer = "<common:GeneralErrorResponse xmlns:common=\"" + COMMON_NS + "\">" + result(refusal.code, refusal.getMessage())
                    + "</common:GeneralErrorResponse>";
        } catch (Exception e) {
            status = 500;
            answer = "<common:GeneralErrorResponse xmlns:common=\"" + COMMON_NS + "\">" + result("OPERATION_FAILED", String.valueOf(e))
                    + "</common:GeneralErrorResponse>";
        }
        System.out.println(operation + " -> HTTP " + status + ": " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String operation, Element request) throws Exception {
        Element operations = child(request, operation.equals("manageAnnulment") ? "annulmentOperations" : "invoiceOperations");
        checkUser(request, operations);
        switch (operation) {
            case "tokenExchange":
                return tokenExchange();
            case "manageInvoice":
            case "manageAnnulment":
                takeToken(text(request, "exchangeToken"));
                // Only the first operation of a request is settled and later reported under index
                // 1. The real service takes up to 100 operations in one request and reports a
                // result for each index.
                Element first = child(operations, operation.equals("manageAnnulment") ? "annulmentOperation" : "invoiceOperation");
                String transactionId = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
                transactions.put(transactionId, settle(first));
                return response(operation.equals("manageAnnulment") ? "ManageAnnulmentResponse" : "ManageInvoiceResponse",
                        el("transactionId", transactionId));
            case "queryTransactionStatus":
                return queryTransactionStatus(text(request, "transactionId"));
            default:
                throw new Refusal("INVALID_REQUEST", "Unknown operation: " + operation);
        }
    }

    /**
     * The login, tax number and password hash must be the user's; the signature is the SHA3-512 of
     * requestId, the timestamp as yyyyMMddHHmmss, the signature key and each operation's hash.
     */
    private void checkUser(Element request, Element operations) throws Exception {
        if (!text(request, "login").equals(user.getProperty("login"))
                || !text(request, "taxNumber").equals(user.getProperty("taxnumber"))
                || !text(request, "passwordHash").equalsIgnoreCase(sha("SHA-512", user.getProperty("password")))) {
            throw new Refusal("INVALID_SECURITY_USER", "Unknown user or wrong password hash");
        }
        StringBuilder signed = new StringBuilder(text(request, "requestId"))
                .append(text(request, "timestamp").replaceAll("[^0-9]", "").substring(0, 14))
                .append(user.getProperty("signkey"));
        for (Node item = operations == null ? null : operations.getFirstChild(); item != null; item = item.getNextSibling()) {
            if (item instanceof Element operation && child(operation, "index") != null) {
                String name = operation.getLocalName();
                String data = name.equals("annulmentOperation") ? "invoiceAnnulment" : "invoiceData";
                signed.append(sha("SHA3-512", text(operation, name) + text(operation, data)));
            }
        }
        if (!text(request, "requestSignature").equalsIgnoreCase(sha("SHA3-512", signed.toString()))) {
            throw new Refusal("INVALID_REQUEST_SIGNATURE", "Request signature does not match");
        }
    }

    private String tokenExchange() throws Exception {
        String token = UUID.randomUUID().toString();
        Instant from = Instant.now();
        tokens.put(token, from.plusSeconds(300));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(user.getProperty("exchangekey").getBytes(StandardCharsets.UTF_8), "AES"));
        String encoded = Base64.getEncoder().encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)));
        return response("TokenExchangeResponse", el("encodedExchangeToken", encoded) + el("tokenValidityFrom", from.toString())
                + el("tokenValidityTo", from.plusSeconds(300).toString()));
    }

    /** A token serves one operation and only while it is valid. */
    private void takeToken(String token) throws Refusal {
        Instant validTo = tokens.remove(token);
        if (validTo == null || validTo.isBefore(Instant.now())) {
            throw new Refusal("INVALID_EXCHANGE_TOKEN", "Exchange token is unknown, used or expired");
        }
    }

    /**
     * The real service validates invoice data against its XML schemas and many business rules.
     * This stub checks only that the data parses, that the number is present, and the reference
     * rules below.
     */
    private Transaction settle(Element operation) {
        long now = System.currentTimeMillis();
        boolean annulment = operation.getLocalName().equals("annulmentOperation");
        String method = text(operation, operation.getLocalName());
        Element data;
        try {
            data = parse(Base64.getDecoder().decode(text(operation, annulment ? "invoiceAnnulment" : "invoiceData"))).getDocumentElement();
        } catch (Exception e) {
            return new Transaction(now, "ABORTED", "SCHEMA_VIOLATION", "Data is not well-formed: " + e.getMessage());
        }
        String number = text(data, annulment ? "annulmentReference" : "invoiceNumber");
        if (number.isEmpty()) {
            return new Transaction(now, "ABORTED", "SCHEMA_VIOLATION", annulment ? "annulmentReference is missing" : "invoiceNumber is missing");
        }
        if (annulment) {
            if (!acceptedInvoices.contains(number)) {
                return new Transaction(now, "ABORTED", "INVALID_ANNULMENT_REFERENCE", "Annulled invoice was never reported: " + number);
            }
        } else if (method.equals("CREATE") && acceptedInvoices.contains(number)) {
            return new Transaction(now, "ABORTED", "INVOICE_NUMBER_NOT_UNIQUE", "Invoice number already reported: " + number);
        } else if (!method.equals("CREATE") && !acceptedInvoices.contains(text(data, "originalInvoiceNumber"))) {
            return new Transaction(now, "ABORTED", "INVALID_INVOICE_REFERENCE", "Base invoice was never reported: " + text(data, "originalInvoiceNumber"));
        } else {
            acceptedInvoices.add(number);
        }
        return new Transaction(now, "DONE", null, null);
    }

    private String queryTransactionStatus(String transactionId) throws Refusal {
        Transaction transaction = transactions.get(transactionId);
        if (transaction == null) {
            throw new Refusal("INVALID_REQUEST", "Unknown transactionId: " + transactionId);
        }
        StringBuilder result = new StringBuilder(el("index", "1"));
        // Before the delay this answers PROCESSING, and after it the settled DONE or ABORTED. The
        // real service also reports states such as RECEIVED and SAVED, which this stub never
        // returns.
        if (System.currentTimeMillis() < transaction.arrived() + delayMillis) {
            result.append(el("invoiceStatus", "PROCESSING"));
        } else {
            result.append(el("invoiceStatus", transaction.status()));
            if (transaction.code() != null) {
                String messages = transaction.code().equals("SCHEMA_VIOLATION") ? "technicalValidationMessages" : "businessValidationMessages";
                result.append('<').append(messages).append('>').append(el("validationResultCode", "ERROR"))
                        .append(el("validationErrorCode", transaction.code())).append(el("message", transaction.message()))
                        .append("</").append(messages).append('>');
            }
        }
        result.append(el("compressedContentIndicator", "false"));
        return response("QueryTransactionStatusResponse", "<processingResults><processingResult>" + result
                + "</processingResult><originalRequestVersion>3.0</originalRequestVersion></processingResults>");
    }

    private static String response(String root, String body) {
        return "<" + root + " xmlns=\"" + API_NS + "\" xmlns:common=\"" + COMMON_NS + "\"><common:header>"
                + "<common:requestId>" + "RS" + UUID.randomUUID().toString().replace("-", "").substring(0, 28) + "</common:requestId>"
                + "<common:timestamp>" + Instant.now() + "</common:timestamp><common:requestVersion>3.0</common:requestVersion>"
                + "<common:headerVersion>1.0</common:headerVersion></common:header>" + result("OK", null) + body + "</" + root + ">";
    }

    private static String result(String code, String message) {
        return "<common:result xmlns:common=\"" + COMMON_NS + "\"><common:funcCode>" + (code.equals("OK") ? "OK" : "ERROR") + "</common:funcCode>"
                + (code.equals("OK") ? "" : "<common:errorCode>" + code + "</common:errorCode>" + "<common:message>" + escape(message) + "</common:message>")
                + "</common:result>";
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** The first direct child element of that local name, or null. */
    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && element.getLocalName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    /** The trimmed text of the first descendant element of that local name, "" when there is none. */
    private static String text(Element parent, String name) {
        Node node = parent.getElementsByTagNameNS("*", name).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }

    private static String sha(String algorithm, String text) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
