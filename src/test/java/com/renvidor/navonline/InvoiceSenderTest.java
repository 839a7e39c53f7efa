/*
 * Runs InvoiceSender as a user does, in a folder of its own with the settings of resources/,
 * against the service stand-in from stubs/, and checks what it logs, moves, writes and stores.
 */
package com.renvidor.navonline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets an empty folder from settings(), writes invoice, annulment or query files into
 * input/, starts InvoiceSender as a separate JVM with run(), and matches the printed result lines
 * with line() and sent(). A single stub service process, started on a free port before all tests,
 * answers every call. It reports PROCESSING for DELAY seconds before a final state, so tests that
 * need DONE call waitForFinalState() between runs. Outcomes are also checked in processed/, error/
 * and output/, and in the H2 database through query(). unique() keeps tests that share the stub
 * from reusing an invoice number.
 */
class InvoiceSenderTest {
    /** Seconds for which the stand-in answers PROCESSING to a new transaction. */
    private static final int DELAY = 4;

    /**
     * Shared by every test and ended only in stopStub, so the stub keeps whatever it has stored
     * across tests.
     */
    private static Process stub;
    /**
     * Set once in startStub; settings() writes it into serviceurl and the proxy test passes it as
     * the proxy port.
     */
    private static int port;

    /**
     * JUnit gives each test a new empty folder, so lock files, result files and databases never
     * carry over from another test.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startStub() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // stub process can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The stub gets the port, the repository's settings file and DELAY as arguments; its
        // merged output goes to target/stub.log so it can be read when a test fails.
        stub = new ProcessBuilder(java(), "stubs/NavServiceStub.java", String.valueOf(port), "resources/InvoiceSender.properties", String.valueOf(DELAY))
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        // Polls every 100 ms until the stub accepts a connection; once 602 attempts have failed,
        // about a minute, the last connection error is rethrown.
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (IOException e) {
                if (attempt > 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopStub() {
        // Ends the stub process after the last test.
        stub.destroy();
    }

    /**
     * Both the stub and the program run on the JVM that runs the tests.
     */
    private static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** The run folders and the settings of resources/ pointed at the stand-in, with changes as key, value pairs. */
    private void settings(String... changes) throws IOException {
        // These are the folders a run works with, created under the test's folder because run()
        // uses that folder as the working directory.
        for (String folder : new String[] {"resources", "input", "processed", "error", "output"}) {
            Files.createDirectories(dir.resolve(folder));
        }
        // Schema validation reads the schemas from resources/ in the working directory, so they
        // are copied next to the settings.
        for (String schema : new String[] {"invoiceData.xsd", "invoiceAnnulment.xsd"}) {
            Files.copy(Paths.get("resources", schema), dir.resolve("resources").resolve(schema), StandardCopyOption.REPLACE_EXISTING);
        }
        // Reads the repository's settings relative to the test's own working directory, not the
        // temporary folder.
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get("resources/InvoiceSender.properties"))) {
            props.load(reader);
        }
        props.setProperty("serviceurl", "http://localhost:" + port + "/");
        // changes is read as key, value pairs; for example settings("password", "wrong") sets one
        // key, and an odd count would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < changes.length; i += 2) {
            props.setProperty(changes[i], changes[i + 1]);
        }
        // Written into the folder's resources/, where the run looks for its settings.
        try (Writer writer = Files.newBufferedWriter(dir.resolve("resources/InvoiceSender.properties"))) {
            props.store(writer, null);
        }
    }

    /** Runs the program in the test's folder and returns what it printed. */
    private String run(int exitCode, String... args) throws Exception {
        // Uses the test classpath, so the program and its libraries load without any packaging.
        List<String> command = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path"), InvoiceSender.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts every log line, whichever stream it goes to, into the
        // returned output.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Passing the output as the failure message shows the log whenever the exit code is wrong.
        assertEquals(exitCode, process.waitFor(), output);
        return output;
    }

    /**
     * Gives, for example, INV-1a2b3c4d: eight hexadecimal digits from a random UUID.
     */
    private static String unique() {
        return "INV-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * With baseNumber the invoice carries an invoiceReference to that original at
     * modificationIndex 1, as the MODIFY_ and STORNO_ files need; without it the reference is
     * empty. The method comes from the file name, not from this content.
     */
    private Path invoice(String fileName, String number, String baseNumber) throws IOException {
        String reference = baseNumber == null ? "" : "<invoiceReference><originalInvoiceNumber>" + baseNumber
                + "</originalInvoiceNumber><modifyWithoutMaster>false</modifyWithoutMaster><modificationIndex>1</modificationIndex></invoiceReference>";
        return Files.writeString(dir.resolve("input").resolve(fileName), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<InvoiceData xmlns=\"http://schemas.nav.gov.hu/OSA/3.0/data\">\n  <invoiceNumber>" + number
                + "</invoiceNumber>\n  <invoiceIssueDate>2026-12-16</invoiceIssueDate>\n  <completenessIndicator>false</completenessIndicator>\n"
                + "  <invoiceMain><invoice>" + reference + "</invoice></invoiceMain>\n</InvoiceData>\n");
    }

    /** Asserts a printed line that holds regex and returns its first group, if any. */
    private static String line(String output, String regex) {
        // (?m) lets ^ match at the start of each line, and .* never crosses a newline, so the
        // regex must match within a single printed line.
        Matcher matcher = Pattern.compile("(?m)^.*" + regex).matcher(output);
        assertTrue(matcher.find(), regex + " not in:\n" + output);
        // Returns null when the regex has no group.
        return matcher.groupCount() > 0 ? matcher.group(1) : null;
    }

    /**
     * Expects the result line number,method,SUCCESS,OK,requestId,transactionId, where the request
     * id is RI followed by 28 word characters, and returns the transaction id.
     */
    private String sent(String output, String number, String method) {
        return line(output, Pattern.quote(number) + "," + method + ",SUCCESS,OK,RI\\w{28},(\\w+),");
    }

    private String read(String path) throws IOException {
        return Files.readString(dir.resolve(path));
    }

    /**
     * The JDBC URL takes the path without the .mv.db extension; the result must have at least one
     * row, because getString fails after next() returns false.
     */
    private String query(String database, String user, String password, String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:" + dir.resolve(database), user, password);
             ResultSet rs = conn.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    /**
     * Waits DELAY seconds plus a 500 ms margin, so the stub's next answer for an earlier
     * transaction is final.
     */
    private static void waitForFinalState() throws InterruptedException {
        Thread.sleep(DELAY * 1000L + 500);
    }

    @Test
    void helpListsOptionsAndVersionExits() throws Exception {
        settings();
        line(run(0, "-h"), "-tq,--transactionsquery <arg>");
        String version = run(0, "-v");
        line(version, "InvoiceSender 2018-2021. V3.0.3");
        // -v prints only the version, without the hint to use -h.
        assertFalse(version.contains("use -h"), version);
    }

    @Test
    void tokenTestLogsTokenLengthOrRefusal() throws Exception {
        settings();
        line(run(0, "-t"), "NAV Exchangetoken succesfully acquired \\(length: 36\\)");
        settings("password", "wrong");
        // A refused token exchange still exits with 0 but logs a WARN, and the service's error
        // code reaches it through requireOk's message.
        line(run(0, "-t"), "WARN .*Getting NAV exchangetoken: .*INVALID_SECURITY_USER");
    }

    @Test
    void sendsInputFolderInNameOrderUpToFilesPerRun() throws Exception {
        settings();
        String base = unique();
        invoice("A.xml", base, null);
        invoice("MODIFY_B.xml", unique(), base);
        invoice("STORNO_C.xml", unique(), base);
        // -r 2 caps the run at two files, taken in name order (A, MODIFY_B, STORNO_C), so STORNO_C
        // stays; -dbq false keeps the run from querying afterwards.
        String output = run(0, "-r", "2", "-dbq", "false");
        sent(output, base, "CREATE");
        line(output, ",MODIFY,SUCCESS,OK,");
        assertTrue(output.indexOf(",CREATE,") < output.indexOf(",MODIFY,"), output);
        assertTrue(Files.exists(dir.resolve("input/STORNO_C.xml")), output);
        assertEquals(2, dir.resolve("processed").toFile().list().length);
        assertEquals("2", query("resources/invoicesender", "sa", "", "SELECT count(*) FROM requests WHERE result='SUCCESS'"));
        line(run(0, "-dbq", "false"), ",STORNO,SUCCESS,OK,");
        settings("inputfolder", "./missing/");
        // A missing input folder ends the run with exit code 1.
        line(run(1), "Input folder cannot be read: ");
    }

    @Test
    void sendsOneFileWithScanfolderFalse() throws Exception {
        settings("scanfolder", "false");
        String number = unique();
        Path file = invoice("ONE.xml", number, null);
        invoice("OTHER.xml", unique(), null);
        sent(run(0, "-f", "input/ONE.xml"), number, "CREATE");
        assertFalse(Files.exists(file));
        // With -s the line shows <unknown> and empty request and transaction ids, yet the file
        // still moves to processed/.
        line(run(0, "-d", "-l", "-s", "-f", "input/OTHER.xml"), ",CREATE,SUCCESS,<unknown>,,,input/OTHER.xml,<unknown_state>");
        assertEquals(2, dir.resolve("processed").toFile().list().length);
    }

    @Test
    void annulsThroughManageAnnulment() throws Exception {
        settings();
        String number = unique();
        invoice("A.xml", number, null);
        // The ANNULE_ prefix sends this file through manageAnnulment with the annulled number as
        // annulmentReference.
        Files.writeString(dir.resolve("input/ANNULE_B.xml"), "<InvoiceAnnulment xmlns=\"http://schemas.nav.gov.hu/OSA/3.0/annul\">\n"
                + "  <annulmentReference>" + number + "</annulmentReference>\n  <annulmentTimestamp>2026-12-16T10:00:00.000Z</annulmentTimestamp>\n"
                + "  <annulmentCode>ERRATIC_DATA</annulmentCode>\n  <annulmentReason>wrong data</annulmentReason>\n</InvoiceAnnulment>\n");
        String transactionId = sent(run(0, "-dbq", "false"), number, "ANNUL");
        waitForFinalState();
        // A plain run queries the pending annulment and writes transactionId,status, to the .resp
        // file named after the input file.
        run(0);
        assertEquals(transactionId + ",DONE,\n", read("output/ANNULE_B.xml.resp"));
    }

    @Test
    void queryFileWritesAnswerUnderOriginalName() throws Exception {
        settings();
        String number = unique();
        invoice("INV.xml", number, null);
        String transactionId = sent(run(0, "-dbq", "false"), number, "CREATE");
        waitForFinalState();
        Files.writeString(dir.resolve("input/QUERY_1.xml"), "<query>\n  <transactionId>" + transactionId + "</transactionId>\n</query>\n");
        line(run(0, "-dbq", "false"), ",QUERY,SUCCESS,DONE,RI\\w+," + transactionId + ",.*QUERY_1.xml,");
        // The answer to a query file is written under the name of the invoice file that was sent,
        // not under QUERY_1.xml.
        assertEquals(transactionId + ",DONE,\n", read("output/INV.xml.resp"));
        // With database empty the query file is still answered, as the result line shows.
        settings("database", "");
        Files.writeString(dir.resolve("input/QUERY_2.xml"), "<query>\n  <transactionId>" + transactionId + "</transactionId>\n</query>\n");
        line(run(0), ",QUERY,SUCCESS,DONE,RI\\w+," + transactionId + ",.*QUERY_2.xml,");
    }

    @Test
    void transactionQueryWritesOnlyFinalAnswer() throws Exception {
        settings();
        String number = unique();
        invoice("INV.xml", number, null);
        String transactionId = sent(run(0, "-dbq", "false"), number, "CREATE");
        line(run(0, "-tq", transactionId, "-trno", "EARLY"), "QueryResult: .*invoiceStatus=PROCESSING");
        waitForFinalState();
        line(run(0, "-tq", transactionId, "-trno", "LATE"), "QueryResult: .*invoiceStatus=DONE");
        assertEquals(transactionId + ",DONE,\n", read("output/LATE.resp"));
        // An answer that is still PROCESSING to -tq writes no .resp file; the final DONE writes
        // one named by -trno.
        assertFalse(Files.exists(dir.resolve("output/EARLY.resp")));
    }

    @Test
    void autoQueriesUpdatePendingRowsUpToMaxAttempts() throws Exception {
        settings();
        String number = unique();
        invoice("A.xml", number, null);
        // B repeats A's number, so its query later ends ABORTED with INVOICE_NUMBER_NOT_UNIQUE.
        invoice("B.xml", number, null);
        String first = run(0, "-lqi");
        String transactionId = sent(first, number, "CREATE");
        line(first, "Count of pending queries: 2");
        line(first, ",QUERY,FAILURE,PROCESSING,RI\\w+," + transactionId + ",AUTOQUERY,");
        assertEquals(transactionId + ",PROCESSING,\n", read("output/A.xml.resp"));
        // With -q 1 the rows queried once by the first run have used their attempts, so none are
        // queried.
        line(run(0, "-q", "1"), "Number of queries to run in this loop: 0");
        waitForFinalState();
        String second = run(0);
        line(second, ",QUERY,SUCCESS,DONE,RI\\w+," + transactionId + ",AUTOQUERY,");
        line(second, ",QUERY,FAILURE,ABORTED,RI\\w+,\\w+,AUTOQUERY,INVOICE_NUMBER_NOT_UNIQUE");
        assertEquals(transactionId + ",DONE,\n", read("output/A.xml.resp"));
        // After the default limit allowed a second attempt, the CREATE row holds DONE and
        // queryattemptno 2.
        assertEquals("DONE 2", query("resources/invoicesender", "sa", "",
                "SELECT querystatus || ' ' || queryattemptno FROM requests WHERE transactionid='" + transactionId + "' AND method='CREATE'"));
        // Rows in a final state are not queried again.
        line(run(0), "Number of queries to run in this loop: 0");
    }

    @Test
    void validationFailsInvalidFileUnlessSwitchedOff() throws Exception {
        settings();
        Files.writeString(dir.resolve("input/BAD.xml"), "<InvoiceData xmlns=\"http://schemas.nav.gov.hu/OSA/3.0/data\">\n"
                + "  <invoiceIssueDate>2026-12-16</invoiceIssueDate>\n</InvoiceData>\n");
        // The file has no invoiceNumber, so schema validation fails with a SAXParseException and
        // the file lands in error/ with a prefix before _BAD.xml.
        line(run(0), ",CREATE,FAILURE,INTERNAL_EXCEPTION,,,.*BAD.xml,.*SAXParseException");
        assertTrue(dir.resolve("error").toFile().list()[0].endsWith("_BAD.xml"));

        Files.move(dir.resolve("error").toFile().listFiles()[0].toPath(), dir.resolve("input/BAD.xml"));
        // With -l the same file passes without validation and the stub accepts it.
        line(run(0, "-l", "-dbq", "false"), ",CREATE,SUCCESS,OK,RI\\w+,\\w+,.*BAD.xml,");

        String number = unique();
        invoice("GOOD.xml", number, null);
        line(run(0, "-s"), number + ",CREATE,SUCCESS,<unknown>,,,.*GOOD.xml,XML validation OK");
    }

    @Test
    void lockStopsSecondRunUntilTimedOut() throws Exception {
        settings();
        invoice("INV.xml", unique(), null);
        Path lock = Files.createFile(dir.resolve("resources/InvoiceSender.lock"));
        line(run(1, "-dbq", "false"), "LockFile exisits - cannot run");
        assertTrue(Files.exists(dir.resolve("input/INV.xml")));
        // The lock is backdated by 60 s, so -kt 30 treats it as timed out; the run sends the file
        // and removes the lock.
        assertTrue(lock.toFile().setLastModified(System.currentTimeMillis() - 60000));
        line(run(0, "-kt", "30", "-dbq", "false"), ",CREATE,SUCCESS,OK,");
        assertFalse(Files.exists(lock));
    }

    @Test
    void proxyCarriesEveryCall() throws Exception {
        // nav.invalid never resolves, so the send and its follow-up query succeed only because the
        // calls go through the proxy at the stub's port, with the -xu user and the -xp password.
        settings("serviceurl", "http://nav.invalid/");
        String number = unique();
        invoice("INV.xml", number, null);
        String output = run(0, "-p", "-ph", "localhost", "-pp", String.valueOf(port), "-x", "-xu", "user", "-xp", "secret");
        sent(output, number, "CREATE");
        line(output, ",QUERY,FAILURE,PROCESSING,");
    }

    @Test
    void commandLineSetsServiceUrlAndRejectsBadOptions() throws Exception {
        settings("serviceurl", "");
        Files.move(dir.resolve("resources/InvoiceSender.properties"), dir.resolve("other.properties"));
        line(run(0, "-c", "other.properties", "-t", "-u", "http://localhost:" + port + "/"), "NAV Exchangetoken succesfully acquired");
        // A proxy protocol other than http or https and an unknown option both end the run with
        // exit code 1.
        line(run(1, "-pt", "ftp"), "Invalid proxy protocol: ftp");
        line(run(1, "--nosuchoption"), "Unrecognized option: --nosuchoption");
    }

    @Test
    void databaseOptionsChooseDatabaseAndTableCreation() throws Exception {
        settings("database", "");
        invoice("INV.xml", unique(), null);
        // -db picks an H2 database relative to the working folder, -dbu and -dbpw its credentials,
        // and the run creates the table there.
        run(0, "-db", "h2:./db/requests", "-dbu", "tester", "-dbpw", "secret", "-dbq", "false");
        assertEquals("1", query("db/requests", "tester", "secret", "SELECT count(*) FROM requests"));
        invoice("INV2.xml", unique(), null);
        // -dbdc skips table creation, so the new database has no REQUESTS table and the run exits
        // with 1, while its lock is still removed.
        line(run(1, "-db", "h2:./db/other", "-dbdc"), "Table \"REQUESTS\" not found");
        assertFalse(Files.exists(dir.resolve("resources/InvoiceSender.lock")));
    }

    @Test
    void serviceRefusalEndsInResultLine() throws Exception {
        settings("signkey", "ab-cd12-3456789abcdef0WRONGKEY1");
        invoice("INV.xml", unique(), null);
        // The bad signing key makes the stub refuse the request, and the refusal's error code ends
        // up in the result message, as getResult and requireOk build it.
        line(run(0), ",CREATE,FAILURE,\\w+,.*INV.xml,.*INVALID_REQUEST_SIGNATURE");
        assertTrue(dir.resolve("error").toFile().list()[0].endsWith("_INV.xml"));
    }
}
