/*
 * Connects a game activity to the Facebook Android SDK session for login, logout, profile and
 * friend queries, posts, photos, Open Graph actions and app requests. init reads the config node,
 * and only a "sender" attribute of exactly "true" enables this; mIsSender and mIsAllowed then gate
 * every Facebook operation. Lifecycle calls are forwarded to a UiLifecycleHelper created in init,
 * and onCreate must run before login because it creates mSessionTracker. Posting methods hand
 * runnables to the activity callback's postToMainThread, run network requests on worker threads
 * and report results through mFacebookCallback. Query methods block their caller until a worker
 * thread finishes its request.
 */
package com.telvinix.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookRequestError.Category;
import com.facebook.FacebookServiceException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.SessionTracker;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.tools.IGameActivity;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Sharing to Facebook functionality.
 */
public class ShareToFacebook extends TelvinixWrapper {

    /**
     * Attribute name on the config node; init enables sender mode only when its value equals
     * "true" exactly, so "True" or "1" leave every Facebook operation switched off.
     */
    private static final String SENDER_PROPERTY = "sender";

    /**
     * Keys of the maps returned by getUserInfo and getFriends; callers must look values up by
     * these exact strings.
     */
    private static final String USERNAME = "username";

    private static final String NAME = "name";

    /**
     * Besides naming a map key, GENDER and EMAIL are the property names read from the user object
     * with getProperty.
     */
    private static final String GENDER = "gender";

    /**
     * Also the field read from the graph-path response in getUserInfo(String).
     */
    private static final String ID = "id";

    private static final String EMAIL = "email";

    private static final String BIRTHDAY = "birthday";

    /**
     * Serves twice: as the map key for the profile link and as the config attribute init reads
     * into mLink.
     */
    private static final String LINK = "link";

    // Link
    public static final String FACEBOOK_LINK = "link";

    // Facebook vars
    private String mLink = "";

    /**
     * Created only in the sender branch of init and null otherwise, which is why the lifecycle
     * methods check it for null.
     */
    private UiLifecycleHelper mHelper = null;

    /**
     * Text posted by the no-argument share(); empty until setMessageText is called.
     */
    private String mMessageToPost = "";

    /**
     * Posting gate returned by isPostingAllowed; init sets it with mIsSender, but allowPosting can
     * change it later while mIsSender stays fixed.
     */
    private boolean mIsAllowed = false;

    /**
     * Set once by init; every Facebook operation checks it before anything else.
     */
    private boolean mIsSender = false;

    /**
     * Session used for requests. mStatusCallback writes it on OPENED, share and shareImage rebind
     * it to the SDK's active session, and error handling in postToWall and publishPhoto sets it to
     * null. Worker threads read it too.
     */
    private Session mSession = null;

    /**
     * Created in onCreate and read by login, so login needs onCreate to have run first.
     */
    private SessionTracker mSessionTracker = null;

    private String mUserId = "";

    /**
     * Default callback that receives the activity's callback in init; setFacebookCallback can
     * replace it, even with null, and every notification site checks for null first.
     */
    private FacebookCallback mFacebookCallback = new FacebookCallback();

    /**
     * Single-entry arrays: login passes element 0 of each, while checkPermissions and the
     * permission requests use the whole array.
     */
    private static final String[] PUBLISH_PERMISSION = {"publish_actions" };

    private static final String[] GET_FRIENDS_PERMISSION = {"user_friends" };

    private static final String TAG = "facebook";

    /**
     * Constructor.
     * 
     * @param activity Current game activity.
     * @param tools Marketing tools.
     */
    public ShareToFacebook(final IGameActivity activity, final TelvinixTools tools) {
        // Hands the activity and tools to the parent; getGameActivity and getTelvinixTools later
        // return them.
        super(activity, tools);
    }

