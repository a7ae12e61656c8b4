/*
 * Keeps the keyboard's database files under the app's files directory: a "DynamicDatabases" folder
 * and a "StaticDatabases" folder. Initialize must run first, because it stores the native handle
 * that every later native call uses and hands both folder paths to native code. The static helpers
 * copy data between assets, content URIs, plain files and zip archives, and are used to fill, back
 * up and restore these folders. RemoveAllDynamicDatabases clears the dynamic folder and then
 * writes the chosen database preference back.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Manages the dynamic and static database files of the input method.
 * @see zInputMethod
 */
public class zjgPersistentStorage
{
   /**
    * Stays 0 until Initialize stores the caller's handle, and is then passed to every native
    * method of this instance.
    */
   private long nativeHandle = 0;
   public final static String DatabaseFileName = "1.zdb";
   private zInputMethod inputMethod;
   /**
    * Deletes a directory and everything under it, depth first, and returns whether the directory
    * itself was deleted. A null argument or a plain file returns false and deletes nothing. When a
    * nested item cannot be deleted, the loop stops but deleting the directory is still tried, and
    * that attempt fails while entries remain.
    */
   static public boolean RemoveAllFilesInDirectory(File directory)
   {
      boolean retVal = false;
      if (directory != null)
      {
         if (directory.isDirectory())
         {
            File[] files = directory.listFiles();
            if (files != null)
            {
               for (File file : files)
               {
                  if (file.isDirectory())
                  {
                     if (!RemoveAllFilesInDirectory(file))
                     {
                        break;
                     }
                  }
                  else
                  {
                     if (!file.delete())
                     {
                        break;
                     }
                  }
               }
            }
            retVal = directory.delete();
         }
      }
      return retVal;
   }
   /**
    * Returns true if the dynamic folder is missing, or if each entry in it was removed.
    */
   static public boolean RemoveAllDynamicDatabases(Context context)
   {
      boolean retVal = true;
      File dynamicDatabasesDirectory = new File(context.getFilesDir(), "DynamicDatabases");
      if (dynamicDatabasesDirectory.exists())
      {
         File[] files = dynamicDatabasesDirectory.listFiles();
         if (files != null)
         {
            for (File file : files)
            {
               // A plain file lying directly in DynamicDatabases is not deleted here and makes the
               // result false, because RemoveAllFilesInDirectory returns false for anything that
               // is not a directory.
               if (!RemoveAllFilesInDirectory(file))
                  retVal = false;
            }
         }
      }
      // The preference is rewritten only after a fully successful cleanup, and only when it
      // already holds a value. A missing key leaves the preferences untouched.
      if (retVal)
      {
         // Write the stored "WelnolioCSD" value back to the preferences
         SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
         String chosenDatabase = sharedPreferences.getString("WelnolioCSD", null);
         if (chosenDatabase != null)
         {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("WelnolioCSD", chosenDatabase);
            PreferenceEditors.apply(sharedPreferencesEditor);
         }
      }
      return retVal;
   }
   private native boolean InitializeNative(long nativeHandle, String dynamicPath, String staticPath);
   private native void TerminateNative(long nativeHandle);
   
