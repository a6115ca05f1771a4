/*
 * Reads a raw resource as text and appends '\n' after every line, the last line included. It
 * returns null if reading fails and closes the reader either way.
 */
package com.torvavel.pianotapsmash;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceReader
{
    public static String readTextFileFromRawResource(final Context context, final int resourceId)
    {
        final InputStream inputStream = context.getResources().openRawResource(resourceId);
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String nextLine;
        final StringBuilder body = new StringBuilder();

        try
        {
            // readLine strips "\n", "\r\n" or "\r" endings, so "a\r\nb" becomes "a\nb\n".
            while ((nextLine = bufferedReader.readLine()) != null)
            {
                body.append(nextLine);
                body.append('\n');
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            // Closing the reader closes the resource stream under it.
            try
            {
                bufferedReader.close();
            }
            catch (IOException e)
            {
            }
        }

        return body.toString();
    }
}