    /**
     * Shared by the UiLifecycleHelper and the SessionTracker. It turns session state changes into
     * login, logout and failed-login notifications for mFacebookCallback.
     */
    private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {
            Log.v(TAG, "UI helper callback. Session: " + session.toString());

            // On OPENED the session is cached before notifying, because getUserInfo below issues
            // its request through mSession.
            if (state == SessionState.OPENED) {
                // Store session for further usage
                mSession = session;

                if (mFacebookCallback != null) {
                    // getUserInfo blocks on a worker thread's /me request, so this callback waits
                    // for the network round trip before notifying. If the SDK's active session is
                    // not open yet, getUserInfo starts login instead and returns an empty map.
                    mFacebookCallback.onLoginSuccessful(getUserInfo(), getTelvinixTools().getId());
                }
            }
            else if (state == SessionState.CLOSED) {
                if (mFacebookCallback != null) {
                    // A plain CLOSED state is reported as a logout, even when the session never
                    // opened.
                    mFacebookCallback.onLogoutSuccessful(getTelvinixTools().getId());
                }
            }
            else {
                // Any other state: report a failed login if the session got closed
                if (session.isClosed()) {
                    // For example, CLOSED_LOGIN_FAILED is closed and lands here as a failed login,
                    // while OPENING or OPENED_TOKEN_UPDATED are not closed and produce no
                    // notification.
                    if (mFacebookCallback != null) {
                        mFacebookCallback.onLoginFailed(getTelvinixTools().getId());
                    }
                }
            }
        }
    };

    @Override
    public void init(final Node node) throws TelvinixException {
        // The attributes are read from the single config node; a missing attribute comes back as
        // null and leaves the defaults.
        NamedNodeMap attrs = node.getAttributes();
        // allow posting to facebook
        Node attr = attrs.getNamedItem(SENDER_PROPERTY);

        // The null check comes first, so an absent attribute is skipped instead of failing on
        // getNodeValue.
        if (attr != null && attr.getNodeValue().equals("true")) {
            mIsAllowed = true;
            mIsSender = true;

            // Binds mStatusCallback to the activity's lifecycle; onCreate and the other lifecycle
            // methods forward to this helper.
            mHelper = new UiLifecycleHelper(getGameActivity().getActivity(), mStatusCallback);

            // Only the default FacebookCallback gets the activity's callback; a replacement passed
            // to setFacebookCallback later does not receive it here.
            mFacebookCallback.setPostCallback(getGameActivity().getCallback());
        }

        // Get link
        attr = attrs.getNamedItem(LINK);

        if (attr != null) {
            // Optional; without the attribute mLink stays empty, and OpenPage passes that on as it
            // is.
            mLink = attr.getNodeValue();
        }
    }

    @Override
    public void load() throws TelvinixException {

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // mHelper exists only in sender mode, so this check also keeps the helper call from
        // running on null.
        if (mIsSender) {
            mHelper.onCreate(savedInstanceState);

            // Built with no session of its own and false as its last argument; login later reads
            // this tracker's session and resets it to null before building a new one.
            mSessionTracker = new SessionTracker(getGameActivity().getActivity(), mStatusCallback, null, false);
        }
    }

    @Override
    public void onResume() {
        // Each lifecycle method forwards only when the helper exists, so a non-sender instance
        // ignores them.
        if (mHelper != null) {
            mHelper.onResume();
        }
    }

    @Override
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (mHelper != null) {
            // Passing the activity result on lets the SDK finish login flows and the share dialog
            // call that shareGraph registers; the dialog callback here only logs the outcome.
            mHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
                @Override
                public void onError(final FacebookDialog.PendingCall pendingCall, final Exception error, final Bundle data) {
                    Log.e(TAG, String.format("Error: %s", error.toString()));
                }

                @Override
                public void onComplete(final FacebookDialog.PendingCall pendingCall, final Bundle data) {
                    Log.i(TAG, "Success!");
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        if (mHelper != null) {
            mHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onPause() {

        if (mHelper != null) {
            mHelper.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (mHelper != null) {
            mHelper.onDestroy();
        }
    }

    /**
     * Sets Facebook callback object to user code.
     * 
     * @param callback Callback object.
     */
    public void setFacebookCallback(final FacebookCallback callback) {
        // A null callback is allowed; every notification checks for null and is then skipped.
        mFacebookCallback = callback;
    }

    /**
     * Sets message to post.
     * 
     * @param text
     *            Text to post on the wall
     */
    public void setMessageText(final String text) {
        // Read only by the no-argument share(); other posting methods take their text as an
        // argument.
        mMessageToPost = text;
    }

    /**
     * Checks if there is an active session by this moment.
     * 
     * @return True if there is an active session, false otherwise
     */
    public boolean isLoggedIn() {
        // Checks the SDK's static active session rather than mSession. A session that exists but
        // is still opening, or is closed, counts as logged out.
        if ((Session.getActiveSession() == null) || (!Session.getActiveSession().isOpened())) {
            return false;
        }

        return true;
    }

    /**
     * Gets information about user profile. The request runs on a separate
     * thread and this method waits for it to finish.
     * 
     * @return user Information about user
     */
    public Map<String, String> getUserInfo() {
        // Filled by the request callback on a worker thread; the caller reads it only after join,
        // which orders those writes before the return.
        final Map<String, String> info = new HashMap<String, String>();

        // Without sender rights, or before login, the map comes back empty; a login that succeeds
        // reports the user info itself. If the waiting thread is interrupted,
        // the map holds whatever the callback had stored by then.
        if (mIsSender) {
            if (!isLoggedIn()) {
                // login only posts a runnable and returns at once, so the caller gets an empty map
                // now and the user info arrives later through onLoginSuccessful.
                login();
                return info;
            }

            // make request to the /me API
            Request request = Request.newMeRequest(mSession, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(final GraphUser user, final Response response) {
                    // A null user or an error response leaves the map empty.
                    if (user != null) {
                        if (response.getError() == null) {
                            Log.d(TAG, "Response: " + response.toString());

                            if (user.getId() != null) {
                                info.put(ID, user.getId());
                            }

                            if (user.getName() != null) {
                                String newName = null;
                                try {
                                    // The name's UTF-8 bytes are decoded as ISO-8859-1, one char
                                    // per byte: "José" becomes five chars, the é turning into the
                                    // two chars Ã and ©.
                                    byte[] bytes = user.getName().getBytes("UTF-8");
                                    newName = new String(bytes, "ISO-8859-1");

                                    info.put(NAME, newName);
                                }
                                catch (Exception e) {
                                    // If the conversion throws, the key is still present, holding
                                    // an empty name.
                                    info.put(NAME, "");
                                }
                            }

                            if (user.getLink() != null) {
                                info.put(LINK, user.getLink());
                            }

                            if (user.getUsername() != null) {
                                info.put(USERNAME, user.getUsername());
                            }

                            if (user.getBirthday() != null) {
                                info.put(BIRTHDAY, user.getBirthday());
                            }

                            // getProperty returns an Object, so toString gives the stored value as
                            // text.
                            if (user.getProperty(GENDER) != null) {
                                info.put(GENDER, user.getProperty(GENDER).toString());
                            }

                            if (user.getProperty(EMAIL) != null) {
                                info.put(EMAIL, user.getProperty(EMAIL).toString());
                            }
                        }
                    }
                }
            });

            // The request runs on its own thread while the calling thread waits in join, so
            // getUserInfo blocks for the whole network round trip.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Request.executeAndWait(request);
                }
            });

            thread.start();

            try {
                // An interrupt ends the wait early and is swallowed; the interrupt flag is not
                // restored.
                thread.join();
            }
            catch (InterruptedException e) {
            }
        }
        return info;
    }

    /**
     * Gets information about friend by his Facebook ID.
     * 
     * @param id
     *            User's ID
     * @return user Information about user
     */
    public Map<String, String> getUserInfo(final String id) {
        // Filled by the callback on a worker thread, like the map in the no-argument getUserInfo.
        final Map<String, String> info = new HashMap<String, String>();

        // The requested id is stored first, so the map holds it even when the request fails, the
        // user is not logged in or not a sender.
        info.put(ID, id);

        if (mIsSender) {
            if (!isLoggedIn()) {
                login();
                return info;
            }

            // make request to the graph path of the given user
            Request request = Request.newGraphPathRequest(mSession, id + "?fields=id,name", new Request.Callback() {
                @Override
                public void onCompleted(final Response response) {
                    // Without a graph object, for example on an error response, the map keeps only
                    // the id stored above.
                    if (response.getGraphObject() != null) {
                        final Map<String, Object> user = response.getGraphObject().asMap();

                        if (user.get(ID) != null) {
                            // The id from the response overwrites the requested one; the cast
                            // expects the value to be a string.
                            info.put(ID, (String)user.get(ID));
                        }

                        if (user.get(NAME) != null) {
                            String newName = null;
                            try {
                                // Same UTF-8 to ISO-8859-1 conversion as in the no-argument
                                // getUserInfo.
                                byte[] bytes = ((String)user.get(NAME)).getBytes("UTF-8");
                                newName = new String(bytes, "ISO-8859-1");

                                info.put(NAME, newName);
                            }
                            catch (Exception e) {
                                info.put(NAME, "");
                            }
                        }
                    }

                }
            });

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Request.executeAndWait(request);
                }
            });

            thread.start();

            try {
                thread.join();
            }
            catch (InterruptedException e) {
            }
        }
        return info;
    }

    /**
     * Gets current user's Facebook ID.
     * 
     * @return User's ID
     */
    public String getUserId() {
        // Runs the full blocking profile request just for the id. The result is null whenever the
        // map lacks an id: non-sender, not logged in (which also starts login), or a failed
        // request.
        Map<String, String> info = getUserInfo();
        return info.get(ID);
    }

    /** Login to Facebook. */
    public void login() {
        // Only a sender can log in; otherwise nothing happens.
        if (mIsSender) {
            // The runnable is handed to postToMainThread, so login returns before any session
            // opens; the outcome arrives later through session status callbacks.
            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    // start Facebook Login
                    Context context = getGameActivity().getActivity();

                    // Check for an open session
                    Session session = mSessionTracker.getSession();
                    // The tracker's session is reused unless there is none or it is closed.
                    Session newSession = session;

                    // Reuses the tracked session unless there is none or it is closed. Only then
                    // is a new session built, made active and tracked anew. An open session is not
                    // opened again.
                    if (newSession == null || newSession.getState().isClosed()) {
                        // The tracker is cleared before the new session is built and made active.
                        mSessionTracker.setSession(null);

                        Session.Builder builder = new Session.Builder(context);
                        // Passing null leaves the application id to the SDK's default lookup.
                        builder.setApplicationId(null);
                        newSession = builder.build();

                        // Making the new session active is what isLoggedIn and the share methods
                        // read.
                        Session.setActiveSession(newSession);
                        session = newSession;
                    }

                    Session.OpenRequest request = new Session.OpenRequest(getGameActivity().getActivity());
                    // Only an unopened session is opened; calling login while already logged in
                    // does nothing further.
                    if (request != null && !session.isOpened()) {
                        request.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                        // publish_actions and user_friends are requested in one step through
                        // openForPublish, with posts visible to friends by default.
                        request.setPermissions(PUBLISH_PERMISSION[0], GET_FRIENDS_PERMISSION[0]);
                        // Tries single sign-on first and falls back to the SDK's web login.
                        request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

                        session.openForPublish(request);
                    }
                }
            };

            getGameActivity().getCallback().postToMainThread(action);
        }
    }

    /** Logout from Facebook. */
    public void logout() {
        // Does nothing unless this is a sender and the active session is open.
        if (mIsSender && isLoggedIn()) {
            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    // Closes mSession and clears its stored token, so the next login has to
                    // authenticate again rather than reuse the token.
                    mSession.closeAndClearTokenInformation();
                    // Clearing both the tracker and the active session makes isLoggedIn false and
                    // makes login build a fresh session.
                    mSessionTracker.setSession(null);
                    Session.setActiveSession(null);
                }
            };

            getGameActivity().getCallback().postToMainThread(action);
        }
    }

    /** Shares default message. Optional parameter to make your own. */
    public void share() {
        // Uses the text from setMessageText and 0 as the id reported back to the share callback.
        share(mMessageToPost, 0);
    }

    /**
     * Shares message.
     * 
     * @param message
     *            Message to post on the wall
     * @param id
     *            Id passed back to the share callback
     */
    public void share(final String message, final int id) {
        // Both gates must hold: sender mode from config and the current posting permission from
        // allowPosting.
        if (mIsSender && isPostingAllowed()) {
            Log.e(TAG, "Share message.");

            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    // mSession is rebound to the SDK's active session on every share, so posting
                    // uses whatever session the SDK currently holds.
                    mSession = Session.getActiveSession();

                    if (null != mSession) {
                        Log.e(TAG, "Open session. " + mSession.toString());
                    }

                    if (!isLoggedIn()) {
                        // When not logged in, a new session is built, made active and opened for
                        // reading; posting waits for the status callback.
                        mSession = new Session.Builder(getGameActivity().getActivity()).build();
                        Session.setActiveSession(mSession);

                        StatusCallback callback = new Session.StatusCallback() {
                            @Override
                            public void call(final Session session, final SessionState state,
                                    final Exception exception) {
                                Log.e(TAG, "After open callback. Session: " + session.toString());

                                // OPENED_TOKEN_UPDATED also counts as ready. The callback removes
                                // itself first, so later state changes do not post the message
                                // again.
                                if ((state == SessionState.OPENED) || (state == SessionState.OPENED_TOKEN_UPDATED)) {
                                    mSession.removeCallback(this);

                                    // exit is false, so the first post may still ask for a
                                    // permission or reopen the session once.
                                    postToWall(message, id, false);
                                }
                            }
                        };

                        // The open request lists no permissions; postToWall later asks for
                        // publish_actions if the post fails with a permission error.
                        mSession.openForRead(new OpenRequest(getGameActivity().getActivity()).setCallback(callback));
                    }
                    else {
                        // Already logged in: post at once. postToWall posts its own runnable, so
                        // the request starts on a later main-thread turn.
                        postToWall(message, id, false);
                    }
                }
            };

            getGameActivity().getCallback().postToMainThread(action);
        }
    }

    /**
     * Shares a photo, either by uploading an image file or by posting
     * its URL.
     * 
     * @param imagePath Path to image to post
     * @param message   Message to post
     * @param id        Id passed back to the share callback
     * @param url       True if imagePath is a URL
     */
    public void shareImage(final String imagePath, final String message, final int id, final boolean url) {
        if (mIsSender && isPostingAllowed()) {
            Log.e(TAG, "Share. Set text");

            // Both the path and the message are logged before anything is posted.
            Log.w(TAG, "Path: " + imagePath + " Message: " + message);

            Log.e(TAG, "Share image.");
            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    // Same session handling as share: rebind to the active session, open one for
                    // reading if needed, then publish.
                    mSession = Session.getActiveSession();

                    if (mSession != null) {
                        Log.e(TAG, "Open session. " + mSession.toString());
                    }

                    if (!isLoggedIn()) {
                        mSession = new Session.Builder(getGameActivity().getActivity()).build();
                        Session.setActiveSession(mSession);

                        StatusCallback callback = new Session.StatusCallback() {
                            @Override
                            public void call(final Session session, final SessionState state,
                                    final Exception exception) {
                                Log.e(TAG, "After open callback. Session: " + session.toString());

                                if ((state == SessionState.OPENED) || (state == SessionState.OPENED_TOKEN_UPDATED)) {
                                    mSession.removeCallback(this);

                                    // url picks the feed dialog in publishPhotoURL; false picks
                                    // the bitmap upload in publishPhoto.
                                    if (url) {
                                        publishPhotoURL(imagePath, message, id, false);
                                    }
                                    else {
                                        publishPhoto(imagePath, message, id, false);
                                    }
                                }
                            }
                        };

                        mSession.openForRead(new OpenRequest(getGameActivity().getActivity()).setCallback(callback));
                    }
                    else {
                        if (url) {
                            publishPhotoURL(imagePath, message, id, false);
                        }
                        else {
                            publishPhoto(imagePath, message, id, false);
                        }
                    }
                }
            };
            getGameActivity().getCallback().postToMainThread(action);
        }
    }

    /**
     * Posts photo to the user's wall, sending url of the photo.
     * 
     * @param imagePath Path to image.
     * @param message   Message to share.
     * @param id        Id passed back to the share callback.
     */
    public void shareImageWithURL(final String imagePath, final String message, final int id) {
        // Shares by URL, so imagePath is expected to be a web address the feed dialog can show.
        shareImage(imagePath, message, id, true);
    }

    /**
     * Gets file and posts them on user's wall.
     * 
     * @param imagePath Path to an image.
     * @param message Message to post.
     * @param id Id passed back to the share callback.
     */
    public void shareImage(final String imagePath, final String message, final int id) {
        // Shares by upload, so imagePath must be a path the bitmap loader can read.
        shareImage(imagePath, message, id, false);
    }

    /**
     * Posts a message to the user's wall.
     * 
     * @param message Message to post.
     * @param id  Id passed back to the share callback.
     * @param exit Should return with error without asking for permission.
     */
    public void postToWall(final String message, final int id, final boolean exit) {
        // exit marks a retry: with true, any error ends the attempt without asking for permissions
        // or reopening the session.
        if (mIsSender && isPostingAllowed()) {
            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Try to post on the wall");

                    // With no session nothing is posted and no callback is notified.
                    if (mSession != null) {
                        Log.d(TAG, "Session: " + mSession.toString());

                        // The request runs on a worker thread, since the runnable runs on the main
                        // thread, which does not wait for it.
                        Thread th = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // A plain status update with the message text, sent through
                                // mSession.
                                Request request = Request.newStatusUpdateRequest(
                                        mSession, message,
                                        new Request.Callback() {
                                            @Override
                                            public void onCompleted(final Response response) {
                                                Log.d(TAG, "Response: " + response.toString());
                                                
                                                // No error falls through to the success notification
                                                // below; each error branch returns before it.
                                                FacebookRequestError error = response.getError();
                                                
                                                if (null == error) {
                                                    // No errors
                                                }
                                                else {
                                                    // Check if session is dead
                                                    if (exit) {
                                                        // exit true means this is already a retry, so the
                                                        // attempt stops without notifying the callback.
                                                        return;
                                                    }
                                                    else if (error.getCategory() == Category.AUTHENTICATION_REOPEN_SESSION) {
                                                        // The session is closed and dropped, so share finds
                                                        // no open session and builds and opens a new one.
                                                        mSession.close();
                                                        mSession = null;

                                                        // share starts over from the top, so its postToWall
                                                        // runs again with exit false.
                                                        share(message, id);
                                                        return;
                                                    }
                                                    else if (error.getCategory() == Category.PERMISSION) {
                                                        // A permission error requests publish_actions, then
                                                        // posts again with exit true, so a second permission
                                                        // error stops instead of asking again.
                                                        Log.d(TAG, "Try to get new permissons");

                                                        final Session.NewPermissionsRequest
                                                            permissionRequest = new Session.NewPermissionsRequest(
                                                                              getGameActivity().getActivity(),
                                                                              new ArrayList<String>(Arrays.asList(PUBLISH_PERMISSION)));

                                                        mSession.addCallback(new Session.StatusCallback() {
                                                            @Override
                                                            public void call(final Session session,
                                                                             final SessionState state,
                                                                             final Exception exception) {
                                                                Log.d(TAG, "Request callback: "
                                                                           + session.toString());

                                                                // The callback removes itself first, so one status
                                                                // change triggers one retry.
                                                                mSession.removeCallback(this);

                                                                postToWall(message, id, true);
                                                            }
                                                        });

                                                        // The request's status change reaches the callback
                                                        // added above, which must be registered before this
                                                        // call so it sees the result.
                                                        mSession.requestNewPublishPermissions(permissionRequest);

                                                        return;
                                                    }

                                                    // Any other error: nothing was shared
                                                    return;
                                                }

                                                // Reached only when error is null; the share
                                                // callback gets the caller's id.
                                                if (mFacebookCallback != null) {
                                                    mFacebookCallback.onMessageShared(id, getTelvinixTools().getId());
                                                }
                                            }
                                        });
                                // executeAndWait blocks only this worker thread; the main-thread
                                // runnable has already returned.
                                request.executeAndWait();
                            }
                        });

                        // postToWall returns without waiting, so callers learn the outcome only
                        // through onMessageShared.
                        th.start();
                    }
                }
            };

            getGameActivity().getCallback().postToMainThread(action);
        }
    }

    /**
     * Publish user's gaming activity to Open Graph Facebook widget.
     * 
     * @param appId       Id from Facebook.
     * @param actionId    Name of the action in Open Graph.
     * @param objectId    Id of an object.
     * @param usedWidget  Use the native Facebook widget or post.
     * @param properties  Custom properties to send.
     */
    public void shareGraph(final String appId, 
                           final String actionId,
                           final String objectId,
                           final boolean usedWidget,
                           final Map<String, String> properties) {
        // Both gates must hold; properties must be non-null, since both branches iterate over it.
        if (mIsSender && isPostingAllowed()) {
            Log.d(TAG, String.format("Try to post graph object '%s' with action '%s'",
                                      objectId,
                                      actionId));

            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    // For example, appId "game" and actionId "play" give the action type
                    // "game:play" and the post path "me/game:play".
                    final String openGraphAction = String.format("%s:%s", appId, actionId);
                    final String path = String.format("me/%s", openGraphAction);

                    // The native dialog is used only when requested and when the SDK reports the
                    // share dialog can be presented on this device; otherwise the action is posted
                    // directly.
                    if (usedWidget &&
                        FacebookDialog.canPresentShareDialog(getGameActivity().getActivity(), 
                            FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                        // Every entry of properties becomes a property of the action shown in the
                        // dialog.
                        OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);

                        for (Map.Entry<String, String> property : properties.entrySet()) {
                            action.setProperty(property.getKey(), property.getValue());
                        }

                        // The dialog gets the activity, the filled action, the "app:action" type
                        // and objectId as the builder's fourth argument.
                        FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(
                                getGameActivity().getActivity(),
                                action,
                                openGraphAction,
                                objectId)
                                .build();

                        // The helper tracks the pending dialog call, so handleActivityResult can
                        // deliver its result; mHelper is non-null because this is a sender.
                        mHelper.trackPendingDialogCall(shareDialog.present());
                    }
                    else {
                        // The fallback sends the properties as a graph object in a POST to
                        // "me/app:action" using mSession.
                        final OpenGraphObject graph = OpenGraphObject.Factory.createForPost(null);

                        for (Map.Entry<String, String> property : properties.entrySet()) {
                            graph.setProperty(property.getKey(), property.getValue());
                        }

                        Request request = Request.newPostRequest(mSession, 
                                                                 path, 
                                                                 graph,
                                                                 new Request.Callback() {
                            @Override
                            public void onCompleted(final Response response) {
                                // Only the response is logged; this path notifies no share
                                // callback.
                                Log.d(TAG, "Response: " + response.toString());
                            }
                        });

                        // executeAsync lets the SDK run the request in the background, so no
                        // worker thread is created here.
                        request.executeAsync();
                    }
                }
            };

            getGameActivity().getCallback().postToMainThread(action);
        }
    }

    /**
     * Requests permissions to post on user's wall.
     * 
     * @param permissions The list of permissions required.
     * @param callback    Who to notify after request is done.
     */
    private void requestPublishPermission(final String[] permissions, StatusCallback callback) {
        // mSession must be non-null. The callback is added before the request so it sees the
        // resulting state change; each caller's callback removes itself once it runs.
        if (mIsSender && isPostingAllowed()) {
            Log.d(TAG, "Try to get new permissons");

            final Session.NewPermissionsRequest
                request = new Session.NewPermissionsRequest(
                                  getGameActivity().getActivity(),
                                  new ArrayList<String>(Arrays.asList(permissions)));

            mSession.addCallback(callback);
            mSession.requestNewPublishPermissions(request);
        }
    }

    /**
     * Requests permissions to access user's data.
     * 
     * @param permissions The list of permissions required.
     * @param callback    Who to notify after request is done.
     */
    private void requestReadPermission(final String[] permissions, StatusCallback callback) {
        if (mIsSender && isPostingAllowed()) {
            Log.d(TAG, "Try to get new permissons");

            final Session.NewPermissionsRequest
                request = new Session.NewPermissionsRequest(
                                  getGameActivity().getActivity(),
                                  new ArrayList<String>(Arrays.asList(permissions)));

            mSession.addCallback(callback);
            mSession.requestNewReadPermissions(request);
        }
    }

    /**
     * Asks to get permissions.
     * 
     * @param path
     *            Path to image
     * @param message
     *            Message to post
     */
    private void requestPublishPermissionForPhoto(final String path, final String message, final int id, final boolean exit) {
        if (mIsSender && isPostingAllowed()) {
            // Asks for publish_actions and then retries the upload with the exit flag the caller
            // gave, which is always true here, so a second failure stops.
            requestPublishPermission(PUBLISH_PERMISSION, new Session.StatusCallback() {
                @Override
                public void call(final Session session,
                                 final SessionState state,
                                 final Exception exception) {
                    Log.d(TAG, "Request photo callback: "
                               + session.toString());

                    // Removing itself first keeps later state changes from uploading the same
                    // photo again.
                    mSession.removeCallback(this);

                    publishPhoto(path, message, id, exit);
                }
            });
        }
    }

    /**
     * Checks if we need to ask for permissions or not.
     * 
     * @return True if the session has all of the given permissions, false otherwise
     */
    private boolean checkPermissions(final String[] permissions) {
        // Returns true only when all listed permissions are in the session's granted list. Granted
        // [user_friends] checked against {publish_actions} returns false on the first entry.
        // Non-sender, disallowed or no session gives false; an empty array with a session gives
        // true.
        if (mIsSender && isPostingAllowed()) {
            if (mSession != null) {
                final List<String> facebookPermissions = mSession.getPermissions();

                Log.d(TAG, "Permissions: " + facebookPermissions.toString());

                for (int i = 0; i < permissions.length; i++) {
                    Log.d(TAG, "Check for permission: " + permissions[i] + ".");

                    if (!facebookPermissions.contains(permissions[i])) {
                        return false;
                    }
                    else {
                        Log.d(TAG, "Check for permission: " + permissions[i] + ". Success!");
                    }
                }

                return true;
            }
            else {
                Log.e(TAG, "Facebook session is null, can't get permissions!");
            }
        }

        return false;
    }

    /**
     * Tries to post a photo on a wall.
     * 
     * @param path
     *            Path to image
     * @param message
     *            Message to post
     */
    private void publishPhoto(final String path, final String message, final int id, final boolean exit) {
        if (mIsSender && isPostingAllowed()) {
            // The bitmap is loaded on the calling thread before anything is posted to the main
            // thread.
            final Bitmap image = Utils.getImageBitmap(path, getGameActivity().getActivity().getApplicationContext());

            if (null == image) {
                // Without a bitmap, the upload falls back to a text-only share of the message.
                share(message, id);
            }
            else {
                final Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        // A session lacking publish_actions asks for it on a first attempt and
                        // retries with exit true; a retry that still lacks it stops silently. A
                        // null mSession skips the check and goes straight to the upload branch.
                        if (mSession != null && !checkPermissions(PUBLISH_PERMISSION)) {
                            if (!exit) {
                                requestPublishPermissionForPhoto(path, message, id, true);
                            }
                        }
                        else {
                            // The upload runs on a worker thread, and the main-thread runnable
                            // returns without waiting.
                            Thread th = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Get photo ready
                                    Request request = Request.newUploadPhotoRequest(
                                            mSession, 
                                            image, 
                                            new Request.Callback() {
                                                @Override
                                                public void onCompleted(final Response response) {
                                                    Log.d(TAG, "Response: " + response.toString());
                                                    FacebookRequestError error = response.getError();
                                                    
                                                    if (null == error) {
                                                        // No errors
                                                    }
                                                    else {
                                                        // Reauth
                                                        if (exit) {
                                                            // A retry ends on any error without notifying the
                                                            // callback.
                                                            return;
                                                        }
                                                        else if (error.getCategory() == Category.AUTHENTICATION_REOPEN_SESSION) {
                                                            // The session is closed and dropped, so shareImage
                                                            // opens a new one and uploads again with exit false.
                                                            mSession.close();
                                                            mSession = null;

                                                            shareImage(path, message, id);
                                                            return;
                                                        }
                                                        else if (error.getCategory() == Category.PERMISSION) {
                                                            // A permission error asks for publish_actions and
                                                            // retries with exit true.
                                                            requestPublishPermissionForPhoto(path, message, id, true);
                                                            return;
                                                        }

                                                        // Any other error: nothing was shared
                                                        return;
                                                    }

                                                    if (mFacebookCallback != null) {
                                                        mFacebookCallback.onMessageShared(id, getTelvinixTools().getId());
                                                    }
                                                }
                                            });
                                    // The message is added to the request's own parameters after
                                    // creation and before execution, so it is sent with the upload
                                    // as the photo's caption.
                                    Bundle params = request.getParameters();
                                    params.putString("message", message);
                                    request.executeAndWait();
                                }
                            });

                            th.start();
                        }
                    }
                };

                getGameActivity().getCallback().postToMainThread(action);
            }
        }
    }

    /**
     * Shows a feed dialog posting a photo by its URL.
     * 
     * @param path A path to image.
     * @param message Message to post.
     * @param id Id passed back to the share callback.
     * @param exit Return when error is caught, or not.
     */
    private void publishPhotoURL(final String path, final String message, final int id, final boolean exit) {
        if (mIsSender && isPostingAllowed()) {
            // Both the message and the path are logged before the dialog is built.
            Log.w(TAG, message);
            Log.w(TAG, path);

            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    Log.d("FACEBOOK", "Post to Facebook!");

                    // The message fills both the name and the caption; the description is fixed
                    // and the picture is the given URL.
                    Bundle params = new Bundle();

                    params.putString("name", message);
                    params.putString("caption", message);
                    params.putString("description", "Example Games Studio");
                    // The link is built from the app's package name, so it points at this app's
                    // store page.
                    params.putString("link", "https://play.google.com/store/apps/details?id=" + getGameActivity().getActivity().getPackageName());
                    params.putString("picture", path);

                    // The dialog uses the SDK's active session rather than mSession.
                    WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
                            getGameActivity().getActivity(),
                            Session.getActiveSession(),
                            params)).setOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            // Only an error-free completion notifies the share callback; any error
                            // ends silently.
                            if ((error == null) && (mFacebookCallback != null)) {
                                mFacebookCallback.onMessageShared(id, getTelvinixTools().getId());
                            }
                        }
                    }).build();
                    feedDialog.show();
                }
            };
            getGameActivity().getCallback().postToMainThread(action);
        }
    }

    /**
     * Get friends of current user from Facebook.
     *
     * @return array of Map objects with friend's id and name.
     */
    public Object[] getFriends() {
        // Filled by the callback on a worker thread and read only after join, like the map in
        // getUserInfo.
        final ArrayList<HashMap<String, String>> friends = new ArrayList<HashMap<String, String>>();

        if (mIsSender) {
            if (!isLoggedIn()) {
                // login only posts a runnable, so the first call before login returns an empty
                // array.
                login();
                return friends.toArray();
            }

            // make request to the /me/friends API
            Request request = Request.newMyFriendsRequest(mSession, new Request.GraphUserListCallback() {
                @Override
                public void onCompleted(final List<GraphUser> users, final Response response) {
                    Log.d(TAG, response.toString());

                    // Each friend in an error-free response gets its own map, holding only the
                    // keys present.
                    if (users != null && response.getError() == null) {
                        for (GraphUser user : users) {
                            final HashMap<String, String> info = new HashMap<String, String>();

                            if (user.getId() != null) {
                                info.put(ID, user.getId());
                            }

                            if (user.getName() != null) {
                                String newName = null;
                                try {
                                    // Same UTF-8 to ISO-8859-1 conversion as in getUserInfo.
                                    byte[] bytes = user.getName().getBytes("UTF-8");
                                    newName = new String(bytes, "ISO-8859-1");

                                    info.put(NAME, newName);
                                }
                                catch (Exception e) {
                                    info.put(NAME, "");
                                }
                            }

                            // A friend whose user object has neither id nor name still adds an
                            // empty map.
                            friends.add(info);

                            Log.d(TAG, "Friend: " + user.toString());
                        }
                    }
                }
            });

            Bundle params = new Bundle();
            // Limits the returned fields to id and name; setParameters replaces the request's
            // parameters.
            params.putString("fields", "id, name");
            request.setParameters(params);

            // The calling thread waits in join for the whole friends request.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Request.executeAndWait(request);
                }
            });

            thread.start();

            try {
                thread.join();
            }
            catch (InterruptedException e) {
            }
        }

        // Each element is a HashMap with id and name. The array is empty for a non-sender, before
        // login, for a failed request or an interrupted wait.
        return friends.toArray();
    }

    /**
     * Request connect friends.
     * @param title       title for the invitation.
     * @param message     invitation message.
     * @param tag         tag passed back to the requests callback
     * @param suggestions array of ids suggested for the invitation
     */
    public void sendRequests(final String title, final String message, final String tag, final String[] suggestions) {
        // Both gates must hold; suggestions must be non-null, since TextUtils.join iterates over
        // it.
        if (mIsSender && isPostingAllowed()) {
            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    Bundle params = new Bundle();
                    params.putString("message", message);
                    params.putString("title", title);
                    // Ids are joined with commas: {"11", "22"} becomes "11,22".
                    params.putString("suggestions", TextUtils.join(",", suggestions));

                    WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getGameActivity().getActivity(),
                            Session.getActiveSession(),
                            params)).setOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            // Stays empty on an error or when no callback is set, and is passed to
                            // onRequestsSent either way.
                            ArrayList<String> to = new ArrayList<String>();

                            // Success needs no error and a "request" value; recipients are then
                            // read from the keys to[0], to[1] and so on.
                            if ((error == null) && (values.getString("request") != null)) {
                                Log.d(TAG, "Sent request: " + values.toString());

                                // No errors, we just need to get list of invited
                                // people
                                if (null != mFacebookCallback) {
                                    int toCount = 0;
                                    // For values holding to[0]="11" and to[1]="22" and no to[2],
                                    // the loop collects ["11", "22"] and stops at the first
                                    // missing key.
                                    String receiver = values.getString("to[" + toCount + "]");

                                    while (null != receiver) {
                                        to.add(receiver);

                                        toCount++;
                                        receiver = values.getString("to[" + toCount + "]");
                                    }
                                }
                            }
                            else {
                                if (error != null) {
                                    Log.d(TAG, "Sent request: " + error.toString());

                                    // Check for error
                                    // Probably session evapourated
                                    if (error instanceof FacebookServiceException) {
                                        // Only a FacebookServiceException carries a request error
                                        // to categorize; other errors are just logged.
                                        FacebookRequestError reqError = ((FacebookServiceException)error).getRequestError();

                                        if (reqError.getCategory() == Category.AUTHENTICATION_REOPEN_SESSION) {
                                            // logout posts its runnable only while still logged
                                            // in, and login posts its own after it; both run later
                                            // on the main thread in that order.
                                            logout();
                                            login();
                                        }
                                    }
                                }
                            }

                            if (null != mFacebookCallback) {
                                // Called for success and failure alike, with the caller's tag and
                                // an empty array when nothing was sent.
                                mFacebookCallback.onRequestsSent(to.toArray(), tag, getTelvinixTools().getId());
                            }
                        }
                    }).build();

                    // The window is made non-focusable before show so it can appear without taking
                    // focus while the fullscreen flags below are applied.
                    requestsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    requestsDialog.show();

                    // API 19 implementation of hiding bottom buttons.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        requestsDialog.getWindow().getDecorView()
                                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }

                    // Clearing the flag after show lets the dialog take focus and accept input.
                    requestsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            };
            getGameActivity().getCallback().postToMainThread(action);
        }
    }

    /**
     * Checks if we have the rights to post on a wall.
     * 
     * @return True if posting to wall is allowed, false otherwise
     */
    public boolean isPostingAllowed() {
        // Reports only the posting gate; posting methods check mIsSender as well.
        return mIsAllowed;
    }

    /**
     * Sets the rights to being able to post on a wall.
     * 
     * @param allowed True if posting to wall is allowed, false otherwise
     */
    public void allowPosting(boolean allowed) {
        // Changes only mIsAllowed, so it cannot enable posting for a non-sender instance, since
        // every posting method also checks mIsSender.
        mIsAllowed = allowed;
    }

    /** Opens game's Facebook page. */
    public void OpenPage() {
        // Opens the link from the config node, which is empty when the link attribute was absent.
        getTelvinixTools().openURL(mLink);
    }
}
