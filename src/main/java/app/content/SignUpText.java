/*
 * Holds sign-up, free-trial, renewal and profile prompt texts, read from JSON key by key.
 * readFieldFrom maps each key through SignUpField to exactly one field, stores the value and
 * echoes it into out. bindExtra keys the entity by the primary tag of a LanguageTag.
 * unescapeNewlines turns escaped line breaks in a text into real ones.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import app.player.LanguageTag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class SignUpText extends JsonEntity {

    public final static Parcelable.Creator<SignUpText> CREATOR = new BaseModel.ModelCreator<>(SignUpText.class);

	public String subscribeText;
	public String bannerSubscribeText;
	/**
	 * Filled from the freeTrialWelcome key.
	 */
	public String welcome;
	/**
	 * Filled from signUpAuthed; the headline below comes from signUpHeadlineAuthed.
	 */
	public String neverHadSubscription;
	public String neverHadSubscriptionHeadline;
	public String welcomeHeadline;
	public String navSignUpButton;
	public String navAnaButton;
	public String storeFreeTrialSignUp;
	/**
	 * Filled from the noSignUp key; noSignupList below comes from noSignUpList.
	 */
	public String noSignup;
	/**
	 * Filled from freeTrialSignUpList.
	 */
	public String signupList;
	public String noSignupList;
	/**
	 * The only non-string field, read from showPurchaseTermSelector; it stays false until that key
	 * is read.
	 */
	public boolean showSelector;
	/**
	 * The JSON keys spell this and the selector headline as signUpHeadline and
	 * signUpHeadlineSelector, with a lower-case l.
	 */
	public String signUpHeadLine;
	public String signUpBody;
	public String signUpButton;
	public String signUpHeadLineSelector;
	public String signUpBodySelector;
	public String signUpButtonSelector;
	public String signUpHeadlinePassword;
	public String signUpBodyPassword;
	public String signUpButtonPassword;
	public String signUpHeadlineProfile;
	public String signUpBodyProfile;
	public String signUpButtonProfile;
	public String signUpHeadingRenew;
	public String signUpHeadlineRenew;
	public String signUpBodyRenew;
	public String signUpButtonRenew;
	public String signUpUrl;
	public String signUpUrlRenew;
	public String signUpPortraitUrlRenew;
	public String signUpHeadlineSni;
	public String signUpBodySni;
	public String signUpButtonSni;
	
	public String winbackLinkId;
	
	@Override
	public String getName() {
		// The subscribe text doubles as the entity's display name.
		return subscribeText;
	}
	
	public static String unescapeNewlines(String text) {
		// Replaces each two-character sequence of backslash and n with a real line break, so text
		// holding Hello followed by backslash-n and World becomes two lines. Null stays null, and
		// other escapes are left alone.
		return text == null ? null : text.replace("\\n", "\n");
	}

    /**
     * Each constant maps one JSON key to one field. Several keys differ from the field names, so
     * trace a value by its key string, not by its field name.
     */
    public enum SignUpField implements BaseModel.Tagged {
        SubscribeText("subscribeText"),
        BannerSubscribeText("bannerSubscribeText"),
        Welcome("freeTrialWelcome"),
        NeverHadSubscription("signUpAuthed"),
        NeverHadSubscriptionHeadline("signUpHeadlineAuthed"),
        StoreFreeTrialSignUp("storeFreeTrialSignUp"),
        SignupList("freeTrialSignUpList"),
        NoSignupList("noSignUpList"),
        WelcomeHeadline("welcomeHeadline"),
        NavAnaButton("navAnaButton"),
        NavSignUpButton("navSignUpButton"),
        SignUpHeadLine("signUpHeadline"),
        SignUpBody("signUpBody"),
        SignUpButton("signUpButton"),
        SignUpHeadLineSelector("signUpHeadlineSelector"),
        SignUpBodySelector("signUpBodySelector"),
        SignUpButtonSelector("signUpButtonSelector"),
        SignUpHeadlinePassword("signUpHeadlinePassword"),
        SignUpBodyPassword("signUpBodyPassword"),
        SignUpButtonPassword("signUpButtonPassword"),
        SignUpHeadlineProfile("signUpHeadlineProfile"),
        SignUpBodyProfile("signUpBodyProfile"),
        SignUpButtonProfile("signUpButtonProfile"),
        SignUpHeadingRenew("signUpHeadingRenew"),
        SignUpHeadlineRenew("signUpHeadlineRenew"),
        SignUpBodyRenew("signUpBodyRenew"),
        SignUpButtonRenew("signUpButtonRenew"),
        SignUpUrl("signUpUrl"),
        SignUpUrlRenew("signUpUrlRenew"),
        SignUpPortraitUrlRenew("signUpPortraitUrlRenew"),
        SignUpHeadlineSni("signUpHeadlineSni"),
        SignUpBodySni("signUpBodySni"),
        SignUpButtonSni("signUpButtonSni"),
        NoSignup("noSignUp"),
        ShowSelector("showPurchaseTermSelector"),
        WinbackLinkId("winbackLinkId");


        public final String key;
        SignUpField(String key) { this.key = key; }
        @Override public String getTag() { return key; };
        /**
         * Key-to-constant lookup; a key missing from it makes readFieldFrom return false before
         * anything is read.
         */
        public static final Map<String, SignUpField> byKey = BaseModel.indexByTag(values());
    }

    @Override
    public boolean readFieldFrom(String key, JsonReader json, Object value, HashMap out, boolean reload, boolean clear) throws IOException, InstantiationException, IllegalAccessException {
        SignUpField field = SignUpField.byKey.get(key);

        // Neither reload nor clear is read here.
        if (field == null) {
			return false;
		}

        // Every SignUpField constant has a case, so the switch needs no default and any key found
        // in byKey returns true. Each case passes the reader, the reader-less value and the
        // current field to the shared helper, then assigns the result to both the field and value,
        // so out sees what was stored.
        switch (field) {
        case SubscribeText:
            value = subscribeText = BaseModel.readStringOr(json, value, subscribeText);
			break;
        case BannerSubscribeText:
            value = bannerSubscribeText = BaseModel.readStringOr(json, value, bannerSubscribeText);
            break;
		case Welcome:
			value = welcome = BaseModel.readStringOr(json, value, welcome);
			break;
		case NeverHadSubscription:
			value = neverHadSubscription = BaseModel.readStringOr(json, value, neverHadSubscription);
			break;
		case NeverHadSubscriptionHeadline:
			value = neverHadSubscriptionHeadline = BaseModel.readStringOr(json, value, neverHadSubscriptionHeadline);
			break;
		case StoreFreeTrialSignUp:
			value = storeFreeTrialSignUp = BaseModel.readStringOr(json, value, storeFreeTrialSignUp);
			break;
		case SignupList:
			value = signupList = BaseModel.readStringOr(json, value, signupList);
			break;
		case NoSignupList:
			value = noSignupList = BaseModel.readStringOr(json, value, noSignupList);
			break;
		case WelcomeHeadline:
			value = welcomeHeadline = BaseModel.readStringOr(json, value, welcomeHeadline);
			break;
		case NavAnaButton:
			value = navAnaButton = BaseModel.readStringOr(json, value, navAnaButton);
			break;
		case NavSignUpButton:
			value = navSignUpButton = BaseModel.readStringOr(json, value, navSignUpButton);
			break;
		case SignUpHeadLine:
			value = signUpHeadLine = BaseModel.readStringOr(json, value, signUpHeadLine);
			break;
		case SignUpBody:
			value = signUpBody = BaseModel.readStringOr(json, value, signUpBody);
			break;
		case SignUpButton:
			value = signUpButton = BaseModel.readStringOr(json, value, signUpButton);
			break;
		case SignUpHeadLineSelector:
			value = signUpHeadLineSelector = BaseModel.readStringOr(json, value, signUpHeadLineSelector);
			break;
		case SignUpBodySelector:
			value = signUpBodySelector = BaseModel.readStringOr(json, value, signUpBodySelector);
			break;
		case SignUpButtonSelector:
			value = signUpButtonSelector = BaseModel.readStringOr(json, value, signUpButtonSelector);
			break;
		case SignUpHeadlinePassword:
			value = signUpHeadlinePassword = BaseModel.readStringOr(json, value, signUpHeadlinePassword);
			break;
		case SignUpBodyPassword:
			value = signUpBodyPassword = BaseModel.readStringOr(json, value, signUpBodyPassword);
			break;
		case SignUpButtonPassword:
			value = signUpButtonPassword = BaseModel.readStringOr(json, value, signUpButtonPassword);
			break;
		case SignUpHeadlineProfile:
			value = signUpHeadlineProfile = BaseModel.readStringOr(json, value, signUpHeadlineProfile);
			break;
		case SignUpBodyProfile:
			value = signUpBodyProfile = BaseModel.readStringOr(json, value, signUpBodyProfile);
			break;
		case SignUpButtonProfile:
			value = signUpButtonProfile = BaseModel.readStringOr(json, value, signUpButtonProfile);
			break;
		case SignUpHeadingRenew:
			value = signUpHeadingRenew = BaseModel.readStringOr(json, value, signUpHeadingRenew);
			break;
		case SignUpHeadlineRenew:
			value = signUpHeadlineRenew = BaseModel.readStringOr(json, value, signUpHeadlineRenew);
			break;
		case SignUpBodyRenew:
			value = signUpBodyRenew = BaseModel.readStringOr(json, value, signUpBodyRenew);
			break;
		case SignUpButtonRenew:
			value = signUpButtonRenew = BaseModel.readStringOr(json, value, signUpButtonRenew);
			break;
		case SignUpUrl:
			value = signUpUrl = BaseModel.readStringOr(json, value, signUpUrl);
			break;
		case SignUpUrlRenew:
			value = signUpUrlRenew = BaseModel.readStringOr(json, value, signUpUrlRenew);
			break;
		case SignUpPortraitUrlRenew:
			value = signUpPortraitUrlRenew = BaseModel.readStringOr(json, value, signUpPortraitUrlRenew);
			break;
		case SignUpHeadlineSni:
			value = signUpHeadlineSni = BaseModel.readStringOr(json, value, signUpHeadlineSni);
			break;
		case SignUpBodySni:
			value = signUpBodySni = BaseModel.readStringOr(json, value, signUpBodySni);
			break;
		case SignUpButtonSni:
			value = signUpButtonSni = BaseModel.readStringOr(json, value, signUpButtonSni);
			break;
		case NoSignup:
			value = noSignup = BaseModel.readStringOr(json, value, noSignup);
			break;
		case ShowSelector:
			// The boxed result is unboxed into showSelector, and value then holds the stored
			// boolean.
			value = showSelector = BaseModel.readBoxedBooleanOr(json, value, showSelector);
			break;
		case WinbackLinkId:
			value = winbackLinkId = BaseModel.readStringOr(json, value, winbackLinkId);
			break;
		}

        // out receives the key even when the stored value is null.
        if (out != null) out.put(field.key, value);
        return true;
    }

	@Override
	public void bindExtra(Object extra) {
		// The id is the primary tag of the bound LanguageTag, so two tags with the same primary
		// tag share one id.
		this.id = ((LanguageTag)extra).primaryTag();
	}
}
