/*
 * Command-line sender that submits invoice XML files to the NAV online invoice REST service,
 * queries their processing status and records the results. main calls init, which parses
 * command-line options into fields, builds the proxy configuration and then overlays values from a
 * properties file. applock then takes an exclusive lockfile so that only one run works on the
 * folders at a time. The run follows one of three paths: a single transaction query, an
 * exchange-token test, or file processing through invokeSender, which reads, validates, transmits
 * or queries each file, moves it to a processed or error folder and logs the outcome. Afterwards
 * pending transactions stored in the database are queried again, the database is closed and the
 * lock is released.
 */
package com.renvidor.navonline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Holds every run setting as an instance field. main builds one instance and passes it around as
 * app, so app and this are the same object in every call.
 */
public class InvoiceSender {
    /**
     * Property flags are upper-cased and compared against this, so any spelling of true enables an
     * option and any other value means off.
     */
    private static final String C_TRUE = "TRUE";
    private static final String C_FALSE = "FALSE";

    private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceSender.class);

    private static final String VERSION_INFO = "InvoiceSender 2018-2021. V3.0.3";
    /**
     * Protocol tag written with every result log entry.
     */
    private static final String NAV_PROTOCOL = "V3.0";

    /**
     * Keys read from the maps returned by NavRestHandler query and send calls, plus the method
     * names compared against the result of getMethodFromFileName.
     */
    private static final String C_REQUEST_ID = "requestId";
    private static final String C_MESSAGE = "message";
    private static final String C_ABORTED = "ABORTED";
    private static final String C_VALIDATION_ERROR_CODE = "validationErrorCode";
    private static final String C_INVOICE_STATUS = "invoiceStatus";
    private static final String C_QUERY = "QUERY";
    private static final String C_UNPROCESSED = "UNPROCESSED";
    private static final String C_ANNUL = "ANNUL";
    
    /**
     * Set by applock and read by applockRelease, which therefore must not run before applock.
     */
    File lockFile = null;
    /**
     * Stays null when -d disables the properties file; only getProperties and its helpers read it.
     */
    Properties props;

    // Cmdline
    private boolean loadProperties = true;

    private Options options;

    /**
     * -c replaces this path before getProperties opens it.
     */
    private String propertiesPath = "./resources/InvoiceSender.properties";
    /**
     * Set only by -f; used instead of the input folder when scanfoldermode ends up false.
     */
    private String xmlfilePath = null;

    private String pathLockFile = "./resources/InvoiceSender.lock";
    
    /**
     * When false, processed files stay where they were read.
     */
    private boolean movetofolders = true;
    /**
     * When true, each query result is written by ResultLogger into responsefolder.
     */
    private boolean queryresponse = true;
    
    /**
     * Folder values are joined to file names by plain concatenation, so they need a trailing
     * separator like the defaults.
     */
    private String processedfolder = "./processed/";
    
    private String errorfolder = "./error/";
    
    private String inputfolder = "./input/";
    
    private String responsefolder = "./output/";

    /**
     * The OS lock is only held while appLockStream stays open, which is why both are kept in
     * fields until applockRelease.
     */
    private FileLock appLock;

    private FileOutputStream appLockStream = null;

    /**
     * Cleared by -f, but getFolderProperties sets it again from the scanfolder property whenever
     * the properties file is read.
     */
    private boolean scanfoldermode = true;

    /**
     * Both start true. -l and -s or the properties file can only turn them off, because
     * getProperties consults the file only while a flag is still true.
     */
    private boolean validatemode = true;
    private boolean trasmitmode = true;

    /**
     * Base URL passed to every NavRestHandler call; a non-empty serviceurl property replaces it.
     */
    private String serviceUrl = "https://api-test.onlineszamla.nav.gov.hu/";

    /**
     * Holds only the first two characters of the interfaceid property.
     */
    private String interfaceid = "RI";
    private UserKeyData userkeydata;
    private SoftwareData softwaredata;
    /**
     * Shared by all send calls and created in init after the properties have been read.
     */
    private NavExchangeToken navexchagetoken;

    /**
     * Compiled once in getProperties from the invoiceDataValidator path and reused for every file;
     * stays null while validation is off.
     */
    private Schema invoiceDataValidatorSchema = null;

    /**
     * Regular expressions passed to getMethodFromFileName to pick the method from a file name;
     * each can be replaced by a property.
     */
    private String filepatternannul = C_ANNULPATTERN;
    private String filepatternmodify = C_MODIFYPATTERN;
    private String filepatternstorno = C_STORNOPATTERN;
    private String filequerypattern = C_QUERYPATTERN;

    /**
     * Built from command-line options in initGetSimpleParametersProxy and then changed in place by
     * getProxyProperties, so it must exist before getProperties runs.
     */
    private ProxyConfig proxyConfig = null;

    /**
     * A non-null value after all settings are read makes init open a DatabaseHandler; status
     * updates, auto queries and original file names all depend on it.
     */
    private String h2database = null;
    private DatabaseHandler dbhandler = null;
    private String h2user = "sa";
    private String h2passwd = null;
    private boolean h2dontcreate = false;

    private boolean h2autoquery = true;

    /**
     * Caps both the number of scanned files handled in a run and the number of open queries
     * fetched by runAutoQueries.
     */
    private Integer filesperrun = 100;

    /**
     * Set by -t; main then only requests an exchange token.
     */
    private boolean testonly = false;

    /**
     * Passed to doWriteQueryResponse; set by -rfo or by the resultfinalstateonly property.
     */
    private boolean resultfinalonly = false;

    /**
     * When true, a file whose processing threw an exception stays in the input folder instead of
     * going to the error folder.
     */
    private boolean dontMoveTechnicalException = false;

    private Integer maxqueryattempts = 300; // Default: 300 (eg: 25 hours * 12 queries/hour)
    
    private boolean logqueryinfo = false;

    /**
     * Seconds after which an existing lockfile is treated as stale; -1, or any value up to 0,
     * means an existing lockfile always stops the run.
     */
    private Integer locktimeout = -1;

    /**
     * A non-empty value switches main into single transaction query mode; transactionrespno names
     * the response file and is only set together with it.
     */
    private String transactionquery = "";
    private String transactionrespno = "";


    private static final String C_ANNULPATTERN = "ANNULE_.*\\.xml";
    private static final String C_MODIFYPATTERN = "MODIFY_.*\\.xml";
    private static final String C_STORNOPATTERN = "STORNO_.*\\.xml";
    private static final String C_QUERYPATTERN = "QUERY_.*\\.xml";

    /**
     * Keys for function code, error code and message in send results; result maps are filled with
     * UNPROCESSED under these keys before each request.
     */
    public static final String C_ERR_MESSAGE = "errorMessage";

    public static final String C_ERR_CODE = "errorCode";

    public static final String C_ERR_FUNCCODE = "funcCode";

    /**
     * funcCode value that marks a send as successful.
     */
    public static final String C_RETCODE_OK = "OK";

    // CmdLine parameters
    private static final String C_VERSION = "version";

    /**
     * Long option names, also passed to hasOption when the parsed command line is read.
     */
    private static final String C_HELP = "help";

    private static final String C_CONFIG = "config";

    private static final String C_XMLFILE = "xmlfile";

    private static final String C_LOCKFILE = "lockfile";

    private static final String C_H2DATABASE = "database";
    private static final String C_H2DBUSER = "dbuser";
    private static final String C_H2DBPASWD = "dbpwd";
    private static final String C_H2DBDONTCREATE = "dbtabledontcreate";
    private static final String C_H2AUTOQUERY = "dbautoquery";

    private static final String C_FILESPERRUN = "filesperrun";

    private static final String C_RESFINALSTATE = "resultfinalstateonly";
    private static final String C_TOKENTEST = "tokentest";

    private static final String C_MAXQUERYATTEMPTS = "maxqueryattempts";
    private static final String C_LOGQUERYINFO = "logqueryinfo";
    private static final String C_LOCKTIMEOUT = "locktimeout";
    private static final String C_TRANSACTIONSQUERY = "transactionsquery";
    private static final String C_TRANSACTIONRESPNO = "transactionrespno";

    /**
     * Returns the property when it is present and non-empty, otherwise the default; for example
     * serviceurl= in the file keeps the current serviceUrl. Callers pass the current field value
     * as default, so a non-empty property overrides whatever the command line already set.
     */
    private String getPropertyDefault(Properties props, String key, String defvalue) {
        String tmpString = props.getProperty(key);
        if (tmpString != null && tmpString.length() > 0) {
            defvalue = tmpString;
        }
        return defvalue;
    }

    /**
     * Must run before applock and any processing: it sets TLS, parses options, applies the command
     * line and then the properties file, and opens the database when one is configured. The order
     * matters because getProperties changes the proxy config built from the command line and reads
     * flags the command line may already have cleared.
     */
    public void init(String[] args) throws ParseException, IOException, InvoiceSenderException, SQLException {
    	// Enforce TLS1.2 protocol
        LOGGER.info("Forcing https.protocols=TLSv1.2");
    	// The system property governs JDK HTTPS connections and the default SSLContext governs
    	// code that asks for SSLContext.getDefault. A failure here is only logged, and the run
    	// continues with the JVM defaults.
    	System.setProperty( "https.protocols", "TLSv1.2" );
    	try {
        	SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        	// Null arguments select the default key managers, trust managers and random source.
        	ctx.init( null, null, null );
        	SSLContext.setDefault( ctx );
    	} catch (Exception e) {
    		LOGGER.error("ERROR: {}", e.getMessage());
    	}

        options = new Options();

        options.addOption("v", C_VERSION, false, "Version info");
        options.addOption("h", C_HELP, false, "Command line help");
        options.addOption("c", C_CONFIG, true, "Properties file location (Default: ./resources/InvoiceSender.properties)");
        options.addOption("f", C_XMLFILE, true, "Input XML file path. Implies scanfoldermode=false.");
        options.addOption("k", C_LOCKFILE, true, "Lockfile location (Default ./resources/InvoiceSender.lock)");
        options.addOption("kt", C_LOCKTIMEOUT, true, "Lockfile timeout (Default: none)");

        options.addOption("u", "serviceurl", true, "Service URL (Default: https://api-test.onlineszamla.nav.gov.hu/");
        options.addOption("d", "disablepropertiesfile", false, "Disable load of InvoiceSender.properties");
        options.addOption("l", "dontvalidate", false, "Disable XML Validation (overwrites properties settings)");
        options.addOption("s", "dontsend", false, "Disable XML NAV Transfer (overwrites properties settings)");

        options.addOption("p", "httpuseproxy", false, "Use http proxy");
        options.addOption("pt", "httpproxyprotocol", true, "Proxy protocol. Default: http Possible: http, https");
        options.addOption("ph", "httpproxyhost", true, "Proxy host. Default: localhost");
        options.addOption("pp", "httpproxyport", true, "Proxy port. Default: 3128");
        options.addOption("x", "httpuseproxyuser", false, "Use http with proxy user (requires -p also)");
        options.addOption("xu", "httpproxyuser", true, "Proxy user");
        options.addOption("xp", "httpproxypassword", true, "Proxy user password");

        options.addOption("db", C_H2DATABASE, true, "Database JDBC location. Default: empty. Possible 'h2:filename'");
        options.addOption("dbu", C_H2DBUSER, true, "Database user. Default: sa");
        options.addOption("dbpw", C_H2DBPASWD, true, "Database password. Default: ''");
        options.addOption("dbq", C_H2AUTOQUERY, true, "DB automatic query runs. [true, false] Requires db. Default: true");
        options.addOption("dbdc", C_H2DBDONTCREATE, false,  "DB disbale automatic [REQUESTS] table creation. True if specified. Defaults: false");


        options.addOption("r", C_FILESPERRUN, true, "Number of files to process per run. Default: 100");

        options.addOption("t", C_TOKENTEST, false, "Test mode. Get NAV Exchange token.");

        options.addOption("rfo", C_RESFINALSTATE, false, "Query answers provided only for ABORT or DONE state.(Default: false, eg: PROCESSED included)");
        options.addOption("q", C_MAXQUERYATTEMPTS, true, "Maximum number of query attempts. Default: 300 (eg: 25 hours * 12 queries/hour)");
        options.addOption("lqi", C_LOGQUERYINFO, false, "Logs AutoQuery info (Number of pending, max attempt, oldest entry) to application log at INFO level. Default: false");
        
        options.addOption("tq", C_TRANSACTIONSQUERY, true, "If set than 'Transaction Query mode' active. Parameter for NAV transaction ID.");
        options.addOption("trno", C_TRANSACTIONRESPNO, true, "Parameter for response file in 'Transaction Query mode'. Default: empty - don not write response file.");

        CommandLineParser parser = new DefaultParser();
        // An unknown option or a missing option argument throws ParseException, which ends the run
        // before any lock is taken.
        CommandLine line = parser.parse(options, args);

        initGetSimpleParameters(line);

        initGetSimpleParametersProxy(line);

        // Read related properties
        getProperties();

        // Created after the properties are read; all later sends share this one token holder.
        navexchagetoken = new NavExchangeToken();

        // h2database may come from either the command line or the properties file, since
        // getDBProperties has already run.
        if (h2database != null) {
            dbhandler = new DatabaseHandler(h2database, h2user, h2passwd, h2dontcreate);
        }
    }

    /**
     * Skipped entirely with -d. A missing or unreadable file throws IOException out of init. Once
     * the file is loaded, any exception while reading values is only logged and stops reading the
     * rest, leaving the later fields at their earlier values. That includes a key read without a
     * default being absent, which makes getProperty return null.
     */
    private void getProperties() throws IOException {
        if (loadProperties) {
            props = new Properties();

            try (InputStream propinput = new FileInputStream(propertiesPath)) {
                props.load(propinput);
            }
            try {
                getFolderProperties();

                userkeydata = new UserKeyData(props);

                softwaredata = new SoftwareData(props);

                // A value shorter than two characters throws here and ends property reading at
                // this point.
                interfaceid = props.getProperty("interfaceid").substring(0,2);

                if (validatemode) {
                    // With validatexml not TRUE, validation is switched off for the run; otherwise
                    // the schema is compiled now, so a bad schema path fails at startup rather
                    // than per file.
                    if (props.getProperty("validatexml").toUpperCase().compareTo(C_TRUE) == 0) {
                        String invoiceDataValidatorPath = props.getProperty("invoiceDataValidator");
						SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
	            		invoiceDataValidatorSchema = schemaFactory.newSchema(new File(invoiceDataValidatorPath) );
                    } else {
                        validatemode = false;
                    }
                }

                if (trasmitmode) {
                    // Any value other than TRUE disables sending, so files are only read,
                    // optionally validated and logged.
                    if (props.getProperty("transmitxml").toUpperCase().compareTo(C_TRUE) != 0) {
                        trasmitmode = false;

                        LOGGER.info("Disabling NAV XML Trasmit (properties)");
                    }
                }
                
                serviceUrl = getPropertyDefault(props, "serviceurl", serviceUrl);

                filepatternannul = getPropertyDefault(props, "annulfilepattern", filepatternannul);
                filepatternmodify = getPropertyDefault(props, "modifyfilepattern", filepatternmodify);
                filepatternstorno = getPropertyDefault(props, "stornofilepattern", filepatternstorno);
                filequerypattern = getPropertyDefault(props, "queryfilepattern", filequerypattern);

                // Read without a default, so this key must be present in the file.
                dontMoveTechnicalException = props.getProperty("dontmovetechnicalexception").toUpperCase().compareTo(C_TRUE) == 0;
                LOGGER.info("Don't move on technical exception: {}", dontMoveTechnicalException ? "true" : "false");

                // The current number goes through a string so the property can override it; a
                // non-numeric value throws NumberFormatException, which is caught below.
                maxqueryattempts = Integer.parseInt(getPropertyDefault(props, "maxqueryattempts", maxqueryattempts.toString()));
                LOGGER.debug("MaxQueryAttempts: {}", maxqueryattempts);

                filesperrun = Integer.parseInt(getPropertyDefault(props, "filesperrun", Integer.toString(filesperrun)));

                // Runs before init checks h2database, so a database named only in the file still
                // gets a handler.
                getDBProperties(props);

                
                // Updates the proxyConfig instance already built from the command line instead of
                // replacing it.
                getProxyProperties(props, proxyConfig);

            } catch (Exception e) {
                LOGGER.error("ERROR: Parsing property file: {}, {}: {}", this.propertiesPath, e.getClass(), e.getMessage());
            }
        }
    }

    /**
     * scanfolder and resultfinalstateonly are read without defaults and replace the earlier values
     * outright, while the other keys fall back to the current values.
     */
    private void getFolderProperties() {
        scanfoldermode = props.getProperty("scanfolder").toUpperCase().compareTo(C_TRUE) == 0;
        // The current boolean is turned into TRUE or FALSE so it can serve as the default string,
        // and the result is compared ignoring case.
        movetofolders = getPropertyDefault(props, "movetofolders", movetofolders ? C_TRUE : C_FALSE).toUpperCase().equalsIgnoreCase(C_TRUE);
            
        processedfolder = getPropertyDefault(props, "processedfolder", processedfolder);
            
        errorfolder = getPropertyDefault(props, "errorfolder", errorfolder);

        inputfolder = getPropertyDefault(props, "inputfolder", inputfolder);

        queryresponse = getPropertyDefault(props, "queryresponse", queryresponse ? C_TRUE : C_FALSE).toUpperCase().equalsIgnoreCase(C_TRUE);
            
        responsefolder = getPropertyDefault(props, "responsefolder", responsefolder);

        resultfinalonly = props.getProperty("resultfinalstateonly").toUpperCase().compareTo(C_TRUE) == 0;
    }

    /**
     * Every key falls back to the current value, so command-line settings stay in force when a key
     * is absent or empty.
     */
    private void getDBProperties(Properties props) {
        h2database = getPropertyDefault(props, "database", h2database);
        
        h2user = getPropertyDefault(props, "dbuser", h2user);
        
        h2passwd = getPropertyDefault(props, "dbpwd", h2passwd);
        
        // Only true in any case enables these flags; any other text turns them off.
        h2dontcreate = getPropertyDefault(props, "dbtabledontcreate", h2dontcreate ? C_TRUE : C_FALSE).equalsIgnoreCase(C_TRUE);
        
        h2autoquery = getPropertyDefault(props, "dbautoquery", h2autoquery ? C_TRUE : C_FALSE).equalsIgnoreCase(C_TRUE);
    }

    /**
     * Runs the overrides only when httpuseproxy resolves to true, from the file or from the
     * config's current value. A file value of false cannot disable a proxy the command line
     * enabled, since setHttpuseproxy is only ever called with true here.
     */
    private void getProxyProperties(Properties props, ProxyConfig proxyConfig) {
        String tmpString = getPropertyDefault(props, "httpuseproxy", proxyConfig.getHttpuseproxyString());

        if (tmpString.toUpperCase().compareTo(C_TRUE) == 0) {
            proxyConfig.setHttpuseproxy(true);

            proxyConfig.setHttpproxyprotocol(getPropertyDefault(props, "httpproxyprotocol", proxyConfig.getHttpproxyprotocol()));
                
            proxyConfig.setHttpproxyhost(getPropertyDefault(props, "httpproxyhost", proxyConfig.getHttpproxyhost()));
                
            proxyConfig.setHttpproxyport(getPropertyDefault(props, "httpproxyport", proxyConfig.getHttpproxyport()));

            // User authentication settings are read only inside the proxy branch and only when
            // httpuseproxyuser resolves to true.
            tmpString = getPropertyDefault(props, "httpuseproxyuser", proxyConfig.getHttpuseproxyuserString());
            if (tmpString.toUpperCase().compareTo(C_TRUE) == 0) {
                proxyConfig.setHttpuseproxyuser(true);

                proxyConfig.setHttpproxyuser(getPropertyDefault(props, "httpproxyuser", proxyConfig.getHttpproxyuser()));

                proxyConfig.setHttpproxypassword(getPropertyDefault(props, "httpproxypassword", proxyConfig.getHttpproxypassword()));
            }

            proxyConfig.logProxyConfig();
        }
    }

    /**
     * An existing lockfile stops the run unless locktimeout is positive and the file is older than
     * that many seconds. For example, locktimeout 3600 and a file modified two hours ago gives
     * lockmodified + 3600000 < now, so the file is touched and reused. tryLock returns null while
     * another process holds the lock, which also stops the run.
     */
    public void applock() throws IllegalStateException, IOException {
        lockFile = new File(this.pathLockFile);

        if (lockFile.exists()) {
        	long lockmodified = lockFile.lastModified();
        	long now = System.currentTimeMillis();
        	
        	if (this.locktimeout > 0 && lockmodified + this.locktimeout * 1000 < now) {
        		LOGGER.info("Lock timeout is greater than expected - IGNORING OLD LOCK, touching lockfile!");
        		if (lockFile.setLastModified(now) == false) {
                	String msg = "ERROR: LockFile exisits - unable to touch: " + this.pathLockFile;
                	LOGGER.error(msg);
                	throw new IllegalStateException(msg);
        		}
        	} else {
	            String msg = "ERROR: LockFile exisits - cannot run: " + this.pathLockFile;
	            LOGGER.error(msg);
	            throw new IllegalStateException(msg);
        	}
        }
        // Opening the stream creates or empties the file; the lock on its channel lasts as long as
        // the stream stays open.
        this.appLockStream = new FileOutputStream(lockFile);
        this.appLock = this.appLockStream.getChannel().tryLock();
        if (this.appLock == null) {
            throw new IllegalStateException("ERROR: Unable to obtain filelock: " + this.pathLockFile);
        }
        LOGGER.debug("Application run is locked with filelock: {}", this.pathLockFile);
    }

    /**
     * Releases the lock before closing the stream, then deletes the file so the next run does not
     * find it. A failed delete is only logged, and the next run then stops unless locktimeout lets
     * it reuse the file.
     */
    public void applockRelease() throws IOException {
        this.appLock.release();

        this.appLockStream.flush();
        this.appLockStream.close();
        
        if (this.lockFile.setWritable(true) == false) {
            LOGGER.warn("AppFileLock is not writable!");        	
        }
        
        if (this.lockFile.exists()) {
        	if (this.lockFile.delete() == false) {
        		LOGGER.error("Unable to delete lock file!");
        	}
        }
    }

    /**
     * -v and -h exit the JVM at once, so they take precedence over every other option. A
     * non-numeric locktimeout, filesperrun or maxqueryattempts throws NumberFormatException out of
     * init.
     */
    public void initGetSimpleParameters(CommandLine line) {
        if (line.hasOption(C_VERSION)) {
            System.exit(0);
        }

        if (line.hasOption(C_HELP)) {
            HelpFormatter formatter = new HelpFormatter();
            String C_HELP_HEADER = "CommandLine: java [debug_options] -jar invoicesender.jar [cmdline_options]\n";
            String C_HELP_FOOTER = "\nDebug options:\n -Dlog4j.configurationFile=./resources/log4j2.xml   - Set log4j2 config xml path\n"+
                                   "Certificate options: -Djavax.net.ssl.trustStore=./resources/cacerts.jks    - Override system certstore\n\n";
            formatter.printHelp("InvoiceSender", C_HELP_HEADER, options, C_HELP_FOOTER);

            System.exit(0);
        } else {
            LOGGER.info("use -h or --help for usage");
        }

        // Config
        if (line.hasOption(C_CONFIG)) {
            this.propertiesPath = line.getOptionValue(C_CONFIG);
            LOGGER.info("PropertiesPath: {}", this.propertiesPath);
        }

        // XML File
        if (line.hasOption(C_XMLFILE)) {
            this.xmlfilePath = line.getOptionValue(C_XMLFILE);
            this.scanfoldermode = false;
            LOGGER.info("XMLFilePath: {}", this.xmlfilePath);
        }

        // A non-empty serviceurl property replaces it later in getProperties.
        if (line.hasOption("serviceurl")) {
            this.serviceUrl = line.getOptionValue("serviceurl");
            LOGGER.info("ServiceURL: {}", this.serviceUrl);
        }

        // Disable propertiesfile
        if (line.hasOption("disablepropertiesfile")) {
            this.loadProperties = false;
        }

        // Lockfile
        if (line.hasOption(C_LOCKFILE)) {
            this.pathLockFile = line.getOptionValue(C_LOCKFILE);
            LOGGER.info("LockFilePath: {}", this.pathLockFile);
        }
        
        // Lockfile timeout
        if (line.hasOption(C_LOCKTIMEOUT)) {
            // Seconds; compared against the lockfile's age in applock.
            this.locktimeout = Integer.parseInt(line.getOptionValue(C_LOCKTIMEOUT));
            LOGGER.info("LockFile Timeout (secs): {}", this.locktimeout);
        }

        // validatemode
        if (line.hasOption("dontvalidate")) {
            this.validatemode = false;

            LOGGER.info("Disabling XML validation");
        }

        // trasmitmode
        if (line.hasOption("dontsend")) {
            this.trasmitmode = false;

            LOGGER.info("Disabling XML NAV sending");
        }

        if (line.hasOption(C_H2DATABASE)) {
            this.h2database = line.getOptionValue(C_H2DATABASE);
            LOGGER.info("H2Database location: {}", this.h2database);
        }

        if (line.hasOption(C_H2DBUSER)) {
            this.h2user = line.getOptionValue(C_H2DBUSER);
            LOGGER.info("H2User: {}", this.h2user);
        }

        if (line.hasOption(C_H2DBPASWD)) {
            this.h2passwd = line.getOptionValue(C_H2DBPASWD);
            LOGGER.info("H2Database password: <suppressed>");
        }

        if (line.hasOption(C_H2DBDONTCREATE)) {
            this.h2dontcreate = true;
            LOGGER.info("H2 table creation disabled");
        }

        if (line.hasOption(C_H2AUTOQUERY)) {
            // Any value other than true, in any case, turns auto queries off.
            this.h2autoquery = line.getOptionValue(C_H2AUTOQUERY).equalsIgnoreCase("true");
            LOGGER.info("H2AutoQuery: {}", this.h2autoquery);
        }

        if (line.hasOption(C_FILESPERRUN)) {
            this.filesperrun = Integer.parseInt(line.getOptionValue(C_FILESPERRUN));
            LOGGER.info("Max. no. of files to process: {}", this.filesperrun);
        }

        if (line.hasOption(C_TOKENTEST)) {
            this.testonly = true;
            LOGGER.info("Token test mode selected.");
        }

        if (line.hasOption(C_RESFINALSTATE)) {
            this.resultfinalonly = true;
        }
        
        if (line.hasOption(C_MAXQUERYATTEMPTS)) {
            this.maxqueryattempts = Integer.parseInt(line.getOptionValue(C_MAXQUERYATTEMPTS));
            LOGGER.info("MaxQueryAttempts set to: {}", this.maxqueryattempts);
        }

        if (line.hasOption(C_LOGQUERYINFO)) {
            this.logqueryinfo = true;
        }
        
        // transactionrespno is read only together with -tq and is ignored on its own.
        if (line.hasOption(C_TRANSACTIONSQUERY)) {
            this.transactionquery = line.getOptionValue(C_TRANSACTIONSQUERY);
            LOGGER.info("Transaction query mode active: {}", this.transactionquery);
            if (line.hasOption(C_TRANSACTIONRESPNO)) {
                this.transactionrespno = line.getOptionValue(C_TRANSACTIONRESPNO);
                LOGGER.info("Transaction response invocie Number: {}", this.transactionrespno);
            }
        }
    }

    /**
     * Starts from http, localhost and 3128, and replaces each default with any option given. Only
     * http and https are accepted as protocol; anything else throws InvoiceSenderException out of
     * init.
     */
    public void initGetSimpleParametersProxy(CommandLine line) throws InvoiceSenderException {
        boolean httpuseproxy = false;
        boolean httpuseproxyuser = false;

        // Proxy defaults
        String httpproxyprotocol = "http";
        String httpproxyhost = "localhost";
        String httpproxyport= "3128";
        String httpproxyuser= "";
        String httpproxypassword= null;

        if (line.hasOption("httpuseproxy")) {
            httpuseproxy = true;
            LOGGER.info("Enabling http proxy");
        }

        // Proxy user authentication implies proxy usage
        if (line.hasOption("httpuseproxyuser")) {
            httpuseproxyuser = true;
            httpuseproxy = true;
            LOGGER.info("Enabling http proxy user authentication");
        }

        if (line.hasOption("httpproxyprotocol")) {
            httpproxyprotocol = line.getOptionValue("httpproxyprotocol", httpproxyprotocol);

            if (!httpproxyprotocol.equals("http") && !httpproxyprotocol.equals("https")) {
                throw new InvoiceSenderException("Invalid proxy protocol: " + httpproxyprotocol);
            }
        }

        if (line.hasOption("httpproxyhost")) {
            httpproxyhost = line.getOptionValue("httpproxyhost", httpproxyhost);
        }

        if (line.hasOption("httpproxyport")) {
            httpproxyport = line.getOptionValue("httpproxyport", httpproxyport);
        }

        if (line.hasOption("httpproxyuser")) {
            httpproxyuser = line.getOptionValue("httpproxyuser", httpproxyuser);
        }

        if (line.hasOption("httpproxypassword")) {
            httpproxypassword = line.getOptionValue("httpproxypassword", httpproxypassword);
        }

        // The password stays null unless -xp is given.
        this.proxyConfig = new ProxyConfig(httpuseproxy, httpuseproxyuser, httpproxyprotocol, httpproxyhost, httpproxyport, httpproxyuser, httpproxypassword);
    }
    
    /**
     * Reads with FileReader's default charset and joins the lines without separators, so line
     * breaks are dropped. A read error is logged and thrown on, so no partial text is returned.
     */
    public static String fileToString(String filename) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
 
        try {
            reader = new BufferedReader(new FileReader(filename));

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
            LOGGER.error("ERROR: Reading file: {}", e.getMessage());
            throw e;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
 
        return builder.toString();
    }

    /**
     * Renames the file into processedfolder as processed_<timestamp>_<name> or into errorfolder as
     * ERROR_<timestamp>_<name>, with the local time in yyyyMMdd_HHmmss form. Two files with the
     * same name are kept apart only when they are moved in different seconds. A false result from
     * renameTo becomes an IOException that propagates out of invokeSender.
     */
    private void moveFileToResultFolder(InvoiceSender app, String filename, boolean success) throws IOException {
        File targetFile = new File(filename);
        
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String toFolder;
        if (success) {
            toFolder  = app.processedfolder + "processed_" + timeStamp + "_" + targetFile.getName();    
        }
        else {
            toFolder  = app.errorfolder + "ERROR_" + timeStamp + "_" + targetFile.getName();    
        }
        
        if (targetFile.renameTo(new File(toFolder))) {
            LOGGER.info("File is moved to: {}", toFolder);
        }
        else {
            throw new IOException("File is failed to move: " + toFolder);
        }
    }



    // Returns map with XML response
    private Map<String, String> queryTransaction(String transactionId) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerFactoryConfigurationError, TransformerException, SQLException {
        // Stays null when transmission is off, because the service is not contacted; callers then
        // keep their unknown-state values.
        Map<String, String> retMap = null;

        LOGGER.info("Query transactionId: {}", transactionId);

        if (this.trasmitmode) {
            // The status comes from invoiceStatus and the message from validationErrorCode, with
            // message as the fallback when the status is ABORTED and no validation code is
            // present.
            retMap = NavRestHandler.queryTransaction(this.serviceUrl, this.interfaceid, this.userkeydata, this.softwaredata, transactionId, C_QUERY, this.proxyConfig);

            String successcode = retMap.get(C_INVOICE_STATUS);
            String successmsg = retMap.get(C_VALIDATION_ERROR_CODE);

            if (successcode.equals(C_ABORTED) && successmsg.length() == 0) {
                successmsg = retMap.get(C_MESSAGE);
            }

            // If DB is enabled than record ops. status
            if (dbhandler != null) {
                // Only transactions with a recorded invoice row are updated; unknown ids are
                // skipped.
                BigInteger relatedInvoicePkid = dbhandler.getInvoicePkIdFromTranactionId(transactionId);
                if (relatedInvoicePkid != null) {
                    dbhandler.updateInvoicePkidByQueryStatus(relatedInvoicePkid, successcode, successmsg); 
                }
            }
        }

        return retMap;
    }

    /**
     * QUERY reads a transaction id from the file and queries it. Any other method optionally
     * validates the XML and, when transmission is on, sends it Base64-encoded, through
     * sendAnnulXMLFile for ANNUL and sendXMLFile for the rest. success starts true, so with
     * transmission off a file that raises no exception counts as successful and moves to the
     * processed folder. Every outcome, exceptions included, ends in one result log entry.
     */
    private void invokeSender(InvoiceSender app, String paramXmlfilePath, String method) throws IOException, ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, SQLException {
        Boolean success = true;
        Boolean technicalexception = false;
        String successcode = "<unknown>";
        String successmsg = "<unknown_state>";
        String invoiceNr = "";
        String requestId = "";
        String transactionId = "";
        Map<String, String> retMap = new HashMap<>();
        // Placeholder results, replaced whenever a request actually returns.
        retMap.put(C_ERR_FUNCCODE, C_UNPROCESSED);
        retMap.put(C_ERR_CODE, C_UNPROCESSED);
        retMap.put(C_ERR_MESSAGE, C_UNPROCESSED);

        try {
            String rawxml = fileToString(paramXmlfilePath);
            
            if (method.equals(C_QUERY)) {
                transactionId = NavRestHandler.getTransctionIdFromXML(rawxml);
                retMap = this.queryTransaction(transactionId);

                if (retMap != null) {
                    successcode = retMap.get(C_INVOICE_STATUS);
                    // Only the DONE status counts as success for a query file.
                    success = successcode.equals("DONE");
                    successmsg = retMap.get(C_VALIDATION_ERROR_CODE);
                    requestId = retMap.get(C_REQUEST_ID);
    
                    if (successcode.equals(C_ABORTED) && successmsg.length() == 0) {
                        successmsg = retMap.get(C_MESSAGE);
                    }
                }

                if (this.queryresponse && app.dbhandler != null) {
                    // The response file is named after the original file recorded for this
                    // transaction in the database, not after the query file, so none is written
                    // without a database.
                    String origFileName = app.dbhandler.getOriginalFilenameFromTransactionId(transactionId);
                    ResultLogger.doWriteQueryResponse(responsefolder, origFileName, transactionId, successcode, successmsg, this.resultfinalonly);
                }
            }
            else {
                if (this.validatemode) {
                    // validateXML receives the current message and returns the one to keep, so its
                    // result is the logged message when nothing is sent.
                    successmsg = NavRestHandler.validateXML(invoiceDataValidatorSchema, paramXmlfilePath, rawxml, successmsg);
                }

                if (method.equals(C_ANNUL)) {
                    invoiceNr = NavRestHandler.getInvoiceNrFromAnnulXML(rawxml);

                    if (this.trasmitmode) {
                        // The text is encoded as UTF-8 before Base64, so the bytes sent are UTF-8
                        // whichever charset the file was read with.
                        byte[] rawxmlbytes = rawxml.getBytes(StandardCharsets.UTF_8);
                        String base64data = Base64.encodeBase64String(rawxmlbytes);
    
                        retMap = NavRestHandler.sendAnnulXMLFile(this.navexchagetoken, this.serviceUrl, this.interfaceid, this.userkeydata, this.softwaredata, base64data, method, this.proxyConfig);
                        
                        successcode = retMap.get(C_ERR_FUNCCODE);
                        // Only funcCode OK counts as success; any other code marks the file as
                        // failed and moves it to the error folder.
                        success = successcode.equals(C_RETCODE_OK);
    
                        successmsg = retMap.get(C_ERR_MESSAGE);

                        requestId = retMap.get(C_REQUEST_ID);
    
                        transactionId = retMap.get("transactionId");
                    }
                }
                else {
                    invoiceNr = NavRestHandler.getInvoiceNrFromXML(rawxml);

                    if (this.trasmitmode) {
                        byte[] rawxmlbytes = rawxml.getBytes(StandardCharsets.UTF_8);
                        String base64data = Base64.encodeBase64String(rawxmlbytes);
    
                        retMap = NavRestHandler.sendXMLFile(this.navexchagetoken, this.serviceUrl, this.interfaceid, this.userkeydata, this.softwaredata, base64data, method, this.proxyConfig);
                        
                        successcode = retMap.get(C_ERR_FUNCCODE);
                        success = successcode.equals(C_RETCODE_OK);
    
                        successmsg = retMap.get(C_ERR_MESSAGE);
                        
                        requestId = retMap.get(C_REQUEST_ID);
    
                        transactionId = retMap.get("transactionId");
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unsuccessfull request: {}", e.getMessage());
            success = false;
            successcode = "INTERNAL_EXCEPTION";
            successmsg = ExceptionUtils.getRootCauseMessage(e);

            // Don't move file on technical excpt
            if ( app.dontMoveTechnicalException ) {
                technicalexception = true;
            }
        }

        // A file stays in place only after an exception with dontMoveTechnicalException set, so
        // the next scan picks it up again.
        if (app.movetofolders && !technicalexception) {
            this.moveFileToResultFolder(app, paramXmlfilePath, success);
        }

        ResultLogger.doResultLogEntry(dbhandler, NAV_PROTOCOL, invoiceNr, method, paramXmlfilePath, requestId, transactionId, success, successcode, successmsg);
    }

    /**
     * Queries again up to filesperrun open transactions from the database that are still under
     * maxqueryattempts. Each transaction is handled on its own: an exception is recorded as
     * INTERNAL_EXCEPTION for that one and the loop continues. dbhandler must be set, which main
     * checks before calling.
     */
    public void runAutoQueries(InvoiceSender app) throws SQLException, XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerFactoryConfigurationError, TransformerException {
        LOGGER.info("Checking pending queries...");
        
        if (logqueryinfo) {
            app.dbhandler.listPendingInfo();
        }
        List<String> queriesList = dbhandler.getNextOpenQueries(this.filesperrun, this.maxqueryattempts);

        LOGGER.info("Number of queries to run in this loop: {} (max:  {}), MaxQueryAttempts: {}", queriesList.size(), this.filesperrun, this.maxqueryattempts);

        for (String transactionId : queriesList) {
            Boolean success = false;
            String successcode = "<unknown>";
            String successmsg = "<unknown_state>";
            String invoiceNr = "";
            String requestId = "";
            Map<String, String> retMap = new HashMap<>();
            retMap.put(C_ERR_FUNCCODE, C_UNPROCESSED);
            retMap.put(C_ERR_CODE, C_UNPROCESSED);
            retMap.put(C_ERR_MESSAGE, C_UNPROCESSED);

            try {
                // queryTransaction also updates the related invoice row, so the database status
                // advances with each pass.
                retMap = app.queryTransaction(transactionId);
                if (retMap != null) {
                    successcode = retMap.get(C_INVOICE_STATUS);
                    success = successcode.equals("DONE");
                    successmsg = retMap.get(C_VALIDATION_ERROR_CODE);
                    requestId = retMap.get(C_REQUEST_ID);
            
                    if (successcode.equals(C_ABORTED) && successmsg.length() == 0) {
                        successmsg = retMap.get(C_MESSAGE);
                    }
                }                
            } catch (Exception e) {
                successcode = "INTERNAL_EXCEPTION";
                successmsg = ExceptionUtils.getRootCauseMessage(e);

                LOGGER.error("ERROR Querying transaction: {}", successmsg);
            }

            // Written for every attempt; resultfinalonly decides inside doWriteQueryResponse which
            // states produce output.
            if (this.queryresponse) {
                String origFileName = app.dbhandler.getOriginalFilenameFromTransactionId(transactionId);
                ResultLogger.doWriteQueryResponse(responsefolder, origFileName, transactionId, successcode, successmsg, resultfinalonly);
            }

            // AUTOQUERY is logged as the file path for these entries, which have no input file.
            ResultLogger.doResultLogEntry(dbhandler, NAV_PROTOCOL, invoiceNr, C_QUERY, "AUTOQUERY", requestId, transactionId, success, successcode, successmsg);
        }
    }


    /**
     * Runs init, then applock, then one of transaction query, token test or file processing, then
     * auto queries, closing the database and releasing the lock even when one of them throws.
     */
    public static void main(String[] args) throws ParseException, IOException, ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, InvoiceSenderException, SQLException, XPathExpressionException, SAXException {
        LOGGER.info(VERSION_INFO);
        LOGGER.info("JavaVersion: {}", System.getProperty("java.version"));

        InvoiceSender app = new InvoiceSender();
        app.init(args);

        app.applock();
        try {
            // Handle query mode
            if (app.transactionquery.length() > 0) {
                LOGGER.info("Transaction query mode...");

                Map<String, String> retMap = app.queryTransaction(app.transactionquery);
                LOGGER.info("QueryResult: {}", retMap);

                if (app.transactionrespno.length() > 0) {
                    String successcode = "<unknown>";
                    String successmsg = "<unknown_state>";
                    if (retMap != null) {
                        // The error keys in the returned map are set to UNPROCESSED before the status
                        // is read; the response file is then written with resultfinalonly forced to
                        // true.
                        retMap.put(C_ERR_FUNCCODE, C_UNPROCESSED);
                        retMap.put(C_ERR_CODE, C_UNPROCESSED);
                        retMap.put(C_ERR_MESSAGE, C_UNPROCESSED);
                        successcode = retMap.get(C_INVOICE_STATUS);
                        successmsg = retMap.get(C_VALIDATION_ERROR_CODE);

                        if (successcode.equals(C_ABORTED) && successmsg.length() == 0) {
                            successmsg = retMap.get(C_MESSAGE);
                        }
                    }

                    String origFileName = app.transactionrespno;
                    ResultLogger.doWriteQueryResponse(app.responsefolder, origFileName, app.transactionquery, successcode, successmsg, true);
                    LOGGER.info("Result put to file: {}", 
                    origFileName);
                }
            } else

            // Handle test modes and otherwise run as normal
            if (app.testonly) {
                // Nothing is sent in this mode; only an exchange token is requested, its length is
                // logged, and failures are logged as warnings.
                LOGGER.info("Acquire NAV exchange token...");

                try {
                    String token = app.navexchagetoken.getExchangeToken(app.serviceUrl, app.interfaceid, app.userkeydata, app.softwaredata, true, app.proxyConfig);
                    LOGGER.info("NAV Exchangetoken succesfully acquired (length: {})", token == null ? 0 : token.length());
                }
                catch (Exception e) {
                    LOGGER.warn("ERROR: Getting NAV exchangetoken: {}", ExceptionUtils.getRootCauseMessage(e));
                }

            } else {
                // Counter for the filesperrun limit, decremented as files are handled.
                int scanmax = app.filesperrun;

                // Get xml files to process
                if (app.scanfoldermode) {
                    File dir = new File(app.inputfolder);

                    LOGGER.info("Scanning for .xml and .XML files in {} including those in subdirectories", dir.getCanonicalPath());

                    FilenameFilter fnamefilter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                                    // Matches the .xml suffix in any case, among the folder's direct
                                    // entries only.
                                    return name.toLowerCase().endsWith(".xml");
                                }
                    };
                    File[] files = dir.listFiles(fnamefilter);
                    if (files == null) {
                        throw new IOException("Input folder cannot be read: " + dir.getCanonicalPath());
                    }
                    LOGGER.info("Number of files found: {}", files.length);

                    // Sort files by name ASC
                    Arrays.sort(files,  
                        new Comparator<File>(){
                            public int compare(File f1, File f2)
                            {
                                // File.compareTo compares path names, so files run in name order and a
                                // naming scheme can set the order of sends and queries.
                                return f1.compareTo(f2);
                            } 
                        });

                    for(File file : files) {

                        String fpath = file.getCanonicalPath();
                        String fname = file.getName();

                        // The method is chosen by matching the file name against the configured
                        // patterns.
                        String method = NavRestHandler.getMethodFromFileName(fname, app.filepatternmodify, app.filepatternannul, app.filepatternstorno, app.filequerypattern);
    
                        LOGGER.info(" - processing scanned file: {}, {}", fpath, method);

                        app.invokeSender(app, fpath, method);

                        // The counter is checked after each file has been processed.
                        if (--scanmax <= 0) {
                            LOGGER.info("Max. number of processed files reached. Aborting send processing.");
                            break;
                        }
                    }
                }
                else {
                    // With -f, exactly one file is processed and the filesperrun limit plays no part.
                    if (app.xmlfilePath == null) {
                        throw new InvoiceSenderException("No input file: scanfolder is false and -f is not given");
                    }
                    File file = new File(app.xmlfilePath);
                    String fname = file.getName();
                    String method = NavRestHandler.getMethodFromFileName(fname, app.filepatternmodify, app.filepatternannul, app.filepatternstorno, app.filequerypattern);

                    app.invokeSender(app, app.xmlfilePath, method);
                }
            }

            // DB enabled and autoquery enabled
            if (app.dbhandler != null) {
                // Auto queries need the database, the dbautoquery setting and transmission, and are
                // skipped in transaction query mode.
                if (app.h2autoquery && app.trasmitmode && app.transactionquery.length() == 0) {
                    app.runAutoQueries(app);
                }
            }
        } finally {
            if (app.dbhandler != null) {
                // Closed before the lock is released, so no later run opens the database while this
                // one still holds it.
                app.dbhandler.connClose();
            }

            // Removes the lockfile so the next run can start without waiting for locktimeout.
            app.applockRelease();
        }

        LOGGER.info("Application terminates.");
    }
}
