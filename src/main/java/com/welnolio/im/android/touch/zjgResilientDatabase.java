/*
 * Runs a two-phase upgrade of a named dynamic database: an export on a background thread, then an
 * import, with each phase reporting progress and a result through callbacks that the native side
 * reaches via the public On… methods. Shared state ties the phases together: upgradeStep says
 * which phase is active, so progress, cancel and "set handled" calls are routed to it, and the
 * stored names and callbacks give those methods their target. Each database has a
 * DynamicDatabases/<name> folder holding a Resilience.zsd zip of its static database file, plus an
 * Unpacked work folder used during both phases. Initialize must run first to obtain the native
 * handle.
 */
package com.welnolio.im.android.touch;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;

public class zjgResilientDatabase
{
	public abstract static class ProgressCallback
	{
		abstract void onProgress(int progress);
	};
	
	public abstract static class ResultCallback
	{
		abstract void onFinished(boolean success);
	};
	
	private enum UpgradeStep
	{
		upgradeStepNone,
		upgradeStepExport,
		upgradeStepImport
	};
	
	public static final String resilienceFileName = "Resilience.zsd";
	private zInputMethod inputMethod = null;
	
	private long nativeHandle;
	private boolean upgradeNeeded;
	private String exportName;
	private ResultCallback exportCallback;
	private ProgressCallback exportProgress;
	private String importName;
	private ResultCallback importCallback;
	private ProgressCallback importProgress;
	private ResultCallback upgradeCallback;
	private ProgressCallback upgradeProgress;
	/**
	 * Set when an export or import starts and reset when that phase's result is delivered; every
	 * routing decision below reads it.
	 */
	private UpgradeStep upgradeStep = UpgradeStep.upgradeStepNone;
	
	private native void CancelExport(long nativeHandle);
	private native void CancelImport(long nativeHandle);
	private native boolean InitializeNative(long nativeHandle);
	private native boolean StartExport(long nativeHandle, String name);
	private native boolean StartImport(long nativeHandle, String name);
	private native void TerminateNative(long nativeHandle);
	
	public zjgResilientDatabase(zInputMethod theInputMethod)
	{
		this.inputMethod = theInputMethod;
	}
	
	/**
	 * An upgrade is possible only when DynamicDatabases/<name>/Resilience.zsd exists under the
	 * files directory; any exception yields false.
	 */
	public boolean CanUpgradeDatabase(String dynamicDatabaseName)
	{
		boolean canUpgrade = false;
		
		try
		{
			File dynamicDatabasesDirectory = new File(inputMethod.getFilesDir(), "DynamicDatabases");
			File dynamicDatabaseDirectory = new File(dynamicDatabasesDirectory, dynamicDatabaseName);
			File resilienceFile = new File(dynamicDatabaseDirectory, resilienceFileName);
			canUpgrade = resilienceFile.exists();
		}
		catch (Exception e)
		{
			// do nothing
		}
		
		return canUpgrade;
	}
	
	public void CancelExport()
	{
		CancelExport(nativeHandle);
	}
	
	public void CancelImport()
	{
		CancelImport(nativeHandle);
	}

	/**
	 * Stops only the phase that is currently active; with no phase running it does nothing.
	 */
	public void CancelUpgrade()
	{
		switch (upgradeStep)
		{
			case upgradeStepExport:
				CancelExport();
				break;
			case upgradeStepImport:
				CancelImport();
				break;
			default:
				break;
		}
	}
	
	public boolean Initialize()
	{
		// The handle comes from the shared glue object and is passed to every native call
		// afterwards.
		nativeHandle = inputMethod.glue.handle();
		upgradeNeeded = false;
		
		return InitializeNative(nativeHandle);
	}
	
	public boolean IsDatabaseUpgradeNeeded()
	{
		return upgradeNeeded;
	}
	
	/**
	 * Returns false on the first mismatch and latches upgradeNeeded, so later mismatches return
	 * true until Initialize or a successful StartUpgradeDatabase clears the flag.
	 */
	public boolean OnDynamicDatabaseMismatch()
	{
		if (upgradeNeeded == false)
		{
			upgradeNeeded = true;
			
			return false;
		}
		
		return true;
	}
	
