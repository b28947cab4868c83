/*
 * Lists Firebase analytics event names, each constant carrying the exact string sent, which getTag
 * and toString return. A static table maps a fixed set of show titles to hand-written tags.
 * getTagName joins a content item's title tag with a suffix the caller gives, such as the TAG_
 * constants, to build per-title event names. The table is filled once, when the enum class
 * initializes.
 */
package com.alroto.android.starzcommon.reporting.firebase;

import app.content.Content;

import java.util.Properties;

public enum FirebaseEvent {
    STARZ_APP_UPDATE("Starz_App_Update"),
    STARZ_APP_OPEN("Starz_App_Open"),
    STARZ_APP_LOGIN_SUCCESS("Starz_App_LoginSuccess"),
    STARZ_APP_SUB_RESTORE_START("Starz_App_SubRestoreStart"),
    STARZ_APP_SUB_ACCT_FAIL("Starz_App_SubAcctFail"),
    STARZ_APP_SUBSCRIPTION_PURCHASE("Starz_App_SubscriptionPurchase"),
    STARZ_APP_SUB_ACCT_EXISTS("Starz_App_SubAcctExists"),
    STARZ_APP_BUY_STARZ_BUTTON("Starz_App_BuyStarzButton"),
    STARZ_APP_START_FREE_TRIAL("Starz_App_StartFreeTrial"),
    STARZ_APP_HAVE_STARZ_BUTTON("Starz_App_HaveStarzButton"),
    STARZ_APP_RENEW_STARZ("Starz_App_RenewStarz"),
    STARZ_APP_ADD_PLAYLIST("Starz_App_AddPlaylist"),
    STARZ_APP_ADD_FAVORITES("Starz_App_AddFavorites"),
    STARZ_APP_ROOTED_DEVICE("Starz_App_RootedDevice"),
    STARZ_APP_SUBSCRIPTION_SUCCESS("Starz_App_SubscriptionSuccess"),
    STARZ_APP_STARTED_PLAYBACK("Starz_App_StartedPlayback"),
    STARZ_APP_CREATED_ACCOUNT("StarzApp_Account_Created_event"),
    STARZ_APP_ENTERED_EMAIL("StarzApp_Email_Entered_Flow_event"),
    STARZ_APP_PROFILE_FINISH_CREATE("StarzApp_Profile_Finish_create"),
    STARZ_APP_ENGAGED_CAROUSEL("Starz_App_Engaged_Carousel"),
    STARZ_APP_ENGAGED_CAROUSEL_POS_ONE("Starz_App_Engaged_Carousel_Pos_One"),
    STARZ_APP_PURCHASE_SELECTOR_CLOSE_BUTTON("Starz_App_PurchaseSelectorCloseButton"),
    STARZ_APP_PURCHASE_SELECTOR_BACK_BUTTON("Starz_App_PurchaseSelectorBackButton"),
    STARZ_APP_EMAIL_SCREEN_EXIT("Starz_App_EmailScreenExit"),
    STARZ_APP_LOGGED_IN_USER_PURCHASE_START("Starz_App_LoggedInUserPurchaseStart"),

    STARZ_APP_DOWNLOAD_STARTED("Starz_App_Download_Started"),
    STARZ_APP_DOWNLOAD_COMPLETED("Starz_App_Download_Completed"),
    STARZ_APP_DOWNLOAD_DELETED("Starz_App_Download_Deleted"),
    STARZ_APP_DOWNLOAD_EXPIRED("Starz_App_Download_Expired"),
    STARZ_APP_DOWNLOAD_ERROR("Starz_App_Download_Error"),

    STARZ_APP_DOWNLOAD_PLAYBACK_STARTED("Starz_App_Download_Playback_Started"),
    STARZ_APP_DOWNLOAD_PLAYBACK_COMPLETED("Starz_App_Download_Playback_Completed"),
    STARZ_APP_DOWNLOAD_PLAYBACK_TERMINATED("Starz_App_Download_Playback_Terminated"),
    STARZ_APP_DOWNLOAD_PLAYBACK_ERROR("Starz_App_Download_Playback_Error"),

