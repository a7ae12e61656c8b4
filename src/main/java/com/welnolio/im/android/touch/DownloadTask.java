/*
 * Downloads a zip archive with HTTP GET and pulls out the bytes of its Inventory.txt entry. It
 * then reports the result, the inventory type and the callback to the service through
 * onInventoryDownloaded. run blocks until it can take a permit from the caller's semaphore. An IO
 * failure, a non-200 response, or an archive without that entry all report false with null data.
 */
package com.welnolio.im.android.touch;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadTask implements Runnable
{
   private zSettingsMainActivity.SettingsCallback callback;
   private Semaphore semaphore;
   private zInventoryService.InventoryType type;
   private zInventoryService service;

   private byte[] data;
   private String url;

   public DownloadTask(String url, zInventoryService.InventoryType type, zSettingsMainActivity.SettingsCallback callback, Semaphore semaphore, zInventoryService service)
   {
      this.url = url;
      this.type = type;
      this.callback = callback;
      this.semaphore = semaphore;
      this.service = service;
      this.data = null;
   }

   @Override
   public void run()
   {
      try
      {
         // If the thread is interrupted while waiting, no request is made and the service is never
         // notified.
         semaphore.acquire();
      }
      catch (InterruptedException e)
      {
         // Exit if interrupted while waiting
         return;
      }

      // Prepare the HTTP GET request for sending
      boolean result = false;
      HttpURLConnection connection = null;
      try
      {
         URL url = new URL(this.url);
         connection = (HttpURLConnection)url.openConnection();
         // Timeouts are in milliseconds: 15 s to connect and 10 s for each blocking read.
         connection.setReadTimeout(10000);
         connection.setConnectTimeout(15000);
         connection.setRequestMethod("GET");
         connection.setDoInput(true);

         // Make the HTTP connection
         connection.connect();

         // Process the HTTP Response
         if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
         {
            // Open stream
            BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
            ZipInputStream zipstream = new ZipInputStream(stream);

            // Loop over the zip entries looking for an Inventory.txt entry.
            ZipEntry entry;
            // Entries are scanned in order until the first one named exactly "Inventory.txt".
            // Entries after it are never read, and a name with a path prefix does not match.
            do
            {
               entry = zipstream.getNextEntry();
               if (entry == null)
                  break;

               // The Inventory.txt entry contains the desired languages
               if (entry.getName().equals("Inventory.txt"))
               {
                  ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                  byte[] buffer = new byte[1024];

                  while (true)
                  {
                     // read returns -1 at the end of the current entry, not at the end of the
                     // whole archive.
                     int size = zipstream.read(buffer);
                     if (size == -1)
                        break;
                     outputStream.write(buffer, 0, size);
                  }

                  // Keep the entry contents
                  data = outputStream.toByteArray();
                  result = true;
                  break;
               }
            }
            while (true);
         }
      }
      catch (IOException e)
      {
      }
      finally
      {
         // disconnect runs on every path, failures included, before the service is notified.
         if (connection != null)
            connection.disconnect();
      }

      // Notify service of completed download
      service.onInventoryDownloaded(result, type, callback, data);
   }
}