	public void OnFinishedExport(boolean result)
	{
		if (exportCallback != null)
		{
			exportCallback.onFinished(result);
			// The callback is cleared before the phase check, so a repeated finish report is
			// ignored.
			exportCallback = null;
			
			// During an upgrade the export callback has already started the import and set
			// upgradeStep to import; this check keeps that new step from being reset.
			if (upgradeStep == UpgradeStep.upgradeStepExport)
			{
				upgradeStep = UpgradeStep.upgradeStepNone;
			}
		}
	}
	
	public void OnFinishedImport(boolean result)
	{
		if (importCallback != null)
		{
			importCallback.onFinished(result);
			importCallback = null;
			
			if (upgradeStep == UpgradeStep.upgradeStepImport)
			{
				upgradeStep = UpgradeStep.upgradeStepNone;
			}
		}
	}
	
	/**
	 * Writes Resilience.zsd into the given database folder as a zip holding the static database
	 * file; failures are swallowed, so a missing resilience file only shows up later in
	 * CanUpgradeDatabase.
	 */
	private void OnNewSetOfDynamicDatabases(File dynamicDatabasesDirectory, File staticDatabaseFile)
	{
		try
		{
			File resilienceFile = new File(dynamicDatabasesDirectory, resilienceFileName);
			
			zjgPersistentStorage.createZipWithFile(resilienceFile, staticDatabaseFile);
		}
		catch (Exception e)
		{
			// do nothing
		}
	}
	
	/**
	 * Resolves StaticDatabases/<name>/<DatabaseFileName> for the database of the same name and
	 * snapshots it into DynamicDatabases/<name>.
	 */
	public void OnNewSetOfDynamicDatabases(File dynamicDatabasesDirectory, String dynamicDatabaseName)
	{
		try
		{
			File dynamicDatabaseDirectory = new File(dynamicDatabasesDirectory, dynamicDatabaseName);
			File staticDatabasesDirectory = new File(inputMethod.getFilesDir(), "StaticDatabases");
			File staticDatabaseDirectory = new File(staticDatabasesDirectory, dynamicDatabaseName);
			
			OnNewSetOfDynamicDatabases(dynamicDatabaseDirectory, new File(staticDatabaseDirectory, zjgPersistentStorage.DatabaseFileName));
		}
		catch (Exception e)
		{
			// do nothing
		}
	}
	
	public void OnNewSetOfDynamicDatabases(String dynamicDatabasesDirectoryPath, String staticDatabaseFilePath)
	{
		try
		{
			File dynamicDatabasesDirectory = new File(dynamicDatabasesDirectoryPath);
			File staticDatabaseFile = new File(staticDatabaseFilePath);
			
			OnNewSetOfDynamicDatabases(dynamicDatabasesDirectory, staticDatabaseFile);
		}
		catch (Exception e)
		{
			// do nothing
		}
	}
	
