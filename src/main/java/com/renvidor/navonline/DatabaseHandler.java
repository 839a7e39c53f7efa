/*
 * Keeps a log of invoice requests in a JDBC-backed "requests" table and drives the follow-up
 * status polling for them. The constructor opens the single shared connection and can create the
 * schema. After that, each request outcome is inserted as one row. Rows still waiting for a final
 * status are fetched by transaction id, their numeric id is looked up, and each poll result is
 * written back to that row while its attempt counter grows. Every method uses the one `conn`
 * field, so the handler is not meant to be shared across threads that use it at once.
 */
package com.renvidor.navonline;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseHandler.class);

    /**
     * Holds the value that goes after "jdbc:" to form the connection URL, so it must carry the
     * driver subprotocol itself.
     */
    private String dbpath = null;
    private Connection conn = null;
    private String dbuser = null;
    private String dbpassword = null;

    /**
     * Dates and times are stored as text; reqdate is written as yyyy-MM-dd, which sorts in date
     * order, so min(REQDATE) gives the oldest day.
     */
    private static final String C_TBL_REQUESTS = "CREATE TABLE IF NOT EXISTS requests (id bigint auto_increment primary key, protocol nvarchar(6), reqdate nvarchar(12), reqtime nvarchar(12), invoiceno nvarchar(50), method nvarchar(12), result nvarchar(12), resultcode nvarchar(100), requestid nvarchar(30), transactionid nvarchar(30), queryattemptno int default 0, querytime bigint, querytimestamp nvarchar(30), querystatus nvarchar(50), filename nvarchar(300), statusmsg nvarchar(100));";

    /**
     * The indexes match the filters and lookups below: date, invoice number, transaction id,
     * pending status with method, and attempt count.
     */
    private static final String C_TBL_REQ_I1 = "CREATE INDEX IF NOT EXISTS REQ_I1 ON REQUESTS (REQDATE);";
    private static final String C_TBL_REQ_I2 = "CREATE INDEX IF NOT EXISTS REQ_I2 ON REQUESTS (INVOICENO);";
    private static final String C_TBL_REQ_I3 = "CREATE INDEX IF NOT EXISTS REQ_I3 ON REQUESTS (TRANSACTIONID);";
    private static final String C_TBL_REQ_I4 = "CREATE INDEX IF NOT EXISTS REQ_I4 ON REQUESTS (QUERYSTATUS, METHOD);";
    private static final String C_TBL_REQ_I5 = "CREATE INDEX IF NOT EXISTS REQ_I5 ON REQUESTS (QUERYATTEMPTNO);";

    private static final String C_INS_REQUEST = "INSERT INTO requests (protocol, reqdate, reqtime, invoiceno, method, result, resultcode, requestid," +
            "transactionid, filename, statusmsg) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    /**
     * Selects rows that were sent successfully, have an invoice number and transaction id, are not
     * in a final DONE or ABORTED state, are under the attempt limit, and are not themselves QUERY
     * calls, oldest id first; the first parameter caps the row count.
     */
    private static final String C_GET_TOQUERY = "SELECT TOP ? transactionid, id "  +
            " FROM requests" +
            " WHERE " +
            " invoiceno IS NOT NULL AND " +
            " result='SUCCESS' AND transactionid IS NOT NULL AND " +
            " (querystatus IS NULL OR (querystatus<>'DONE' AND querystatus<>'ABORTED') ) AND " +
            " queryattemptno < ? AND " +
            " method<>'QUERY'" +
            "ORDER BY id";

    /**
     * Each status write also adds one to queryattemptno, so a row drops out of the pending
     * selection once its writes reach the maxqueryattempts limit.
     */
    private static final String C_UPD_REQUEST = "UPDATE requests SET " +
            " queryattemptno = queryattemptno + 1, "+
            " querytime=?, " +
            " querytimestamp=?, " +
            " querystatus=?, " +
            " statusmsg=? "+
            "WHERE id = ?";
    /**
     * Takes the earliest non-QUERY row for the transaction, which is the file that started it.
     */
    private static final String C_GETORIGFILENAME_BYTRID = "SELECT TOP 1 filename FROM requests WHERE " +
            " transactionid=? AND " +
            " method<>'QUERY' ORDER BY id";
    /**
     * `invoiceno>''` keeps only rows whose invoice number is non-null and non-empty.
     */
    private static final String C_GET_INVOICEPKID_FROM_TRANSID = "SELECT id, invoiceno FROM requests WHERE " +
            "transactionid=? " +
            "AND invoiceno>''";

    /**
     * Reports only CREATE rows whose resultcode is 'OK' and that have no final status yet.
     */
    private static final String C_GETPENDINGINFO = "SELECT count(*) as PendingQueryies, " +
            "max(QUERYATTEMPTNO) as MaxQueryAttempts, " +
            "min(REQDATE) as OldestPending FROM REQUESTS WHERE " +
            " METHOD='CREATE' "+
            " AND resultcode='OK' AND ((QUERYSTATUS<>'DONE' AND QUERYSTATUS<>'ABORTED' ) OR QUERYSTATUS IS NULL)";

    /**
     * Password and user are set before setDbpath because setDbpath opens the connection with them.
     * Pass h2dontcreate as true to skip the CREATE statements when the schema already exists.
     */
    public DatabaseHandler(String dbpath, String dbuser, String dbpassword, boolean h2dontcreate) throws SQLException {
        setDbpassword(dbpassword);
        setDbuser(dbuser);
        setDbpath(dbpath);

        if(!h2dontcreate) {
            try {
                initCheckStructure();
            } catch (SQLException e) {
                connClose();
                throw e;
            }
        }
    }

    public String getDbpath() {
        return dbpath;
    }

    public String getDbuser() {
        return dbuser;
    }

    public void setDbuser(String dbuser) {
        this.dbuser = dbuser;
    }

    /**
     * Changing the path drops any open connection and reconnects straight away, so a bad path
     * raises SQLException here and leaves conn null.
     */
    public void setDbpath(String dbpath) throws SQLException {
        this.dbpath = dbpath;
        connClose();
        conn = connOpen();
    }

    public String getDbpassword() {
        return dbpassword;
    }

    public void setDbpassword(String dbpassword) {
        this.dbpassword = dbpassword;
    }

    /**
     * Replaces the conn field without closing a previous connection; setDbpath calls connClose
     * first for that reason.
     */
    public Connection connOpen() throws SQLException {
        conn = DriverManager.getConnection(
                "jdbc:" + dbpath,
                getDbuser(),
                getDbpassword() );
        LOGGER.info("DB connected: {}",dbpath);
        return conn;
    }

    public void connClose() throws SQLException {
        if(conn != null) {
            conn.close();
        }
        conn = null;
    }

    /**
     * All statements use IF NOT EXISTS, so running this on an existing database changes nothing
     * and is safe to repeat.
     */
    public void initCheckStructure() throws SQLException {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.execute(C_TBL_REQUESTS);
            stmt.execute(C_TBL_REQ_I1);
            stmt.execute(C_TBL_REQ_I2);
            stmt.execute(C_TBL_REQ_I3);
            stmt.execute(C_TBL_REQ_I4);
            stmt.execute(C_TBL_REQ_I5);
        } finally {
            if(stmt != null) {
                stmt.close();
            }
        }
        LOGGER.info("Database structure initialized");
    }

    public void insertNewLog(String protocol, String invoiceNo, String method,
                             String filename, String requestId, String transactionId,
                             boolean result, String successcode, String statusmsg) throws SQLException
    {
        PreparedStatement sqlIns = null;
        // With no open connection the entry is skipped silently rather than raising an error.
        if(conn != null) {
            try {
                sqlIns = conn.prepareStatement(C_INS_REQUEST);
                // One Date object feeds both the date and the time fields, so they always describe
                // the same instant.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
                Date date = new Date();
                int j=1;
                sqlIns.setString(j++, protocol);
                sqlIns.setString(j++, dateFormat.format(date));
                sqlIns.setString(j++, timeFormat.format(date));
                sqlIns.setString(j++, invoiceNo);
                sqlIns.setString(j++, method);
                // The boolean is stored as the text SUCCESS or FAILURE; C_GET_TOQUERY only picks
                // SUCCESS rows.
                sqlIns.setString(j++, result ? "SUCCESS" : "FAILURE");
                sqlIns.setString(j++, successcode);
                sqlIns.setString(j++, requestId);
                sqlIns.setString(j++, transactionId);
                sqlIns.setString(j++, filename);
                // Cut to 100 characters to fit the statusmsg column; a 150-character message keeps
                // its first 100, and null stays null.
                sqlIns.setString(j++, StringUtils.left(statusmsg,100));

                sqlIns.executeUpdate();
            } finally {
                if(sqlIns != null) {
                    sqlIns.close();
                }
            }
        }
    }
    /**
     * Returns the row's primary key (column 1, id), not the invoice number, or null if no row
     * matches. With several matching rows the query has no ORDER BY, so the row taken is whichever
     * comes first.
     */
    public BigInteger getInvoicePkIdFromTranactionId(String transactionId) throws SQLException {
        BigInteger retpkid = null;

        PreparedStatement sqlGet = null;
        ResultSet rs = null;
        try {
            sqlGet = conn.prepareStatement(C_GET_INVOICEPKID_FROM_TRANSID);
            sqlGet.setString(1,transactionId);
            rs = sqlGet.executeQuery();
            if(rs.next()) {
                retpkid = BigInteger.valueOf(rs.getLong(1));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if(sqlGet != null) {
                sqlGet.close();
            }
        }
        return retpkid;
    }
    /**
     * The first argument must be a requests.id value, such as the one from
     * getInvoicePkIdFromTranactionId; a null id throws NullPointerException before the statement
     * runs.
     */
    public void updateInvoicePkidByQueryStatus(BigInteger relatedInvoicePkid, String querystatus, String statusmsg) throws SQLException {
        PreparedStatement sqlUpd = null;

        Date date = new Date();
        // querytime is whole seconds since the epoch, so 1700000000123 ms is stored as
        // "1700000000"; querytimestamp holds the same instant with milliseconds.
        String time = String.valueOf(date.getTime()/1000);
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
        try {
            sqlUpd = conn.prepareStatement(C_UPD_REQUEST);
            sqlUpd.setString(1, time);
            sqlUpd.setString(2, timestamp);
            sqlUpd.setString(3, querystatus);
            sqlUpd.setString(4, StringUtils.left(statusmsg,100));
            // The key is bound as a string and compared with the bigint id column.
            sqlUpd.setString(5, relatedInvoicePkid.toString());

            sqlUpd.executeUpdate();
        } finally {
            if(sqlUpd != null) {
                sqlUpd.close();
            }
        }
    }
    /**
     * Only transaction ids are returned; callers get the matching row id separately through
     * getInvoicePkIdFromTranactionId. An empty list means nothing is pending.
     */
    public List<String> getNextOpenQueries(Integer filesperrun, Integer maxqueryattempts) throws SQLException {
        PreparedStatement sqlGet = null;
        ResultSet rs = null;
        List<String> retList = new ArrayList<String>();
        try {
            sqlGet = conn.prepareStatement(C_GET_TOQUERY);
            sqlGet.setInt(1, filesperrun);
            sqlGet.setInt(2, maxqueryattempts);

            rs = sqlGet.executeQuery();
            // Each returned transaction id appears once per matching row, so a transaction with
            // two pending rows shows up twice.
            while (rs.next()) {
                retList.add(rs.getString(1));
            }
            rs.close();
        } finally {
            if(rs != null) {
                rs.close();
            }
            if(sqlGet != null) {
                sqlGet.close();
            }
        }
        return(retList);
    }
    public String getOriginalFilenameFromTransactionId(String transactionId) throws SQLException {
        String retfilename = null;
        PreparedStatement sqlGet = null;
        ResultSet rs = null;
        try {
            sqlGet = conn.prepareStatement(C_GETORIGFILENAME_BYTRID);
            sqlGet.setString(1,transactionId);

            rs = sqlGet.executeQuery();

            if(rs.next()){
                // Only the base name is kept, so "in/batch/inv1.xml" becomes "inv1.xml"; null is
                // returned if the transaction is unknown.
                retfilename = FilenameUtils.getName(rs.getString(1));
            }
        } finally {
            if(rs != null) {
                rs.close();
            }
            if(sqlGet != null) {
                sqlGet.close();
            }
        }
        return retfilename;
    }

    /**
     * Writes a summary to the log and returns nothing.
     */
    public void listPendingInfo() throws SQLException {
        PreparedStatement sqlGet = null;
        ResultSet rs = null;
        try {
            sqlGet = conn.prepareStatement(C_GETPENDINGINFO);
            rs = sqlGet.executeQuery();
            // An aggregate query always returns one row. When nothing is pending, count is 0, the
            // max is read as 0 because JDBC getInt maps NULL to 0, and the oldest date is null.
            if(rs.next()){
                LOGGER.info("Count of pending queries: {}", rs.getInt(1));
                LOGGER.info("Max of query attempts: {}", rs.getInt(2));
                LOGGER.info("Oldest entry to query: {}", rs.getString(3));
            }
        } finally {
            if(rs != null) {
                rs.close();
            }
            if(sqlGet != null) {
                sqlGet.close();
            }
        }
    }
}
