/*
 * Reports app events by forwarding each call to the BaseFirebase singleton, through one
 * process-wide instance of a subclass. initialize builds that subclass reflectively once, and
 * getInstance hands it out afterwards, returning null before then. Content-view and search reports
 * are checked against the last page tag and the last search text kept on that instance, so
 * back-to-back duplicates are sent only once.
 */
package com.alroto.android.starzcommon.reporting.fabric;

import android.app.Application;
import android.content.Context;

import app.content.Content;

import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;

public abstract class BaseFabricReporter {
    protected final String TAG = AppUtil.describeObject(this);

    private static final String STAG = "BaseFabric";
    protected boolean isApiKeyLocal = false;

    private static BaseFabricReporter helper;

    /**
     * Synchronized on the class. When isApiKeyLocal is set on the instance, prepare runs again on
     * every call before the instance is returned.
     */
    public static synchronized BaseFabricReporter getInstance() {
        if ((helper != null) && (helper.isApiKeyLocal)) {
            helper.prepare();
        }
        return helper;
    }

    /**
     * Does nothing once an instance exists, so the first caller's class wins. The subclass needs a
     * public constructor taking Application, because getConstructor finds only public ones. A
     * missing constructor, or one that throws, surfaces as a RuntimeException that wraps the
     * cause.
     */
    public static <T extends BaseFabricReporter> void initialize(Application application, Class<T> eventCls) {
        if (getInstance() != null) {
            return;
        }

        try {
            helper = eventCls.getConstructor(Application.class).newInstance(application);
            helper.prepare();
        } catch (Exception e) {
            throw new RuntimeException("DEV ERROR", e);
        }
    }

    protected final Application app;
    protected final Context appContext;

    public BaseFabricReporter(Application application) {
        app = application;
        appContext = app.getApplicationContext();
    }

    private void prepare() {
    }

    private static final String CUSTOM_START_SIGNUP = "Start Signup";

    public void sendStartCheckoutEvent() {
        BaseFirebase.getInstance().sendCheckoutEvent();
    }

    public static final String SIGN_UP_METHOD_AFFILIATE = "Affiliate";
    public static final String SIGN_UP_METHOD_OTT = "OTT";

    public void sendSignUpEvent(String name) {
        BaseFirebase.getInstance().sendSignUpEvent(name);
    }

    private static final String CUSTOM_PLAY_CONTENT = "Play Content";
    private static final String CONTENT_NAME_ATTRIBUTE = "contentName";
    private static final String CONTENT_ID_ATTRIBUTE = "contentId";

    /**
     * Tag of the last page reported. It starts null, so the first tagged page always goes through.
     */
    private String currentPage;

    public void sendContentViewEvent(EventStreamScreen action, Content content) {
        // The check keys on the screen's tag, but the name sent is the content's name. With
        // currentPage "Home", a call tagged "home" is dropped because the match ignores case,
        // while one tagged "Detail" is recorded and then reported.
        String currentPageName = action.getTag();
        if (currentPageName == null) {
            return;
        }
        // report only when the page changes
        if ((currentPage != null) && (currentPage.equalsIgnoreCase(currentPageName)))
            return;
        currentPage = currentPageName;
        String pageName = content.getName();
        sendContentViewEvent(pageName);
    }

    public void sendContentViewEvent(String pageName) {
        BaseFirebase.getInstance().sendContentViewEvent(pageName);
    }

    public void sendLoginSuccessEvent() {
        BaseFirebase.getInstance().sendLoginSuccessEvent();
    }

    private String currentSearch;

    /**
     * Texts shorter than two characters are ignored: "a" is dropped and "ab" is sent. A following
     * "AB" is dropped as the same search, since the match ignores case.
     */
    public void sendSearchEvent(String text) {
        if ((text == null) || (text.length() < 2)) {
            return;
        }
        // report only when the search text changes
        if ((currentSearch != null) && (currentSearch.equalsIgnoreCase(text)))
            return;
        currentSearch = text;
        BaseFirebase.getInstance().sendSearchEvent(text);
    }

    public void sendShareEvent(String contentType, String button) {
        BaseFirebase.getInstance().sendShareEvent(contentType, button);
    }

    public void sendPurchaseEvent() {
        BaseFirebase.getInstance().sendPurchaseEvent();
    }

}