    STARZ_APP_SPOOLUP_OPENED("Starz_App_Spoolup_Opened"),
    STARZ_APP_SPOOLUP_DISMISSED("Starz_App_Spoolup_Dismissed"),
    STARZ_APP_SPOOLUP_STARTED_TRAILER("Starz_App_Spoolup_Started_Trailer"),
    STARZ_APP_SPOOLUP_STARTED_PLAYBACK("Starz_App_Spoolup_Started_Playback"),

    STARZ_APP_PLAYBACK_COMPLETED("Starz_App_Playback_Completed"),

    STARZ_TV_START_FREE_TRIAL_BUTTON("Starz_Tv_StartFreeTrialButton"),
    STARZ_TV_EMAIL_ENTERED("Starz_Tv_EmailEntered"),
    STARZ_TV_PLAN_SELECTED("Starz_Tv_PlanSelected"),

    STARZ_TV_LOGIN_WITH_EMAIL("Starz_Tv_LoginWithEmail"),
    STARZ_TV_LOGIN_WITH_GOOGLE("Starz_Tv_LoginWithGoogle"),
    STARZ_TV_GET_NEW_CODE_BUTTON("Starz_Tv_GetNewCodeButton"),

    STARZ_TV_SCREEN_VIEW("Tv_Screen_");

    ;

    /**
     * Suffixes start with an underscore so they join a title tag cleanly: getTagName for "Power"
     * with TAG_LP gives "Starz_AppPower_LP".
     */
    public static final String TAG_LP = "_LP";
    public static final String TAG_SHARE = "_Share";
    public static final String TAG_PLAYLIST = "_Playlist";
    public static final String TAG_DOWNLOAD = "_Download";
    public static final String TAG_PLAY = "_Play";

    /**
     * Hand-written tags for known titles. Some drop words, so they differ from the generated form.
     */
    private static final String STARZ_APP_SPARTACUS = "Starz_AppSpartacus";
    private static final String STARZ_APP_OUTLANDER = "Starz_AppOutlander";
    private static final String STARZ_APP_BLACK_SAILS = "Starz_AppBlackSails";
    private static final String STARZ_APP_MAGIC_CITY = "Starz_AppMagicCity";
    private static final String STARZ_APP_SURVIVORS_REMORSE = "Starz_AppSurvivorsRemorse";
    private static final String STARZ_APP_BLUNT_TALK = "Starz_AppBluntTalk";
    private static final String STARZ_APP_WHITE_QUEEN = "Starz_AppWhiteQueen";
    private static final String STARZ_APP_DAVINCIS = "Starz_AppDaVincis";
    private static final String STARZ_APP_THE_MISSING = "Starz_AppTheMissing";
    private static final String STARZ_APP_POWER = "Starz_AppPower";
    private static final String STARZ_APP_GIRLFRIEND_EXP = "Starz_AppGirlfriendExp";
    private static final String STARZ_APP_ASH_EVIL_DEAD = "Starz_AppAshEvilDead";
    private static final String STARZ_APP_PARTY_DOWN = "Starz_AppPartyDown";
    private static final String STARZ_APP_FLESH_BONE = "Starz_AppFleshBone";

    private static final String SPARTACUS = "Spartacus";
    private static final String OUTLANDER = "Outlander";
    private static final String BLACK_SAILS = "Black Sails";
    private static final String MAGIC_CITY = "Magic City";
    private static final String SURVIVORS_REMORSE = "Survivor's Remorse";
    private static final String BLUNT_TALK = "Blunt Talk";
    private static final String WHITE_QUEEN = "The White Queen";
    private static final String DAVINCIS_DEMONS = "Da Vinci's Demons";
    private static final String MISSING = "The Missing";
    private static final String POWER = "Power";
    private static final String GIRLFRIEND_EXP = "The Girlfriend Experience";
    private static final String ASH_VS_EVIL_DEAD = "Ash vs Evil Dead";
    private static final String PARTY_DOWN = "Party Down";
    private static final String FLESH_AND_BONE = "Flesh And Bone";
    /**
     * Keyed by exact display title, so lookups are case-sensitive: "Power" matches and "power"
     * does not. It is filled once in the static block below.
     */
    private static Properties PLAY_CONTENT_TAG_MANAGER = new Properties();

