/*
 * Relays Play Services events to native code. Each method posts a Runnable through the
 * PostCallback, so the matching static native method runs on the game thread with the tools id
 * from construction first and the method's own arguments after it. Nothing is processed or
 * filtered here; the four public methods implement CloudCallback, and the package-private ones are
 * called from within this package.
 */
package com.telvinix.playservices;

import com.telvinix.PostCallback;
import com.telvinix.tools.CloudCallback;

public class PlayServicesCallback implements CloudCallback {

	/**
	 * Every method posts through this, so it must not be null.
	 */
	private PostCallback mCallback;
	/**
	 * Passed unchanged as the first argument of every native call.
	 */
	private String mToolsId;

	PlayServicesCallback(PostCallback callback, String toolsId) {
		mCallback = callback;
		mToolsId = toolsId;
	}

	void onSignInFailed(final int errorCode) {
		// The arguments are captured as finals and read when the Runnable runs on the game thread,
		// which may be after this method has returned.
		mCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnSignInFailed(mToolsId, errorCode);
			}
		});
	}

	void onSignInSucceeded() {
		mCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnSignInSucceeded(mToolsId);
			}
		});
	}

	void onSignOutSucceeded() {
		mCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnSignOutSucceeded(mToolsId);
			}
		});
	}

	/**
	 * The three strings reach native code in the order they are given here.
	 */
	void onGiftRequestHandled(final String gameRequestId, final String tag, final String senderTokenId) {
		mCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnGiftRequestHandled(mToolsId, gameRequestId, tag, senderTokenId);
			}
		});
	}

	void onWishRequestHandled(final String gameRequestId, final String tag) {
		mCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnWishRequestHandled(mToolsId, gameRequestId, tag);
			}
		});
	}

	void onRequestReceived() {
		mCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnRequestReceived(mToolsId);
			}
		});
	}

	void onQuestCompleted(final String questId, final String milestoneId, final String eventId, final String eventName) {
		mCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnQuestCompleted(mToolsId, questId, milestoneId, eventId, eventName);
			}
		});
	}

	void onGiftActionCompleted(final String tag, final boolean accepted) {
		mCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnGiftActionCompleted(mToolsId, tag, accepted);
			}
		});
	}

	void onWishActionCompleted(final String tag, final boolean sended) {
		mCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnWishActionCompleted(mToolsId, tag, sended);
			}
		});

	}

	@Override
	public void onCloudLoadSuccessful() {
		mCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnCloudLoadSuccessful(mToolsId);
			}
		});
	}

	@Override
	public void onCloudLoadFailed() {
		mCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnCloudLoadFailed(mToolsId);
			}
		});
	}

	@Override
	public void onCloudSaveSuccessful() {
		mCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnCloudSaveSuccessful(mToolsId);
			}
		});

	}

	@Override
	public void onCloudSaveFailed() {
		mCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				OnCloudSaveFailed(mToolsId);
			}
		});
	}

	// Native
	public static native void OnSignInFailed(String toolsId, int errorCode);

	/**
	 * Like the rest of this block, this is implemented in native code, and calling one before its
	 * native library is loaded throws UnsatisfiedLinkError.
	 */
	public static native void OnSignInSucceeded(String toolsId);

	public static native void OnSignOutSucceeded(String toolsId);

	public static native void OnGiftRequestHandled(String toolsId, String gameRequest, String tag, String senderToken);

	public static native void OnWishRequestHandled(String toolsId, String gameRequest, String tag);

	public static native void OnRequestReceived(String toolsId);

	public static native void OnQuestCompleted(String toolsId, String questId, String milestoneId, String event, String eventId);

	public static native void OnGiftActionCompleted(String toolsId, String tag, boolean accepted);

	public static native void OnWishActionCompleted(String toolsId, String tag, boolean sended);

	public static native void OnCloudLoadSuccessful(String toolsId);

	public static native void OnCloudLoadFailed(String toolsId);

	public static native void OnCloudSaveSuccessful(String toolsId);

	public static native void OnCloudSaveFailed(String toolsId);
}
