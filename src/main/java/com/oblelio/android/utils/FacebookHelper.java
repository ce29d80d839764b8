/*
 * Wraps the Facebook SDK Session API to open or restore a read session, check and request read or
 * publish permissions, fetch the current user, post a status update and show a dialog for request
 * errors. The permission lists come from string-array resources that are read through the
 * application instance on each call. The active session is the static one held by Session:
 * openForRead, handleError and closeAndClearSession change it, and the other methods read it with
 * getActiveSession. The result of the me request does not come back as a return value; it arrives
 * later as an event posted on the shared bus.
 */
package com.oblelio.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.events.FacebookMeRequestCompletedEvent;
import com.oblelio.android.events.ShowProgressOverlayEvent;
import com.oblelio.android.fragments.ConfirmationDialogFragment;

import java.util.Arrays;
import java.util.List;

public final class FacebookHelper {

    public static final int REAUTH_ACTIVITY_CODE = 100;

    public static final String KEY_NAME = "name";
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_LINK = "link";
    public static final String KEY_PICTURE = "picture";
    public static final String KEY_POST_ID = "post_id";
    public static final String KEY_EMAIL = "email";
    
    public static final String TAG_FACEBOOK_ERROR_DIALOG = "facebook error alertdialogfragment";
    
    private FacebookHelper() {
    }

    /**
     * Opens a Facebook session, if possible.
     * 
     * @param context The Context to use
     * @param requestingObject Object requesting to open Session (Activity, Fragment). Optional
     * @param savedInstanceState State to restore a previous session from. Optional
     * @param callback The callback to execute when the session state changes. Optional
     * @return The active session if already opened, or a new session
     */
    public static Session openForRead(Context context, Object requestingObject, Bundle savedInstanceState,
            Session.StatusCallback callback) {

        // Check if we have a valid session already
        Session session = Session.getActiveSession();
        // A session is restored from saved state only when none is active.
        if (session == null && savedInstanceState != null) {
            // Restore the session
            session = Session.restoreSession(context, null,/*Opt*/ callback,/*Optional*/ savedInstanceState);
        }

        // Still no session
        if (session == null || session.isClosed()) {
            // A closed session cannot be reused, so it is torn down and replaced with a fresh one.
            // closeAndClearSession also accepts null, so the no-session case takes the same path.
            closeAndClearSession(session);
            
            // Create one
            session = new Session(context);
        }

        // Set active session
        Session.setActiveSession(session);

        // Check User permissions
        if (!session.isOpened()) {

            Session.OpenRequest openRequest = null;
            // An open request needs an Activity or a support Fragment to show the login flow. For
            // any other requestingObject the new session is made active but is never opened.
            if (requestingObject instanceof Activity) {
                openRequest = new Session.OpenRequest((Activity)requestingObject);
            }
            else if (requestingObject instanceof Fragment) {
                openRequest = new Session.OpenRequest((Fragment)requestingObject);
            }

            if (openRequest != null) {
                openRequest.setCallback(callback);
                addReadPermissions(openRequest);
                // The returned session may not be open yet; the callback reports later state
                // changes.
                session.openForRead(openRequest);
            }
        }
        
        // Done
        return session;
    }
    
    /**
     * Checks if the active session has all default read permissions.
     */
    public static boolean hasReadPermissions() {

        // Stays false when there is no active session or no permission list.
        boolean hasPermissions = false;

        // Check Permissions
        Session session = Session.getActiveSession();
        if (session != null) {
            List<String> activeSessionPermissions = getReadPermissions();
            if (activeSessionPermissions != null) {
                hasPermissions = hasAllPermissions(session.getPermissions(), activeSessionPermissions);
            }
        }
        
        return hasPermissions;
    }

    /**
     * Adds the default read permissions to the open request.
     */
    private static void addReadPermissions(Session.OpenRequest openRequest) {

        List<String> defaultReadPermissions = getReadPermissions();
        if (defaultReadPermissions != null) {
            openRequest.setPermissions(defaultReadPermissions);
        }
    }