    static {
        PLAY_CONTENT_TAG_MANAGER.setProperty(ASH_VS_EVIL_DEAD, STARZ_APP_ASH_EVIL_DEAD);
        PLAY_CONTENT_TAG_MANAGER.setProperty(BLACK_SAILS, STARZ_APP_BLACK_SAILS);
        PLAY_CONTENT_TAG_MANAGER.setProperty(BLUNT_TALK, STARZ_APP_BLUNT_TALK);
        PLAY_CONTENT_TAG_MANAGER.setProperty(DAVINCIS_DEMONS, STARZ_APP_DAVINCIS);
        PLAY_CONTENT_TAG_MANAGER.setProperty(GIRLFRIEND_EXP, STARZ_APP_GIRLFRIEND_EXP);
        PLAY_CONTENT_TAG_MANAGER.setProperty(MAGIC_CITY, STARZ_APP_MAGIC_CITY);
        PLAY_CONTENT_TAG_MANAGER.setProperty(OUTLANDER, STARZ_APP_OUTLANDER);
        PLAY_CONTENT_TAG_MANAGER.setProperty(POWER, STARZ_APP_POWER);
        PLAY_CONTENT_TAG_MANAGER.setProperty(SPARTACUS, STARZ_APP_SPARTACUS);
        PLAY_CONTENT_TAG_MANAGER.setProperty(SURVIVORS_REMORSE, STARZ_APP_SURVIVORS_REMORSE);
        PLAY_CONTENT_TAG_MANAGER.setProperty(WHITE_QUEEN, STARZ_APP_WHITE_QUEEN);
        PLAY_CONTENT_TAG_MANAGER.setProperty(MISSING, STARZ_APP_THE_MISSING);
        PLAY_CONTENT_TAG_MANAGER.setProperty(PARTY_DOWN, STARZ_APP_PARTY_DOWN);
        PLAY_CONTENT_TAG_MANAGER.setProperty(FLESH_AND_BONE, STARZ_APP_FLESH_BONE);
    }

    // known titles map to fixed tags, others become "Starz_App" plus the title without non-word characters
    public static String getTagName(Content content, String suffix) {
        // A null content yields null instead of a tag.
        if (null == content) {
            return null;
        }
        String tagForSuffix = null;
        String startPrefix = "Starz_App";
        String title = content.title;
        String key = title;
        // A table hit uses the stored tag as it is: "The White Queen" gives "Starz_AppWhiteQueen",
        // whereas the generated route would give "Starz_AppTheWhiteQueen".
        if ((title != null) && (PLAY_CONTENT_TAG_MANAGER.containsKey(title))) {
            key = PLAY_CONTENT_TAG_MANAGER.getProperty(title);
        } else {
            if ((title != null) && (title.length() > 0)) {
                // \w keeps letters, digits and underscores, so "Night & Day 2" becomes "NightDay2"
                // and then "Starz_AppNightDay2".
                key = title.replaceAll("[^\\w]", "");
            }
            // The prefix is added on both fallback paths. With a null title, string joining gives
            // "Starz_Appnull".
            key = startPrefix + key;
        }
        // The suffix is appended unchanged, and a null suffix adds the text "null".
        tagForSuffix = key + suffix;
        return tagForSuffix;
    }

    /**
     * Event name for this constant, set once by the constructor.
     */
    private String key = null;

    FirebaseEvent(String associatedWithTag) {
        key = associatedWithTag;
    }

    /**
     * Falls back to the constant's name. Every listed constant passes an explicit tag, so none of
     * them uses this constructor.
     */
    FirebaseEvent() {
        this.key = name();
    }

    public String getTag() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }

}
