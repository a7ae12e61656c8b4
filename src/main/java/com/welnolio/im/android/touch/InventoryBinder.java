/*
 * Wraps a zInventoryService in a Binder, so a bound client can cast the IBinder it receives and
 * call getService to reach that same service instance.
 */
package com.welnolio.im.android.touch;

import android.os.Binder;

/** What zInventoryService.onBind hands to the language screens. */
public class InventoryBinder extends Binder
{
	private final zInventoryService service;

	public InventoryBinder(zInventoryService service)
	{
		this.service = service;
	}

	public zInventoryService getService()
	{
		return service;
	}
}