	/**
	 * Unpacks the resilience zip into Unpacked for the export phase and returns whether it
	 * succeeded. Bit 0 of flags is set while an upgrade is running.
	 */
	public boolean OnNextSetOfExportDatabases(BitSet flags)
	{
		boolean result = false;
		
		try
		{
			File dynamicDatabasesDirectory = new File(inputMethod.getFilesDir(), "DynamicDatabases");
			File dynamicDatabaseDirectory = new File(dynamicDatabasesDirectory, exportName);
			File unpackedDirectory = new File(dynamicDatabaseDirectory, "Unpacked");
			
			
			if (!unpackedDirectory.exists())
			{
				unpackedDirectory.mkdirs();
				result = unpackedDirectory.isDirectory();
			}
			
			if (result)
			{
				File resilienceFile = new File(dynamicDatabaseDirectory, resilienceFileName);
				
				// upgradeCallback is non-null only between StartUpgradeDatabase and the upgrade's
				// final result, so bit 0 marks an export that belongs to an upgrade.
				if (upgradeCallback != null)
				{
					flags.set(0);
				}
				else
				{
					flags.clear(0);
				}
				
				try
				{
					zjgPersistentStorage.copyZipFileRecursive(resilienceFile, "/", unpackedDirectory);
					
					if (flags.get(0))
					{
						String[] imageFileNames = unpackedDirectory.list();
						
						if (imageFileNames != null)
						{
							for (String imageFileName : imageFileNames)
							{
								if (imageFileName.endsWith(".png"))
								{
									// Swaps only the extension: "user.png" loses its last four
									// characters and becomes "user.zdb".
									String databaseFileName = imageFileName.substring(0, imageFileName.length() - 4) + ".zdb";
									
									// Rename
									(new File(unpackedDirectory, imageFileName)).renameTo(new File(unpackedDirectory, databaseFileName));
								}
							}
						}
					}
					
					result = true;
				}
				catch (IOException e)
				{
					result = false;
				}
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		
		return result;
	}
	
	public boolean OnNextSetOfImportDatabases()
	{
		boolean result = false;
		
		try
		{
			File dynamicDatabasesDirectory = new File(inputMethod.getFilesDir(), "DynamicDatabases");
			File dynamicDatabaseDirectory = new File(dynamicDatabasesDirectory, importName);
			File unpackedDirectory = new File(dynamicDatabaseDirectory, "Unpacked");
			
			result = unpackedDirectory.isDirectory();
		}
		catch (Exception e)
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Called after a phase has processed the Unpacked folder. On failure the folder is emptied;
	 * after an export the .zdb files are removed; after an import they are promoted into the
	 * database folder.
	 */
	public void OnSetOfDatabasesHandled(boolean result)
	{
		try
		{
			File dynamicDatabasesDirectory = new File(inputMethod.getFilesDir(), "DynamicDatabases");
			// The folder is picked by the active phase, so export and import may work on different
			// database names.
			File dynamicDatabaseDirectory = new File(dynamicDatabasesDirectory, upgradeStep == UpgradeStep.upgradeStepImport ? importName : exportName);
			File unpackedDirectory = new File(dynamicDatabaseDirectory, "Unpacked");
			
			if (!result)
			{
				zjgPersistentStorage.RemoveAllFilesInDirectory(unpackedDirectory);
			}
			else
			{
				if (upgradeStep == UpgradeStep.upgradeStepExport)
				{
					File[] files = unpackedDirectory.listFiles();
					
					if (files != null)
					{
						for (File file : files)
						{
							if (file.getName().endsWith(".zdb"))
							{
								file.delete();
							}
						}
					}
				}
				else if (upgradeStep == UpgradeStep.upgradeStepImport)
				{
					File dynamicDatabaseDirectory2 = new File(dynamicDatabasesDirectory, importName);
					File unpackedDirectory2 = new File(dynamicDatabaseDirectory2, "Unpacked");
					File[] files = unpackedDirectory2.listFiles();
					
					boolean moved = false;
					
					if (files != null)
					{
						// Each .zdb file is copied up one level and the source deleted; the loop
						// stops at the first copy or delete failure, leaving later files unmoved.
						for (File file : files)
						{
							if (file.getName().endsWith(".zdb"))
							{
								File destinationFile = new File(dynamicDatabaseDirectory2, file.getName());
								
								try
								{
									zjgPersistentStorage.copyFile(file, destinationFile);
									moved = true;
								}
								catch (IOException e)
								{
									moved = false;
								}
								
								if (moved)
								{
									if (!file.delete())
									{
										break;
									}
								}
								else
								{
									break;
								}
							}
						}
					}
					
					// Unpacked is emptied whatever happened above; moved reflects only the last
					// file processed and is false when there were none.
					zjgPersistentStorage.RemoveAllFilesInDirectory(unpackedDirectory2);
					
					if (moved)
					{
						// After a successful import the resilience zip is rebuilt, so the next
						// upgrade starts from the current static database.
						OnNewSetOfDynamicDatabases(dynamicDatabasesDirectory, importName);
					}
				}
			}
		}
		catch (Exception e)
		{
			// do nothing
		}
	}
	
	/**
	 * Routes native progress to the active phase's callback; with no phase active the value is
	 * dropped.
	 */
	public void OnSetOfDatabasesProgress(int progress)
	{
		ProgressCallback callback;
		
		if (upgradeStep == UpgradeStep.upgradeStepExport)
		{
			callback = exportProgress;
		}
		else if (upgradeStep == UpgradeStep.upgradeStepImport)
		{
			callback = importProgress;
		}
		else
		{
			return;
		}
		
		callback.onProgress(progress);
	}
	
	/**
	 * Stores name and callbacks before starting the thread, so they are in place before the native
	 * export can report. The thread runs at priority MIN_PRIORITY + 3, which is 4. True means only
	 * that the thread started; the outcome arrives through OnFinishedExport.
	 */
	public boolean StartExportDatabase(String dynamicDatabaseName, ResultCallback resultCallback, ProgressCallback progressCallback)
	{
		boolean result = true;
		
		exportName = dynamicDatabaseName;
		exportCallback = resultCallback;
		exportProgress = progressCallback;
		upgradeStep = UpgradeStep.upgradeStepExport;
		
		try
		{
			Thread exportThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					StartExport(nativeHandle, dynamicDatabaseName);
				}
			});
			exportThread.setPriority(Thread.MIN_PRIORITY + 3);
			exportThread.start();
		}
		catch (Exception e)
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Same pattern as export, with results arriving through OnFinishedImport.
	 */
	public boolean StartImportDatabase(String dynamicDatabaseName, ResultCallback resultCallback, ProgressCallback progressCallback)
	{
		boolean result = true;
		
		importName = dynamicDatabaseName;
		importCallback = resultCallback;
		importProgress = progressCallback;
		upgradeStep = UpgradeStep.upgradeStepImport;
		
		try
		{
			Thread importThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					StartImport(nativeHandle, dynamicDatabaseName);
				}
			});
			importThread.setPriority(Thread.MIN_PRIORITY + 3);
			importThread.start();
		}
		catch (Exception e)
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Chains export and import for one database. Unpacked is emptied first so no earlier files
	 * leak into the export. Progress is halved per phase: export 600 maps to 300, and import 600
	 * maps to 300 + 500 = 800, so the import values follow the export values.
	 */
	public boolean StartUpgradeDatabase(String dynamicDatabaseName, ResultCallback resultCallback, ProgressCallback progressCallback)
	{
		boolean result = true;
		
		upgradeCallback = resultCallback;
		upgradeProgress = progressCallback;
		upgradeStep = UpgradeStep.upgradeStepNone;
		
		try
		{
			File dynamicDatabasesDirectory = new File(inputMethod.getFilesDir(), "DynamicDatabases");
			File dynamicDatabaseDirectory = new File(dynamicDatabasesDirectory, dynamicDatabaseName);
			File unpackedDirectory = new File(dynamicDatabaseDirectory, "Unpacked");
			zjgPersistentStorage.RemoveAllFilesInDirectory(unpackedDirectory);
		}
		catch (Exception e)
		{
			// do nothing
		}
		
		result = StartExportDatabase(dynamicDatabaseName, new ResultCallback()
		{
			@Override
			void onFinished(boolean success)
			{
				if (success)
				{
					boolean importStarted = StartImportDatabase(dynamicDatabaseName, new ResultCallback()
					{
						@Override
						void onFinished(boolean success)
						{
							// Clearing the upgrade callback also stops OnNextSetOfExportDatabases
							// from setting bit 0 afterwards.
							upgradeCallback.onFinished(success);
							upgradeCallback = null;
						}
					},
					new ProgressCallback()
					{
						@Override
						void onProgress(int progress)
						{
							upgradeProgress.onProgress((progress / 2) + 500);
						}
					});
					
					if (!importStarted)
					{
						upgradeCallback.onFinished(false);
						upgradeCallback = null;
					}
				}
				else
				{
					upgradeCallback.onFinished(false);
					upgradeCallback = null;
				}
			}
		},
		new ProgressCallback()
		{
			@Override
			void onProgress(int progress)
			{
				upgradeProgress.onProgress(progress / 2);
			}
		});
		
		if (result)
		{
			// The flag is cleared once the export thread starts, not when the upgrade finishes.
			upgradeNeeded = false;
		}
		else
		{
			upgradeCallback = null;
		}
		
		return result;
	}
	
	public void Terminate()
	{
		TerminateNative(nativeHandle);
	}
	
	/**
	 * Runs an upgrade without observers. No-op callbacks are supplied because the chained
	 * callbacks call upgradeCallback and upgradeProgress without a null check.
	 */
	public void UpgradeDatabase(String dynamicDatabaseName)
	{
		StartUpgradeDatabase(dynamicDatabaseName, new ResultCallback()
		{
			@Override
			void onFinished(boolean success)
			{
				// do nothing
			}
		},
		new ProgressCallback()
		{
			@Override
			void onProgress(int progress)
			{
				// do nothing
			}
		});
	}
}