    private static List<String> getReadPermissions() {
    	
    	Context jtApp = JTApp.getInstance();
    	String[] permArray = jtApp.getResources().getStringArray(R.array.facebook_default_read_permissions);
    	
    	List<String> permsList = null;
    	
    	if (permArray != null){
    		permsList = Arrays.asList(permArray);
    	}
    	
    	return permsList;
    }
    /**
     * Requests the default read permissions for the session.
     * 
     * @param requestingObject
     * @param session
     */
    public static void requestReadPermissions(Object requestingObject, Session session) {
        if (session != null) {
            Session.NewPermissionsRequest newReadPermissionRequest = null;
            if (requestingObject instanceof Activity) {
                // The request code lets the caller's onActivityResult recognise the result of this
                // permission dialog.
                newReadPermissionRequest = new Session.NewPermissionsRequest(
                        (Activity)requestingObject, getReadPermissions()).setRequestCode(REAUTH_ACTIVITY_CODE);
            }
            else if (requestingObject instanceof Fragment) {
                newReadPermissionRequest = new Session.NewPermissionsRequest(
                        (Fragment)requestingObject, getReadPermissions()).setRequestCode(REAUTH_ACTIVITY_CODE);
            }
            session.requestNewReadPermissions(newReadPermissionRequest);
        }
    }

    /**
     * Passing 0 skips the progress overlay, because only positive values pass the check below.
     */
    public static void makeMeRequest(final Session session) {
    	makeMeRequest(session, 0);
    }
    
    
    public static void makeMeRequest(final Session session,int progressMessage) {
    	
        // When progressMessage is positive, a ShowProgressOverlayEvent carrying it is posted
        // before the request starts.
        if(progressMessage>0){
        	BusProvider.getInstance().post(new ShowProgressOverlayEvent(progressMessage));
        }
    	
        // Create a new request for an HTTP GET with the user ID as the Graph path. When the request completes, call
        // a new instance of the GraphUserCallback interface (defined below).
        Request.GraphUserCallback callback = new Request.GraphUserCallback() {

            // Get me response
            @Override
            public void onCompleted(GraphUser graphUser, Response response) {

                // The session, user and raw response are forwarded together, so subscribers can
                // test the response with hasError before using the user.
                BusProvider.getInstance().post(new FacebookMeRequestCompletedEvent(session, graphUser, response));
            }
        };
        Request request = Request.newMeRequest(session, callback);
        request.executeAsync();
    }
    
    public static void publishStatus(String statusMessage, Request.Callback callback) {
    	
        Session session = Session.getActiveSession();
       
        // Posts with whatever session is active at call time, and the result goes to the caller's
        // callback.
        Request requestStatusUpdate = Request.newStatusUpdateRequest(session, statusMessage, callback);
        requestStatusUpdate.executeAsync();
    }
   
    /**
     * A null response counts as no error.
     */
    public static boolean hasError(Response response) {
    	return response != null && response.getError() != null;
    }
    
    public static boolean hasPublishPermissions(Context context)
    {
    	Session session = Session.getActiveSession();
    	if(session != null) {
    		
        	List<String> neededPermissions = getPublishPermissions();
        	// A missing or empty list of needed permissions gives false rather than a vacuous
        	// true.
        	if (neededPermissions != null && neededPermissions.size() > 0) {
        		
        		List<String> currentPermissions = session.getPermissions();
        	
        		// containsAll tests membership only, so extra permissions already granted do not
        		// matter.
        		if(currentPermissions.containsAll(neededPermissions))
        			return true;
        		else
        			return false;
        	}
    	}
    	
    	return false;
    }
	
	private static List<String> getPublishPermissions() {
		
	    Context jtApp = JTApp.getInstance();
		String[] permissions = jtApp.getResources().getStringArray(R.array.facebook_publish_permissions);
		
		List<String> permissionList = null;
		if (permissions != null){
			permissionList = Arrays.asList(permissions);
		}
		
		return permissionList;
	}
	
	public static void requestPublishPermissions(Object requestingObject, Session session) {
		if(session != null) {
			
	        Context jtApp= JTApp.getInstance();
			String[] permissionsArray = jtApp.getResources().getStringArray(R.array.facebook_publish_permissions);
			List<String> permissions = Arrays.asList(permissionsArray);
			
			Session.NewPermissionsRequest request = null;
			if (requestingObject instanceof Activity) {
				request = new Session.NewPermissionsRequest((Activity)requestingObject, permissions);
			}
			else if(requestingObject instanceof Fragment)
			{
				request = new Session.NewPermissionsRequest((Fragment)requestingObject, permissions);			
			}
			
			// Publish requests use the same request code as read requests, so onActivityResult
			// cannot tell the two apart by code alone.
			request.setRequestCode(REAUTH_ACTIVITY_CODE);
			
			session.requestNewPublishPermissions(request);
		}
	}
	
