/*
 * Formats one log entry and prints it to Android's log. The entry is also appended to a private
 * file named log_file when the level is error or a throwable is present. readLogFile returns the
 * file's text and then deletes the file, so each read drains the log. All file access goes through
 * Logger.getLoggerContext(). The instance methods are protected, so a subclass given to
 * Logger.setLogger can change printing or storage.
 */
package io.summa.lib.logs;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LoggerHelper {

    protected void log(int level, String subsystem, String message, Throwable t) {

        // The timestamp has minute precision in the pattern dd/MM/yyyy HH:mm, using the device's
        // default time zone.
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(Calendar.getInstance().getTime());

        StringBuilder sb = new StringBuilder(256);
        sb.append(date);
        // This space plus the label's leading space leave two spaces before the level, as in
        // "<date>  ERROR: (net) timeout".
        sb.append(' ');

        // An unlisted level gets no label.
        switch (level) {
            case Logger.LEVEL_ERROR:
                sb.append(" ERROR: ");
                break;
            case Logger.LEVEL_WARNING:
                sb.append(" WARNING: ");
                break;
            case Logger.LEVEL_DEBUG:
                sb.append(" DEBUG: ");
                break;
            case Logger.LEVEL_INFO:
                sb.append(" INFO: ");
                break;
            case Logger.LEVEL_VERBOSE:
                sb.append(" VERBOSE: ");
                break;
        }
        
        if (subsystem != null) {
            sb.append("(");
            sb.append(subsystem);
            sb.append(") ");
        }
        
        sb.append(message);

        if (t != null) {
            sb.append('\n');
            sb.append(getStackTraceString(t));
        }

        print(level, subsystem, sb.toString());

        if (level == Logger.LEVEL_ERROR || t != null) {
            logToFile(sb.toString());
        }
    }

    protected void print(int level, String subsystem, String message) {
        Log.println(level, subsystem, message);
    }

    protected String getStackTraceString(Throwable t) {

        if (t != null) {
            Throwable th = t;

            // Walks the cause chain; if any link is an UnknownHostException the trace is dropped,
            // and the entry ends with the message followed only by a newline.
            while (th != null) {

                if (th instanceof UnknownHostException) {
                    return "";
                }
                th = th.getCause();
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();

            return sw.toString();
        }

        return "";
    }

    protected void logToFile(String line) {
        // MODE_APPEND adds to the end of the file and creates it if absent; each entry is
        // terminated with a newline.
        try (FileOutputStream fos = Logger.getLoggerContext()
                .openFileOutput("log_file", Context.MODE_APPEND)) {
            fos.write((line + "\n").getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected static String readLogFile() {

        StringBuilder fileContent = new StringBuilder();

        // The file is read as UTF-8 line by line, so line endings come back as \n. On any
        // exception the method returns an empty string and leaves the file in place.
        try (FileInputStream fis = Logger.getLoggerContext().openFileInput("log_file")) {
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line;

            while ((line = br.readLine()) != null) {
                fileContent.append(line).append("\n");
            }

            // This is the same path that openFileOutput and openFileInput use, so it removes the
            // file just read.
            File file = new File(Logger.getLoggerContext().getFilesDir(), "log_file");
            file.delete();

            return fileContent.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
