/*
 * Appends text lines to a private app file named "lognik", through either a context passed per
 * call or one registered once. writeLine needs the caller's context. logLine uses the stored
 * context and quietly does nothing until setContext has run.
 */
package app.selrira.utils.network;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class AppLogger
{
    /**
     * Shared by every logLine call. It stays null, and logLine drops its lines, until setContext
     * stores a context.
     */
    private static Context appContext;

    public static void writeLine(Context appContext, String value)
    {
            writeToFile(appContext, value + "\n");
    }

    public AppLogger()
    {

    }

    /**
     * Registers the application context that logLine writes with; AppCore does it at start.
     */
    public static void setContext(Context context)
    {
        appContext = context;
    }

    /**
     * Unlike writeLine, this does not need a context from the caller. It depends on the static
     * one, so lines logged before registration are lost without an error.
     */
    public static void logLine(String value)
    {
        if (appContext != null)
        {
            writeToFile(appContext, (value + "\n"));
        }
    }

    private static void writeToFile(Context appContext, String data)
    {
        // Each call opens the file in MODE_APPEND, writes, and closes it through
        // try-with-resources. Closing flushes the buffer, so every line reaches the file before
        // the method returns. Earlier lines are never truncated.
        try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(appContext.openFileOutput("lognik", Context.MODE_APPEND))))
        {
            bufferedWriter.append(data);
        }
        catch (FileNotFoundException e)
        {
            // Write failures are only printed, so a logging call never throws to its caller.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
