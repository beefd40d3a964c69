/*
 * Bridges Facebook link sharing to native game code. init reads an optional page link from the
 * config node, starts the SDK and registers one share-dialog callback. Each public share method
 * builds a ShareLinkContent and passes it to shareLink, which runs on the main thread, turns
 * requests away when offline or while a dialog is open, and stores the request code in
 * mLastShareRequest. The dialog callback later reads and clears that code. Every outcome goes to
 * one of the two native methods on the game thread, with an error code on failure.
 */
package com.telvinix.facebook;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.telvinix.TelvinixException;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class FacebookWrapper extends TelvinixWrapper{
	
	
	/**
	 * Error codes handed to onFacebookFailSharing as its first argument.
	 */
	private static final int FACEBOOK_SHARE_ERROR_CANCELED = 1;
	private static final int FACEBOOK_SHARE_ERROR_ANOTHER_ACTION_IN_PROGRESS = 2;
	private static final int FACEBOOK_SHARE_ERROR_REQUEST_FAILED = 3;
	private static final int FACEBOOK_SHARE_ERROR_NO_CONNECTION = 4;
	
	public static final String FACEBOOK_PROPERTY_LINK = "link";

	/**
	 * Request code of the dialog now on screen, or null when none is open; shareLink rejects new
	 * shares while it is set, and each dialog callback clears it.
	 */
	private Integer mLastShareRequest = null;
	private String mLink = "";
	private ShareDialog mShareDialog;

	private CallbackManager mCallbackManager = CallbackManager.Factory.create();
	
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The share dialog reports its outcome through this activity result, and forwarding it to
		// mCallbackManager is what delivers it to the callback registered in init.
		super.handleActivityResult(requestCode, resultCode, data);		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void load() throws TelvinixException {		}

	@Override
	public void init(Node config) throws TelvinixException {
		NamedNodeMap attrs = config.getAttributes();
		// The link attribute is optional; without it mLink keeps its empty-string default.
		Node attr = attrs.getNamedItem(FACEBOOK_PROPERTY_LINK);
		if (attr != null){
			mLink = attr.getNodeValue();
		}
		FacebookSdk.sdkInitialize(getContext());
		// init must run before any share call, because shareLink uses the dialog created here.
		mShareDialog = new ShareDialog(getGameActivity().getActivity());
		// --------------------------------------------------------------
		// Facebook register share dialog callback
		// --------------------------------------------------------------
		mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {

					@Override
					public void onSuccess(Sharer.Result result) {
						// Reports with the stored request code, then clears it so the next share
						// is accepted.
						ReportSuccessSharing(mLastShareRequest);
						mLastShareRequest = null;
					}

					@Override
					public void onCancel() {
						ReportFailSharing(FACEBOOK_SHARE_ERROR_CANCELED, mLastShareRequest);
						mLastShareRequest = null;
					}

					@Override
					public void onError(FacebookException error) {
						ReportFailSharing(FACEBOOK_SHARE_ERROR_REQUEST_FAILED, mLastShareRequest);
						mLastShareRequest = null;
					}

				});
	}

	@SuppressWarnings("unused")
	public void openPage() 
	{
		if (mLink != null)
		{
			getTelvinixTools().openURL(mLink);
		}
	}
	
	@SuppressWarnings("unused")
	public void shareAppLink(String linkTitle, String linkDescription, final int requestCode)
	{
		// Shares the store URL from getAppLink, so only the title and description come from the
		// caller.
		ShareLinkContent content = new ShareLinkContent.Builder()
		.setContentTitle(linkTitle)
		.setContentDescription(linkDescription)
		.setContentUrl(Uri.parse(getAppLink()))
		.build();
		shareLink(content, requestCode);
	}	
	
	@SuppressWarnings("unused")
	public void shareAppLinkWithImage(String linkTitle, String linkDescription, String imageLink, final int requestCode)
	{
		ShareLinkContent content = new ShareLinkContent.Builder()
		.setContentTitle(linkTitle)
		.setContentDescription(linkDescription)
		.setContentUrl(Uri.parse(getAppLink()))
		.setImageUrl(Uri.parse(imageLink))
		.build();
		
		shareLink(content, requestCode);
	}

	@SuppressWarnings("unused")
	public void shareCustomLink(String linkTitle, String linkDescription, String customLink, final int requestCode)
	{		
		ShareLinkContent content = new ShareLinkContent.Builder()
		.setContentTitle(linkTitle)
		.setContentDescription(linkDescription)
		.setContentUrl(Uri.parse(customLink))
		.build();
		shareLink(content, requestCode);
	}
	
	@SuppressWarnings("unused")
	public void shareCustomLinkWithImage(String linkTitle, String linkDescription, String customLink, String imageLink, final int requestCode)
	{		
		ShareLinkContent content = new ShareLinkContent.Builder()
		.setContentTitle(linkTitle)
		.setContentDescription(linkDescription)
		.setContentUrl(Uri.parse(customLink))
		.setImageUrl(Uri.parse(imageLink))
		.build();
		shareLink(content, requestCode);
	}
	
	
	private void shareLink(final ShareLinkContent content, final int requestCode)
	{

		getGameActivity().getCallback().postToMainThread(new Runnable() {

			@Override
			public void run() {
				// No connection is checked before an open dialog, and in both cases the caller's
				// requestCode, not the stored one, is reported.
				if (!isConnected())
				{
					ReportFailSharing(FACEBOOK_SHARE_ERROR_NO_CONNECTION, requestCode);
					return;
				}

				if (mLastShareRequest != null)
				{
					ReportFailSharing(FACEBOOK_SHARE_ERROR_ANOTHER_ACTION_IN_PROGRESS, requestCode);
					return;					
				}
				
				try
				{
					// If show throws, the share is reported as a failed request and
					// mLastShareRequest stays unset, so later shares are still accepted.
					FacebookWrapper.this.mShareDialog.show(content);					
				}
				catch (Exception e)
				{
					e.printStackTrace();
					ReportFailSharing(FACEBOOK_SHARE_ERROR_REQUEST_FAILED, requestCode);
					return;
				}
				
				// Set only after show returns, marking the dialog as open until a callback clears
				// it.
				mLastShareRequest = requestCode;
			}
		});
		
	}

	public String getAppLink()
	{
		return "https://play.google.com/store/search?q=" + getContext().getPackageName();
	}
	
	private boolean isConnected(){
		ConnectivityManager conMng = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMng.getActiveNetworkInfo();
		// With no active network, NetworkInfo is null, which counts as offline.
		return netInfo != null && netInfo.isConnected();
	}
	
	private void ReportFailSharing(final int errorCode, final int requestCode)
	{

		// The native report runs on the game thread rather than on the thread that found the
		// outcome.
		getGameActivity().getCallback().postToGameThread(new Runnable() {

			@Override
			public void run() {
				onFacebookFailSharing(errorCode, requestCode, getTelvinixTools().getId());
			}
		});		
	}
	
	private void ReportSuccessSharing(final int requestCode)
	{
		getGameActivity().getCallback().postToGameThread(new Runnable() {

			@Override
			public void run() {
				onFacebookSuccessSharing(requestCode, getTelvinixTools().getId());
			}
		});		
	}
	
	/**
	 * Implemented in native code; the id argument comes from getTelvinixTools().getId().
	 */
	public static native void onFacebookFailSharing(int errorCode, int requestCode, String id);
	public static native void onFacebookSuccessSharing(int requestCode, String id);
}
