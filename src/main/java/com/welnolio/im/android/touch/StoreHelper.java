/*
 * Base for store-specific helpers. An update request is posted as MSG_UPDATE to a handler, which
 * calls the subclass's onUpdate. createForStore returns an EvaluationPeriodDialog for every store
 * type.
 */
package com.welnolio.im.android.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

public abstract class StoreHelper {
	public enum StoreType { TSTORE, TSTOREPRO, GOOGLE_PLAY, INTERNAL };

	protected final static int MSG_UPDATE = 1;
	protected Context context = null;

	/**
	 * The no-argument Handler uses the looper of the thread that creates the helper, so onUpdate
	 * runs on that thread.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE) {
				onUpdate();
			}
		}
	};

	protected abstract void onUpdate();

	public static StoreHelper createDefault() {
		return createForStore(AppConfig.RELEASE_CHANNEL);
	}
	
	public static StoreHelper createForStore(StoreType storeType) {
		switch (storeType) {
		case TSTORE:
		case TSTOREPRO:
		case GOOGLE_PLAY:
		case INTERNAL:
		default:
			return new EvaluationPeriodDialog();
		}
	}
	
	public void scheduleUpdate() {
		// isReady is false here, so unless a subclass overrides it, every call queues an update.
		if (!isReady()) {
			handler.sendEmptyMessage(MSG_UPDATE);
		}
	}
	
	public void refresh() {
		scheduleUpdate();
	}

	public void attach(Context context) {
		this.context = context;
	}

	public boolean isReady() {
		return false;
	}
	
    public void detach() {
    	this.context = null;
    }
}
