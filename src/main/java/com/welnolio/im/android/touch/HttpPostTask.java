package com.welnolio.im.android.touch;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Posts the same body to each URL in turn. The callback receives the decoded text of the last HTTP
 * 200 response, or null.
 */
public class HttpPostTask extends AsyncTask<String, Void, String>
{
   private String body;
   private StringCallback callback;

   public HttpPostTask(String body, StringCallback callback)
   {
      this.body = body;
      this.callback = callback;
   }

   @Override
   protected String doInBackground(String... params)
   {
      // With no URLs this stays false and the result is null.
      boolean success = false;
      String response = null;

      // Every URL is posted the caller's body
      for (String stringUrl : params)
      {
         HttpURLConnection connection = null;
         try
         {
            // Build the connection
            URL url = new URL(stringUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoOutput(true);

            // Set the HTTP post content
            byte[] buffer = body.getBytes();
            // A fixed length matches the body byte count exactly. Writing more or fewer bytes
            // fails the request.
            connection.setFixedLengthStreamingMode(buffer.length);
            BufferedOutputStream outStream = new BufferedOutputStream(connection.getOutputStream());
            outStream.write(buffer, 0, buffer.length);
            outStream.close();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
               // Read the entire response into a byte array
               BufferedInputStream inStream = new BufferedInputStream(connection.getInputStream());

               ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
               byte[] segment = new byte[1024];
               boolean inProgress = true;
               while (inProgress)
               {
                  int bytesRead = inStream.read(segment, 0, segment.length);
                  if (bytesRead > 0)
                  {
                     // Add the segment to the output buffer
                     outputBuffer.write(segment, 0, bytesRead);
                  }
                  else if (bytesRead == -1)
                  {
                     // EOF reached
                     inProgress = false;
                  }
               }

               // Final cleanup
               inStream.close();

               // Decode the response and convert it to a string
               byte[] data = Base64.decode(outputBuffer.toByteArray(), Base64.DEFAULT);
               response = new String(data, "UTF-8");
               success = true;
            }
         }
         catch (MalformedURLException e)
         {
            e.printStackTrace();
         }
         catch (IOException e)
         {
            // A failed URL is logged and skipped. Earlier successes still count toward the result.
            e.printStackTrace();
         }
         finally
         {
            if (connection != null)
               connection.disconnect();
         }
      }

      // A failure on a later URL still returns the last successful response.
      return (success) ? response : null;
   }

   @Override
   protected void onPostExecute(String result)
   {
      super.onPostExecute(result);

      // Forward the result to the caller
      if (callback != null)
         callback.onResult(result);
   }
}
