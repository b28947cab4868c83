/*
 * Parses the user-account JSON response into profile, contact, subscription and receipt fields.
 * readField dispatches on the UserField tag index, walking nested arrays and objects inline, while
 * the current and previous subscription blocks go into shared UserSubscription models kept under
 * the keys "current" and "previous" through BaseModel.getOrCreate. receiptStatus then picks which
 * of those applies: 999 selects current, 3 selects none unless an active lookup is asked for, and
 * any other value falls back to previous. The getters derive display values from that choice, and
 * invalidate and clearAccount reset the fields.
 */
package app.content;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.thread.ApiRequest;

import app.billing.BillingPeriod;
import app.request.AccountDetailsRequest;
import app.request.UserAccountRequest;
import app.request.UserInfoRequest2;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public final class UserAccount extends BaseModel {

    public static final Parcelable.Creator<UserAccount> CREATOR = new ModelCreator<UserAccount>(UserAccount.class);

    /**
     * Lower-cased, non-empty entries of linkedOAuthAccounts; readField and clearAccount both
     * change it only while holding the list's own lock.
     */
    public final ArrayList<String> oauthLinked = new ArrayList<String>();
    public String userId;
    public int accountId;
    public String name;
    public String fullName;
    public String email;
    public boolean isRegistered;
    public String provider = null;
    public String sku;
    public String providerPrevious = null;
    public String skuPrevious;
    public String resumeDate;

    public String giftCardsEndsAt = null;
    public String giftCardRedeemValue = null;

    /**
     * Replaced as a whole each time a contactDetails array is read.
     */
    public final ArrayList<Contact> contacts = new ArrayList<Contact>();

    @Deprecated
    public String validTo = null;
    public String lastValidated = null;
    @Deprecated
    public int receiptVerificationStatus = -1;
    /**
     * -1 until a receiptVerifierStatus is read; the values 999, 3, 37 and 41 steer
     * resolveSubscriptionInfo, getSubscriptionDetails and getResumeDate.
     */
    public int receiptStatus = -1;
    public String receiptStatusText = null;

    public enum UserField implements Tagged {
        UID("userID"),
        ID("id"),
        Email("emailAddress"),
        Name("name"),
        FullName("fullName"),
        IsRegistered("isAccountRegistered"),

        ActiveProfile("profile"),

        Contact("contactDetails"),
        Preferences("preferences"),
        PreferencesExtended("extendedPreferences"),
        Contact_ZipCode("zipCode"),
        Contact_Phone("phoneNumber"),

        SubscriptionInfo("subscriptionInfo"),
        SubscriptionInfoPrevious("previousSubscriptionInfo"),
        Provider("subscriptionType"),
        Sku("storeProductId"),
        ProviderPrevious("previousSubscriptionType"),
        SkuPrevious("previousStoreProductId"),

        LastValidated("lastValidated"),

        ValidTo("validTo"),

        Receipt_Verification_Status("verificationStatus"),
        Receipt_Status("receiptVerifierStatus"),
        Receipt_Status_text("receiptVerifierStatusDescription"),

        DunningPeriod("isInDunningPeriod"),
        ResumeDate("resumeSubscriptionDate"),
        OAuth_linked("linkedOAuthAccounts"),

        // Recurly GiftCard
        Recurly("recurlySubDetails"),
        Recurly_GiftValue("giftCardRedeemValue"),
        Recurly_GiftValidTo("giftCardsEndsAt")

        ;

        /**
         * Also holds the nested keys such as zipCode, giftCardRedeemValue and isInDunningPeriod;
         * at top level these fall to the default case of readField and are reported as not read.
         */
        public static final Map<String, UserField> byTag = BaseModel.indexByTag(UserField.values());

        public final String tag;

        @Override
        public String getTag() {
            return tag;
        }

        UserField(String tag) {
            this.tag = tag;
        }
    }

    public UserProfile activeProfile;

    /**
     * One entry of the contactDetails array; only zipCode and phoneNumber are taken from it.
     */
    public final class Contact {
        public String zipCode;
        public String phoneNumber;
    }

    @Override
    public boolean readField(JsonReader reader, String field) throws IOException, InstantiationException, IllegalAccessException {
        final UserField fieldData = UserField.byTag.get(field);

        if (fieldData == null) {
            return false;
        }

        boolean read = true;

        switch (fieldData) {
            case UID:
                userId = readString(reader, userId);
                break;
            case ID:
                accountId = readInt(reader, accountId);
                break;
            case Email:
                email = readString(reader, email);
                break;
            case Name:
                name = readString(reader, name);
                break;
            case FullName:
                fullName = readString(reader, fullName);
                break;
            case IsRegistered:
                isRegistered = readBoolean(reader, isRegistered);
                break;
            case ActiveProfile:
                activeProfile = JsonEntity.parseObject(reader, UserProfile.class, false, false, null);
                break;

            case Contact:
                // The contact list is cleared before the first element, so an empty array leaves
                // no contacts.
                reader.beginArray();

                // Marks whether the current nested value was consumed; any value not consumed is
                // skipped so the reader stays aligned on the next name.
                boolean _read = false;
                contacts.clear();
                while (reader.hasNext()) {
                    Contact contact = new Contact();
                    reader.beginObject();

                    while (reader.hasNext()) {
                        field = reader.nextName();

                        _read = true;
                        final UserField contactInfoField = UserField.byTag.get(field);
                        if (contactInfoField != null) {
                            switch (contactInfoField){
                                case Contact_ZipCode:
                                    contact.zipCode = readString(reader, contact.zipCode);
                                    break;
                                case Contact_Phone:
                                    contact.phoneNumber = readString(reader,  contact.phoneNumber);
                                    break;
                                default:
                                    _read = false;
                            }
                        } else {
                            _read = false;
                        }
                        if (!_read) {
                            reader.skipValue();
                        }
                    }

                    // The inner loop ends when the object has no more names; skipObject then
                    // finishes it before the next array element is read.
                    skipObject(reader);

                    contacts.add(contact);
                }

                skipArray(reader);
                break;
            case Preferences:
            case PreferencesExtended:
                // Both keys share one format, an array of objects with name, enabled and value,
                // and the results are written into the Preference enum constants, which are shared
                // by every account, not into this instance.
                reader.beginArray();

                while (reader.hasNext()) {
                    Preference preference = null;
                    String value = null;
                    Boolean enabled = null;

                    reader.beginObject();

                    while (reader.hasNext()) {
                        field = reader.nextName();

                        if(field.equalsIgnoreCase("name")) {
                            String name = readString(reader, "");

                            // The name is matched case-insensitively against each tag, so
                            // "newsletter" finds Newsletter and "preferredLocale" finds
                            // PreferredLocale; an unknown name leaves null and the whole entry is
                            // dropped.
                            preference = null;

                            for(Preference pref : Preference.values())
                                if(pref.tag.equalsIgnoreCase(name)) {
                                    preference = pref;
                                    break;
                                }
                        } else if(field.equalsIgnoreCase("enabled"))
                            enabled = readBoolean(reader, false);
                        else if(field.equalsIgnoreCase("value"))
                            value = readString(reader, null);
                        else
                            reader.skipValue();
                    }

                    skipObject(reader);

                    // Only the values present in the entry overwrite the constant, so a missing
                    // "enabled" keeps whatever was set earlier.
                    if(preference != null) {
                        if(enabled != null)
                            preference.enabled = enabled;
                        if(value != null)
                            preference.value  = value;
                    }
                }

                skipArray(reader);
                break;
            case SubscriptionInfo:
                // The subscription block is read into the shared model under "current";
                // "previousSubscriptionInfo" below goes to "previous" in the same way.
                BaseModel.readModel(reader, (UserSubscription) BaseModel.getOrCreate(null, UserSubscription.class, "current", true));
                break;
            case SubscriptionInfoPrevious:
                BaseModel.readModel(reader, (UserSubscription) BaseModel.getOrCreate(null, UserSubscription.class, "previous", true));
                break;
            case Provider:
                provider = readString(reader, provider);
                break;
            case Sku:
                sku = readString(reader, sku);
                break;
            case ProviderPrevious:
                providerPrevious = readString(reader, providerPrevious);
                break;
            case SkuPrevious:
                skuPrevious = readString(reader, skuPrevious);
                break;
            case LastValidated:
                lastValidated = readString(reader, lastValidated);
                break;
            case ValidTo:
                validTo = readString(reader, validTo);
                break;
            case Receipt_Verification_Status:
                receiptVerificationStatus = readInt(reader, receiptVerificationStatus);
                break;
            case Receipt_Status:
                receiptStatus = readInt(reader, receiptStatus);
                break;
            case Receipt_Status_text:
                receiptStatusText = readString(reader, receiptStatusText);
                break;
            case ResumeDate:
                resumeDate = readString(reader, resumeDate);
                break;
            case OAuth_linked:
                // The list is emptied and refilled under its own lock, matching clearAccount.
                synchronized(oauthLinked) {
                    oauthLinked.clear();
                    // A JSON null is consumed and leaves the list empty; the break leaves the
                    // switch with read still true.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        break;
                    }

                    reader.beginArray();
                    while (reader.hasNext()) {
                        String url = reader.nextString();
                        // Empty strings are dropped and the rest lower-cased in the default
                        // locale.
                        if (!android.text.TextUtils.isEmpty(url))
                            oauthLinked.add(url.toLowerCase());
                    }
                    skipArray(reader);
                }
                break;
            case Recurly:
                // A null recurlySubDetails is consumed and the gift-card fields keep their
                // previous values.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    break;
                }

                reader.beginObject();
                while (reader.hasNext()) {
                    field = reader.nextName();

                    // Nested keys are compared with the constants' tags directly; any other key is
                    // skipped.
                    if (UserField.Recurly_GiftValue.getTag().equals(field)) {
                        giftCardRedeemValue = readString(reader, giftCardRedeemValue);
                    } else if (UserField.Recurly_GiftValidTo.getTag().equals(field)) {
                        giftCardsEndsAt = readString(reader, giftCardsEndsAt);
                    } else {
                        reader.skipValue();
                    }
                }
                skipObject(reader);
                break;
            default:
                read = false;
        }
        return read;
    }

    @Override
    public void finishUpdate() {
        toString();
    }

    /**
     * Each constant carries mutable enabled and value fields shared process-wide; the tag defaults
     * to the constant's own name when none is given.
     */
    public enum Preference {
        Newsletter(null),
        Promotions(null),
        Survey(null),
        EpisodeAutoPlay(null),
        AcceptedCookies(null),
        CommunicationLanguage(null),
        PreferredLocale("preferredLocale"),
        ;

        public final String tag;

        public Boolean enabled;
        public String value;

        Preference(String tag) {
            if(tag == null)
                this.tag = name();
            else
                this.tag = tag;
        }
    }

    /**
     * Returns "" when the name is null, empty, or the text "null" in any case and with surrounding
     * spaces, so " NULL " gives ""; the two getters below apply the same rule.
     */
    public String getName() {
        return !TextUtils.isEmpty(this.name) && !this.name.trim().equalsIgnoreCase("null") ? this.name : "";
    }

    public String getEmail() {
        return !TextUtils.isEmpty(this.email) && !this.email.trim().equalsIgnoreCase("null") ? this.email : "";
    }

    public String getFullName() {
        return !TextUtils.isEmpty(this.fullName) && !this.fullName.trim().equalsIgnoreCase("null") ? this.fullName : "";
    }


    /**
     * Returns -1 when giftCardsEndsAt is missing or does not parse, otherwise whole days left
     * rounded down: 36 hours left gives 129600000 / 86400000 = 1, while exactly 24 hours or less,
     * or a past date, gives 0.
     */
    public int getGiftCardDaysLeft() {
        if (BaseModel.parseDate(this.giftCardsEndsAt,null) == null) return -1;
        final long lTimeToGo = BaseModel.parseDate(this.giftCardsEndsAt,null).getTime() - System.currentTimeMillis();

        if (lTimeToGo > 86400000L) {
            return (int) (lTimeToGo / 86400000L);
        } else {
            return 0;
        }
    }

    /**
     * Looks up the plan by sku and provider of the current subscription for status 999, of the
     * previous one for any status except 3, and returns null for 3; any exception during lookup
     * also yields null.
     */
    public SubscriptionPlan getSubscriptionDetails() {
        if (this.receiptStatus == 999) {
            final String _sku = this.sku;
            final String _provider = this.provider;
            SubscriptionPlan plan = null;

            try {
                plan = JsonEntity.getOrCreate(SubscriptionPlan.buildLookupKey(_sku, _provider), SubscriptionPlan.class, null, false);
            }
            catch (Exception e) {

            }

            return plan;
        }

        else if (this.receiptStatus == 3) {
            return null;
        }

        else {

            // fall back to the previous subscription
            final String _sku = this.skuPrevious;
            final String _provider = this.providerPrevious;
            SubscriptionPlan plan = null;

            try {
                plan = JsonEntity.getOrCreate(SubscriptionPlan.buildLookupKey(_sku, _provider), SubscriptionPlan.class, null, false);
            }
            catch (Exception e) {

            }

            return plan;
        }
    }

    /**
     * Uses the gateway of the non-active subscription choice; "Affiliate" in any case maps to the
     * affiliate tag, any other value including "" maps to the email tag, and null comes back only
     * when no subscription applies.
     */
    public String getAuthMethodTag() {
        final String sub = getSubscriptionProvider(false);
        if (sub != null) {
            if (sub.equalsIgnoreCase("Affiliate")) {
                return EventStreamProperty.auth_method_affiliate.getTag();
            } else {
                return EventStreamProperty.auth_method_email.getTag();
            }
        } else {
            return null;
        }
    }

    /**
     * A resume date is reported only for receipt statuses 37 and 41; for those it is null when
     * resumeDate is missing or does not parse.
     */
    public Date getResumeDate() {
        if ((this.receiptStatus == 37) || (this.receiptStatus == 41)) {
            return BaseModel.parseDate(this.resumeDate, null);
        } else {
            return null;
        }
    }

    /**
     * Returns "" when getResumeDate gives null, otherwise the date in the caller's format.
     */
    public String formatResumeDate(SimpleDateFormat sdf) {
        Date resume = getResumeDate();
        return (resume != null) ? sdf.format(resume) : "";
    }

    /**
     * With term NA the raw terms string is returned; otherwise the first product tag of the
     * billing period.
     */
    public String getProductSku() {
        final UserSubscription subsInfo = resolveSubscriptionInfo(false);
        if (subsInfo == null) return null;
        return subsInfo.term == BillingPeriod.NA ? subsInfo.terms : subsInfo.term.productTags.get(0);
    }

    @Override
    public String toString(){
        return "UserAccount{" +
                " " +
                ", receipt:[status:"+receiptStatus+"," + receiptStatusText +"]" +
                "  " +
                ", oauthLinked : " + oauthLinked +
                " " +
                ", uid:" + userId +
                " , id:" + accountId +
                " , active:" + activeProfile +
                " , sku:" + sku +
                " , provider:" + provider +
                " , subscriptionInfo:" + (UserSubscription) BaseModel.getOrCreate(null, UserSubscription.class, "current", false) +
                " , skuP:" + skuPrevious +
                " , providerP:" + providerPrevious +
                " , subscriptionInfoP:" + (UserSubscription) BaseModel.getOrCreate(null, UserSubscription.class, "previous", false) +
                " ,, name:" + name+","+getName() +
                " ,, fullName:" + fullName+"" +
                " ,, email:" + email+"" +
                " ,,, remains:" + extras +
                '}';
    }

    /**
     * The name of the subscription that applies (see resolveSubscriptionInfo), or null without one.
     */
    public String getPlanName() {
        final UserSubscription subscriptionInfo = resolveSubscriptionInfo(false);
        return subscriptionInfo == null ? null : subscriptionInfo.subscriptionName;
    }

    /**
     * Days of free trial of the subscription that applies, from its "freeTrial" value: a plain
     * number of days ("7") or an ISO-8601 period ("P7D", "P1W", "P1M"). 0 without a trial or when
     * the value cannot be read.
     */
    public int getTrialDays() {
        final UserSubscription subscriptionInfo = resolveSubscriptionInfo(false);
        final String trial = subscriptionInfo == null ? null : subscriptionInfo.freeTrialPeriod;
        if (trial == null || trial.trim().isEmpty()) return 0;
        // Accepts an optional P, then optional year, month and week counts, then an optional
        // number with optional D; "P1M" gives 30, "P1W" gives 7, "7" gives 7, "P1Y2M" gives 365 +
        // 60 = 425, and text such as "14 days" fails and gives 0.
        final java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("^P?(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D?)?$")
                .matcher(trial.trim().toUpperCase(java.util.Locale.US));
        if (!m.matches()) return 0;
        // Indexed like capture groups 1 to 4: a year counts as 365 days, a month as 30, a week as
        // 7.
        final int[] daysPer = {365, 30, 7, 1};
        int days = 0;
        for (int i = 0; i < daysPer.length; i++) {
            if (m.group(i + 1) != null) days += Integer.parseInt(m.group(i + 1)) * daysPer[i];
        }
        return days;
    }

    /**
     * null when no subscription applies, "" when it has no payment gateway, else the gateway.
     */
    public String getSubscriptionProvider(boolean fromPurchase) {
        final UserSubscription subscriptionInfo = resolveSubscriptionInfo(fromPurchase);

        if(subscriptionInfo == null)
            return null;

        return subscriptionInfo.paymentGateway == null ? "" : subscriptionInfo.paymentGateway;
    }

    /**
     * With addLogDelete true only the active profile is dropped; with false the identity, contact,
     * receipt, gift-card and OAuth fields are reset too, and receiptStatus -1 then makes
     * resolveSubscriptionInfo fall back to "previous".
     */
    public void clearAccount(final boolean addLogDelete) {

        if (!addLogDelete) {
            contacts.clear();
            fullName = null;
            userId = null;
            name = null;
            email = null;
            accountId = 0;
            providerPrevious = null;
            provider = null;
            skuPrevious = null;
            sku = null;

            giftCardRedeemValue = giftCardsEndsAt = validTo = lastValidated = null;
            receiptStatus = receiptVerificationStatus = -1;
            receiptStatusText = null;

            synchronized(oauthLinked) {
                oauthLinked.clear();
            }
            BaseModel.getOrCreate(null, UserSubscription.class, "previous", true);
            BaseModel.getOrCreate(null, UserSubscription.class, "current", true);
        }
        activeProfile = null;
    }

    @Override
    public void invalidate(Context context) {
        // Zeroing lastUpdated marks the model as needing a reload, and the full clear removes
        // every parsed value.
        lastUpdated = 0;
        clearAccount(false);
    }

    /**
     * With receiptStatus 3, active false returns null while active true falls back to "previous";
     * status -1 also falls back to "previous", 999 gives "current".
     */
    public UserSubscription resolveSubscriptionInfo(boolean active) {
        UserSubscription result = null;

        if (this.receiptStatus == 999) {
            result = (UserSubscription) BaseModel.getOrCreate(null, UserSubscription.class, "current", false);

        } else if (this.receiptStatus == 3 && !active) {
            return null;

        } else {
            // fall back to the previous subscription
            result = (UserSubscription) BaseModel.getOrCreate(null, UserSubscription.class, "previous", false);
        }

        return result;
    }

    /**
     * Throws unless isRequestFinishedAndParsed accepts the request; the message lists its finished
     * and startedParse flags and whether this model supports its class, or null for a null
     * request.
     */
    public void checkRequest(ApiRequest request) {
        if(!isRequestFinishedAndParsed(request))
            throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse/sameClass ? " + (request != null ? request.finished + "/" + request.startedParse + "/" + supportsRequest(request.getClass()) : null));
    }


    @Override
    public <R extends ApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        // Any of the three account-related request classes may fill this model.
        return requestClass.equals(UserInfoRequest2.class)
                || requestClass.equals(AccountDetailsRequest.class)
                || requestClass.equals(UserAccountRequest.class);
    }

}