   /**
    * Errors while opening or copying pass to the caller, and the destination may then be left
    * empty or partly written. Both streams are closed either way.
    */
   static protected void copyFile(Context context, Uri inUri, File destFile) throws IOException
   {
      if (!destFile.exists())
      {
         // Create the destination file
         destFile.createNewFile();
      }
      // FileOutputStream truncates an existing destination, so old content is replaced and not
      // appended to. Reading stops when read returns -1, and the last chunk may be shorter than
      // the buffer.
      try (BufferedInputStream InStream = new BufferedInputStream(context.getContentResolver().openInputStream(inUri));
           FileOutputStream OutStream = new FileOutputStream(destFile))
      {
         byte Buffer[] = new byte[8192];
         int Count;
         do
         {
            Count = InStream.read(Buffer, 0, Buffer.length);
            if (Count != -1)
               OutStream.write(Buffer, 0, Count);
         } while (Count != -1);
      }
   }
   /**
    * Same copy loop as the URI version, but it reads an asset through a 256 KiB buffer, and it
    * closes both streams before returning or throwing.
    */
   static protected void copyFile(AssetManager assetManager, String fromAssetPath, File destFile) throws IOException
   {
      if (!destFile.exists())
      {
         // Create the destination file
         destFile.createNewFile();
      }
      try (BufferedInputStream InStream = new BufferedInputStream(assetManager.open(fromAssetPath));
           FileOutputStream OutStream = new FileOutputStream(destFile))
      {
         byte Buffer[] = new byte[256*1024];
         int Count;
         do
         {
            Count = InStream.read(Buffer, 0, Buffer.length);
            if (Count != -1)
               OutStream.write(Buffer, 0, Count);
         } while (Count != -1);
      }
   }
   /**
    * Copies the whole file in one channel transfer of source.size() bytes from position 0. The
    * output stream truncates the destination first, and both channels are closed in finally even
    * when opening or transferring fails.
    */
   static protected void copyFile(File sourceFile, File destFile) throws IOException
   {
      if (!destFile.exists())
         destFile.createNewFile();
      
      FileChannel source = null;
      FileChannel destination = null;
      try
      {
         source = new FileInputStream(sourceFile).getChannel();
         destination = new FileOutputStream(destFile).getChannel();
         destination.transferFrom(source, 0, source.size());
      }
      finally
      {
         if(source != null)
            source.close();
         if(destination != null)
            destination.close();
      }
   }
   /**
    * Copies an asset file, or an asset directory tree with no depth limit, to destFile.
    */
   static public void copyFileRecursive(AssetManager assetManager, String fromAssetPath, File destFile) throws IOException
   {
      copyFileRecursive(assetManager, fromAssetPath, destFile, null);
   }
   /**
    * With onlyFileName set, only files of that exact name are copied, and folders that end up
    * empty are removed.
    */
   static public void copyFileRecursive(AssetManager assetManager, String fromAssetPath, File destFile, String onlyFileName) throws IOException
   {
      copyFiles(assetManager, fromAssetPath, destFile, onlyFileName, Integer.MAX_VALUE);
   }
   /**
    * Mirrors a file or directory tree. Each source directory becomes a directory made with mkdirs,
    * and each file is copied by channel transfer into the matching path under destFile.
    */
   static public void copyFileRecursive(File sourceFile, File destFile) throws IOException
   {
      if (sourceFile.isDirectory())
      {
         //if directory not exists, create it
         destFile.mkdirs();

         File files[] = sourceFile.listFiles();
         for (File file : files)
         {
            //recursive copy
            copyFileRecursive(file, new File(destFile, file.getName()));
         }
      }
      else
      {
         copyFile(sourceFile, destFile);
      }
   }
   /**
    * Writes sourceFile as one entry of an already open zip stream and closes that entry. The zip
    * stream stays open, so the caller can add more entries and must finish it.
    */
   static protected void copyFileToZip(File sourceFile, ZipOutputStream zipOut, ZipEntry entry) throws IOException
   {
      zipOut.putNextEntry(entry);
      try (FileInputStream InStream = new FileInputStream(sourceFile))
      {
         byte Buffer[] = new byte[8192];
         int Count;
         do
         {
            Count = InStream.read(Buffer, 0, Buffer.length);
            if (Count != -1)
               zipOut.write(Buffer, 0, Count);
         } while (Count != -1);
         zipOut.closeEntry();
      }
   }
   /**
    * AssetManager.list returns names for a directory and an empty array otherwise, so a non-empty
    * result is treated as a directory. Each directory level uses up one unit of maxCopyLevelsDeep.
    * Files are copied at any depth that is reached, but a directory found at depth 0 is neither
    * created nor entered. Example: with a limit of 1 and asset "db" holding "a.bin" and "sub/",
    * toDir/a.bin is copied, and toDir/sub is skipped.
    */
   static public void copyFiles(AssetManager assetManager, String fromAssetPath, File toDir, String onlyFileName, int maxCopyLevelsDeep) throws IOException
   {
      String[] files = assetManager.list(fromAssetPath);

      // if files.length > 0, then it is a directory
      if (files.length > 0)
      {
         if (maxCopyLevelsDeep > 0)
         {
            // make directory
            toDir.mkdirs();
            for (String file : files)
            {
               File dest = new File(toDir, file);

               // Asset paths are built with File.separator, which is "/" on Android, to match the
               // form that AssetManager expects.
               copyFiles(assetManager, fromAssetPath + File.separator + file, dest, onlyFileName, maxCopyLevelsDeep - 1);
               // Clean up any empty directory because it contained no onlyFileName file
               if (onlyFileName != null)
               {
                  // This check runs after the child's own cleanup, so chains of directories that
                  // hold no matching file are removed from the bottom upward.
                  if (dest.isDirectory())
                  {
                     String[] destLst = dest.list();
                     if (destLst == null || destLst.length == 0)
                     {
                        dest.delete();
                     }
                  }
               }
            }
         }
      }
      else
      {
         // When onlyFileName is set, only files with exactly that name are copied. A null
         // name copies every file.
         if (onlyFileName == null || fromAssetPath.equals(onlyFileName) || fromAssetPath.endsWith(File.separator + onlyFileName))
         {
            copyFile(assetManager, fromAssetPath, toDir);
         }
      }
   }
   /**
    * Copies only the current entry. A ZipInputStream read returns -1 at the end of that entry, so
    * the caller must first have positioned the stream with getNextEntry. The destination's parent
    * directory must already exist for the file to be created.
    */
   protected static void copyZipFile(ZipInputStream InStream, ZipEntry srcEntry, File destFile) throws IOException
   {
      if (!destFile.exists())
      {
         // Create the destination file
         destFile.createNewFile();
      }
      try (FileOutputStream OutStream = new FileOutputStream(destFile))
      {
         byte Buffer[] = new byte[8192];
         int Count;
         do
         {
            Count = InStream.read(Buffer, 0, Buffer.length);
            if (Count != -1)
               OutStream.write(Buffer, 0, Count);
         } while (Count != -1);
      }
   }
   /**
    * Zips only the plain files directly in DynamicDatabases/<dynamicDatabaseSubdirectoryPath>,
    * named by bare file name, and skips subdirectories and doNotCopyFileName. Any exception is
    * caught and turned into a false result. A missing source folder makes listFiles return null,
    * which still produces an empty zip and returns true.
    */
   static public boolean CreateZipOfDynamicDatabases(Context context, File databaseFile,
                  String dynamicDatabaseSubdirectoryPath, String doNotCopyFileName) throws IOException
   {
      boolean retVal = true;
      ZipOutputStream zout = null;
      try
      {
         File dynamicDatabases = new File(context.getFilesDir(), "DynamicDatabases");
         File dynamicDb = new File(dynamicDatabases, dynamicDatabaseSubdirectoryPath);

         Log.i("Welnolio", "Creating Zip \"" + databaseFile.getPath() + "\"");
         zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(databaseFile), 8192));
         File[] srcList = dynamicDb.listFiles();
         if (srcList != null)
         {
            for (File srcFile : srcList)
            {
               if (!srcFile.isDirectory())
               {
                  if (!srcFile.getName().equals(doNotCopyFileName))
                  {
                     copyFileToZip(srcFile, zout, new ZipEntry(srcFile.getName()));
                  }
               }
            }
         }
         // finish writes the zip's central directory, and without it the archive cannot be read.
         // close then flushes the buffered file stream.
         zout.finish();
         zout.close();
      }
      catch (Exception ex)
      {
         retVal = false;
         // On failure the stream is closed, ignoring close errors, and the partly written zip is
         // left on disk.
         try
         {
            if (zout != null)
               zout.close();
         }
         catch (IOException closeEx)
         {
         }
      }
      return retVal;
   }
   /**
    * Extracts the entries under sourceDirectoryPathInZip into toDir with that prefix removed.
    * Example: prefix "db" turns entry "db/a.bin" into toDir/a.bin, and entry "dbx/b" is ignored.
    */
   static public void copyZipFileRecursive(File sourceZipFile, String sourceDirectoryPathInZip, File toDir) throws IOException
   {
      Log.i("Welnolio", "Extracting from Zip \"" + sourceZipFile.getPath() + "\"");
      try (BufferedInputStream InStream = new BufferedInputStream(new FileInputStream(sourceZipFile)))
      {
         ZipInputStream ZipStream = new ZipInputStream(InStream);
         ZipEntry ze = null;
         String directoryFilter;
         String canonicalToDir = toDir.getCanonicalPath();
         // Builds the prefix that entries must start with. "/" selects every entry, and "db" or
         // "db/" both become "db/", so "dbx/b" does not match.
         if (sourceDirectoryPathInZip.equals(File.separator))
            directoryFilter = "";
         else if (sourceDirectoryPathInZip.endsWith(File.separator))
            directoryFilter = sourceDirectoryPathInZip;
         else
            directoryFilter = sourceDirectoryPathInZip + File.separator;
         do
         {
            ze = ZipStream.getNextEntry();
            if (ze != null)
            {
               String name = ze.getName();
               if (name.startsWith(directoryFilter))
               {
                  // The prefix is removed and the rest is resolved under toDir. Entry "db/" itself
                  // maps to toDir.
                  name = name.substring(directoryFilter.length());
                  name = toDir.getPath() + File.separator + name;
                  File file = new File(name);
                  String canonicalFile = file.getCanonicalPath();
                  // Comparing canonical paths makes an entry such as "db/../x" resolve outside
                  // toDir, so it is logged and skipped. Adding the separator stops a sibling such
                  // as "toDirX" from passing the prefix test.
                  if (!canonicalFile.equals(canonicalToDir) && !canonicalFile.startsWith(canonicalToDir + File.separator))
                  {
                     Log.w("Welnolio", "Skipping Zip entry outside destination \"" + ze.getName() + "\"");
                  }
                  else if (ze.isDirectory())
                  {
                     //if directory not exists, create it
                     file.mkdirs();
                  }
                  else
                  {
                     // Creating the file requires its parent folder to exist, so nested files rely
                     // on directory entries that come earlier in the archive.
                     copyZipFile(ZipStream, ze, file);
                  }
               }
               // Called for every entry, including skipped and non-matching ones, so any unread
               // data of the entry is discarded before getNextEntry.
               ZipStream.closeEntry();
            }
         } while (ze != null);
      }
   }
   /**
    * Produces a zip that holds a single entry, named by the file's name without its directories.
    * try-with-resources closes the stream after finish.
    */
   static public void createZipWithFile(File zipFile, File fileToZip) throws IOException
   {
      Log.i("Welnolio", "Creating Zip \"" + zipFile.getPath() + "\" from \"" + fileToZip.getPath() + "\"");
      try (ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 8192)))
      {
         copyFileToZip(fileToZip, zout, new ZipEntry(fileToZip.getName()));
         zout.finish();
      }
   }
   
   public zjgPersistentStorage(zInputMethod inputMethod)
   {
      this.inputMethod = inputMethod;
   }
   
   public native String CurrentStaticDatabase(long nativeHandle);

   /**
    * The handle is stored before anything else, so it is set even when this returns false. Only
    * DynamicDatabases is created here, with a single mkdir, while the static folder path is passed
    * on as is. Exceptions are printed, and false is returned.
    */
   public boolean Initialize(long aNativeHandle)
   {
      nativeHandle = aNativeHandle;
      boolean retVal = false;
      try
      {
         File dynamicDatabasesDirectory = new File(inputMethod.getFilesDir(), "DynamicDatabases");
         boolean doesExist = dynamicDatabasesDirectory.exists();
         if (!doesExist)
         {
            doesExist = dynamicDatabasesDirectory.mkdir();
         }
         retVal = doesExist;
         if (doesExist)
         {
            File staticDatabasesDirectory = new File(inputMethod.getFilesDir(), "StaticDatabases");
            retVal = InitializeNative(nativeHandle, dynamicDatabasesDirectory.getPath(), staticDatabasesDirectory.getPath());
         }
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
      return retVal;
   }
   
   /**
    * Returns a list of paths (files) in the static databases directory that are Welnolio databases.
    * @param list container to receive a list of database paths in the static database subdirectory
    * @return true if one or more paths were added to the list
    */
   public boolean ListStaticDatabasePaths(ArrayList<String> list)
   {
      boolean retVal = false;
      File staticDatabasesDirectory = new File(inputMethod.getFilesDir(), "StaticDatabases");
      // Cleared first, so a missing or unreadable folder leaves the list empty.
      list.clear();
      String[] staticDatabaseNames = staticDatabasesDirectory.list();
      {
         if (staticDatabaseNames != null)
         {
            for (String fileName : staticDatabaseNames)
            {
               // File.list yields bare names, so each name, not a full path, is passed to native
               // code. A name is kept when native code returns a non-null locale for it.
               Locale locale = StaticDatabaseLocale(nativeHandle, fileName);
               if (locale != null)
                  list.add(fileName);
            }
            retVal = list.size() > 0;
         }
      }
      return retVal;
   }
   /**
    * @param filePath is the file path of the database
    * @return Java Locale of Welnolio database given a file name or null if the file is not a database
    */
   public native Locale StaticDatabaseLocale(long nativeHandle, String filePath);
   public native String StaticDatabaseDisplayString(long nativeHandle, String filePath);
   public native String StaticDatabaseOrdinalString(long nativeHandle, String filePath);
   public native String StaticDatabaseDesiredKeyboardKind(long nativeHandle, String filePath);
   public native String StaticDatabaseRequiredKeyboardKind(long nativeHandle, String filePath);
   
   public native boolean UseStaticDatabase(long nativeHandle, String filePath);
   /**
    * Returns the file path (always relative) of the first static database in the
    * subdirectory "StaticDatabases".
    * @return the file path (always relative) of the first static database in the subdirectory "StaticDatabases".
    */
   public String AnyStaticDatabasePath()
   {
      String retPath = null;
      File staticDatabasesDirectory = new File(inputMethod.getFilesDir(), "StaticDatabases");
      String[] staticDatabaseNames = staticDatabasesDirectory.list();
      if (staticDatabaseNames != null)
      {
         if (staticDatabaseNames.length > 0)
            retPath = staticDatabaseNames[0];
      }
      return retPath;
   }
   /**
    * Uses the handle stored by Initialize, or 0 if Initialize was never called.
    */
   public void Terminate()
   {
      TerminateNative(nativeHandle);
   }
}
