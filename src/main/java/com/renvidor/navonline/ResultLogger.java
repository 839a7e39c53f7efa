/*
 * Records the outcome of each request and writes final query results to disk. doResultLogEntry
 * turns one outcome into a CSV line for the logger and, given a DatabaseHandler, also stores it as
 * a row in the requests table. doWriteQueryResponse writes a one-line CSV response file next to
 * the source file, building it under a temporary name first.
 */
package com.renvidor.navonline;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResultLogger.class);

    /**
     * Throws so the class cannot be instantiated even through reflection; all members are static.
     */
    private ResultLogger() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The CSV order is invoiceNo, method, SUCCESS/FAILURE, successcode, requestId, transactionId,
     * filename, statusmsg. protocol is not part of the line and only reaches the database. A null
     * dbhandler means log only.
     */
    public static void doResultLogEntry(DatabaseHandler dbhandler,
                                        String protocol, String invoiceNo, String method,
                                        String filename, String requestId, String transactionId,
                                        boolean result, String successcode, String statusmsg) throws SQLException
    {
        StringBuilder bldr = new StringBuilder();

        // escapeCsv quotes values that hold commas, quotes or line breaks, so a value a,b is
        // written as "a,b" and the columns stay aligned.
        bldr.append(StringEscapeUtils.escapeCsv(invoiceNo));
        bldr.append(',');
        bldr.append(StringEscapeUtils.escapeCsv(method));
        bldr.append(',');
        if (result) {
            bldr.append("SUCCESS,");
        } else {
            bldr.append("FAILURE,");
        }
        bldr.append(StringEscapeUtils.escapeCsv(successcode));
        bldr.append(',');
        bldr.append(StringEscapeUtils.escapeCsv(requestId));
        bldr.append(',');
        bldr.append(StringEscapeUtils.escapeCsv(transactionId));
        bldr.append(',');
        bldr.append(StringEscapeUtils.escapeCsv(filename));
        bldr.append(',');
        bldr.append(StringEscapeUtils.escapeCsv(statusmsg));

        doLogResult(bldr.toString());

        if (dbhandler != null) {
            dbhandler.insertNewLog(protocol, invoiceNo, method,
                    filename, requestId, transactionId,
                    result, successcode, statusmsg);
        }
    }

    public static void doLogResult(String s) {
        LOGGER.info(s);
    }

    /**
     * folder is joined to filename without a separator, so it must end with one. With
     * resultfinalonly set, result must be non-null, and only DONE or ABORTED in any case produce a
     * file.
     */
    public static void doWriteQueryResponse(String folder, String filename,
                                            String transactionId, String result,
                                            String resultmsg, boolean resultfinalonly) throws IOException {
        if (resultfinalonly) {
            if (!result.equalsIgnoreCase("DONE") && !result.equalsIgnoreCase("ABORTED")) {
                return; //don't rewrite logfile if not a final state
            }
        }
        BufferedWriter writer = null;
        try {
            String fnametmp = folder + filename + ".tmp";
            String fname = folder + filename + ".resp";
            File logFileTmp = new File(fnametmp);
            File logFile = new File(fname);
            // write to a temporary file first, then rename it to the final response file
            writer = new BufferedWriter(new FileWriter(logFileTmp));
            writer.write(StringEscapeUtils.escapeCsv(transactionId));
            writer.write(",");
            writer.write(StringEscapeUtils.escapeCsv(result));

            writer.write(",");
            writer.write(StringEscapeUtils.escapeCsv(resultmsg));
            writer.write("\n");

            writer.close();
            writer = null;

            // Readers of the .resp file never see a half-written line. If the rename fails, the
            // .tmp file is left behind and the failure is only logged.
            if (!logFileTmp.renameTo(logFile)) {
                LOGGER.error("Unable to rename response file tmp: {}", fnametmp);
            }
        } catch (Exception e) {
            // Write errors are logged, not thrown. An IOException can still escape from the close
            // in the finally block.
            LOGGER.error("ERROR writing response file: {}", e);
        } finally {
            // The writer is set to null after a successful close, so this close only runs when
            // writing stopped partway.
            if (writer != null) {
                writer.close();
            }
        }
    }

}