    public static void handleError(FragmentActivity fragmentActivity, FacebookRequestError error) {

    	// Get localize strings and present the appropriate warning
    	Context jtApp = JTApp.getInstance();
        String title = jtApp.getResources().getString(R.string.fb_error_dialog_title);
    	
        String text = null;
        // Without an error object, a generic default message is shown.
        if (error == null) {
            text = jtApp.getString(R.string.fb_error_dialog_default_text);
        }
        else {

            switch (error.getCategory()) {
            
                case AUTHENTICATION_RETRY:
                    String userActionMessage = error.shouldNotifyUser()? "" : jtApp.getString(error.getUserActionMessageId());
                    text = jtApp.getString(R.string.fb_error_authentication_retry, userActionMessage);
                    break;
                    
                // This case leaves text null, so no dialog is shown. The active session is closed
                // and cleared, and a new read session is opened with fragmentActivity as the
                // requester, which restarts the login flow with no callback.
                case AUTHENTICATION_REOPEN_SESSION:
                    Session session = Session.getActiveSession();
                    closeAndClearSession(session);
                    openForRead(fragmentActivity, fragmentActivity, null, null);
                    break;
                    
                case PERMISSION:
                    text = jtApp.getString(R.string.fb_error_permission);
                    break;
                    
                // Server and throttling errors show the same message.
                case SERVER:
                case THROTTLING:
                    text = jtApp.getString(R.string.fb_error_server);
                    break;
                    
                case BAD_REQUEST:
                    text = jtApp.getString(R.string.fb_error_bad_request, error.getErrorMessage());
                    break;
                    
                // OTHER, CLIENT and any category not listed above all show the unknown-error text,
                // which includes the SDK's error message.
                case OTHER:
                case CLIENT:
                default:
                    text = jtApp.getString(R.string.fb_error_unknown, error.getErrorMessage());
                    break;
            }
        }

        // text is null only after the reopen-session branch.
        if (text != null) {
            // If we have a message to show, show it.
            ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newInstance(title, text, 0, 105);
            // The dialog offers only an OK button.
            dialog.showNegativeButton(false);
            dialog.setPositiveButtonTextResId(R.string.capital_ok);
            // The fixed tag lets the fragment manager find this dialog later.
            dialog.show(fragmentActivity.getSupportFragmentManager(), TAG_FACEBOOK_ERROR_DIALOG);
        }
    }
    
    /**
     * Closes the session, clears its token and unsets the active session.
     * @param session
     */
    public static void closeAndClearSession(Session session) {
        // The active session is set to null even when the argument is null or is some other
        // session.
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
    }
    
    /**
     * Checks if the sessionPerms contains all of the queryPerms.
     */
    private static boolean hasAllPermissions(List<String> sessionPerms, List<String> queryPerms) {
        boolean allPermsPresent = false;

        // If the session holds fewer permissions than are asked for, at least one must be missing,
        // so the loop is skipped and false is returned. Null lists also give false, while an empty
        // query list with a non-null session gives true. For example, session [email,
        // public_profile] with query [email] returns true.
        if (sessionPerms != null && queryPerms != null && sessionPerms.size() >= queryPerms.size()) {
            
            // Assume all of them are in
            allPermsPresent = true;

            // Iterate through all necessary permissions requested  
            for (int ii = 0; ii < queryPerms.size(); ii++) {
                boolean currPermPresent = false;

                // Attempt to get a permission from session, or break out of loop is reached the end
                for (int jj = 0; jj < sessionPerms.size() && !currPermPresent; jj++) {
                    // The inner loop stops at the first exact string match. A single missing
                    // permission makes the AND below false for good, although the outer loop still
                    // checks the rest.
                    currPermPresent = sessionPerms.get(jj).equals(queryPerms.get(ii));
                }

                // AND all permissions.
                allPermsPresent &= currPermPresent;
            }
        }

        return allPermsPresent;
    }
}
