/*
 * Holds the signed-in user's entitlements, parental settings, subscription and caption language,
 * filled from a user-info JSON object. readField maps each name through UserInfoKey.BY_TAG to a
 * case. The "userAccount" object is parsed into the shared UserAccount, and lists are replaced
 * wholesale under their own monitors. Names with no case return false, so BaseModel.readModel
 * stores them in extras. invalidate and resetState clear every field and the account, and
 * canPlayProduct checks a product against the authorized providers or a developer override set.
 */
package app.content;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import app.player.LanguageTag;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ParentalControlRequest;
import com.alroto.android.starzcommon.thread.ParentalPinRequest;
import sd.DevSettings;
import app.analytics.ParamStore;
import app.types.Channel;
import app.types.SubscriptionType;
import app.request.UserInfoRequest2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

public final class UserInfo extends BaseModel {

    /**
     * The full authorization list; userProductIds holds only the providers of authorized entries.
     * Both are guarded by userProducts' monitor.
     */
    public final ArrayList<Authorization> userProducts = new ArrayList<Authorization>();
    public final HashSet<Channel> userProductIds = new HashSet<Channel>();
    
    /**
     * Replaced from "productsAvailable" under its own monitor.
     */
    public final ArrayList<Channel> products = new ArrayList<Channel>();

    /**
     * Replaced from "productsAllowedToPlay" under its own monitor.
     */
    public final ArrayList<Channel> productsPlayable = new ArrayList<Channel>();

    public Affiliate affiliate = null;
    
    public LanguageTag ccLanguage = LanguageTag.naTag;
    
    public boolean hasParentalControls;
    
    public boolean hasParentalPin = false;
    
    public String parentalControlsUrl;
    
    public final ArrayList<ParentalControl> parentalControls = new ArrayList<ParentalControl>();
    
    public SubscriptionType subscriptionType = SubscriptionType.NA;
    
    public String subscriptionExpiration = null;

    public ApiRequest.HeaderInfo accountRequest;
    /**
     * Rebuilt from the "metricsUserConfig" object by clearing params, putting each pair and
     * committing.
     */
    public final ParamStore metricsConfig = new ParamStore(); 

    
    public UserInfo() {
    }

    /**
     * Restores by id from ContentCache instead of reading fields from the parcel.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new ModelCreator<UserInfo>(UserInfo.class);
    /**
     * Returns the UserAccount created by getOrCreate for a null key; it is null only if that
     * creation fails.
     */
    public static UserAccount getAccount() {
    	BaseModel singleton = BaseModel.getSingleton();
    	return (UserAccount)singleton;
    }

	@Override
    public final boolean readField(JsonReader reader, String jsonName) throws IOException, InstantiationException, IllegalAccessException {
	    ArrayList<Authorization> authorizations = null;
        boolean readField = true;

		// BY_TAG ignores case, so any casing of a known name selects the same case.
		UserInfoKey fieldKey = UserInfoKey.BY_TAG.get(jsonName);
		if (fieldKey == null) {
		    Objects.toString(fieldKey);
		    readField = false;
		} else {
		    switch (fieldKey) {
    			case UserAccount:
                    // Fills the shared account in place; the returned value is ignored, and a JSON
                    // null leaves the account unchanged.
                    readModel(reader, getAccount());
    				break;
    			case UserProduct:
                    authorizations = JsonEntity.parseList(reader, Authorization.class, false, false, null);
                    // When parseList gives null, the previous authorizations and ids are kept.
                    if (authorizations != null) {
                        synchronized(userProducts) {
                            userProducts.clear();
                            userProducts.addAll(authorizations);
                            userProductIds.clear();
                            // Two authorized entries from one provider plus an unauthorized one
                            // from another give a set of one provider.
                            for (Authorization a : userProducts) {
                                if (a.authorized) {
                                    if(!userProductIds.contains(a.provider)) {
                                        userProductIds.add(a.provider);
                                    }
                                }
                            }
                            Objects.toString(userProducts);
                        }
                    }
    				break;
    			case Products: {
                    synchronized(products) {
                        products.clear();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // Each element must be a string, which Channel.fromString maps to a
                            // Channel.
                            products.add(Channel.fromString(reader.nextString()));
                        }
                        // The loop has read every element, so this only closes the array.
                        skipArray(reader);    
                    }
    				break;
                }
                case ProductsPlayable: {
    				synchronized(productsPlayable) {
                        productsPlayable.clear();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            productsPlayable.add(Channel.fromString(reader.nextString()));
                        }
                        skipArray(reader);    
                    }
                    break;
                }
                case Affiliate:
                    affiliate = JsonEntity.parseObject(reader, Affiliate.class, true, false, null);
                    break;
    			case ParentalControlPINSet:
    				this.hasParentalPin = readBoolean(reader, this.hasParentalPin);
    				break;
    			case ParentalControlsSet:
    				this.hasParentalControls = readBoolean(reader, this.hasParentalControls);
    				break;
    			case ParentalControlsUrl:
    				this.parentalControlsUrl = readString(reader, this.parentalControlsUrl);
    				break;
    			case SubscriptionType:
    				// A JSON null keeps the current tag, and a tag not in SubscriptionType.BY_TAG
    				// becomes NA.
    				String subType = readString(reader, subscriptionType.tag);
                    SubscriptionType subscriptionType = SubscriptionType.NA;
                    if (subType != null) {
                        subscriptionType = (SubscriptionType) SubscriptionType.BY_TAG.get(subType);
                        subscriptionType = ((subscriptionType == null) ? SubscriptionType.NA : subscriptionType);
                    } 
    				this.subscriptionType = subscriptionType;
    				break;
    			case ParentalControls: {
                    ArrayList<ParentalControl> pcs = JsonEntity.parseList(reader, ParentalControl.class, false, false, null);
                    if (pcs != null) {
                        synchronized(parentalControls) {
                            parentalControls.clear();
                            parentalControls.addAll(pcs);
                        }
                    }
                    break;
                }
                case MetricsConfig:
                    if (reader.peek() != JsonToken.NULL) {
                        reader.beginObject();
                        // The old built text, value and params are cleared so that only the pairs
                        // in this object remain; pairs with a null value are dropped.
                        this.metricsConfig.builtText = null;
                        this.metricsConfig.builtValue = null;
                        this.metricsConfig.params.clear();
                        while (reader.hasNext()) {
                            String key = reader.nextName();
                            String value = readString(reader, null);
                            if (key != null && value != null) {
                                this.metricsConfig.put(key, value);
                            }
                        }
                        this.metricsConfig.commit();
                        skipObject(reader);
                    } else {
                        // a null value is left for the generic extras handling
                        return false;
                    }
                    break;
                case SubscriptionExpiration:
                    subscriptionExpiration = readString(reader, subscriptionExpiration);
                    break;
                case CCLanguage:
                    // A JSON null passes the current primary tag to forTag, which keeps the
                    // language.
                    ccLanguage = LanguageTag.forTag(readString(reader, ccLanguage.primaryTag()));
                    break;
                // Reached by keys with no case, such as History, so their values go to extras.
                default:
                    readField = false;
                    break;
                
			}
		}
        return readField;
	}

    @Override
    public final void invalidate(Context context) {
        super.invalidate(context);
        // Runs after lastUpdated is zeroed and clears this model and the shared account.
        resetState(true);
    }

    @Override
    public final <R extends ApiRequest<?>> boolean supportsRequest(Class<R> requestClazz) {
        // These three request classes may set cacheDuration through setRequestDuration.
        return (requestClazz.equals(UserInfoRequest2.class) || requestClazz.equals(ParentalPinRequest.class) 
                || requestClazz.equals(ParentalControlRequest.class));
    }

	/**
	 * The reset flag is passed on to UserAccount.clearAccount. The collections are cleared under
	 * the same monitors readField uses.
	 */
	public final void resetState(boolean reset) {
		this.affiliate = null;
		this.hasParentalControls = false;
		this.hasParentalPin = false;
		this.parentalControlsUrl = null;
		this.subscriptionType = SubscriptionType.NA;
		this.subscriptionExpiration = null;

		UserAccount userAccount = UserInfo.getAccount();
		if (userAccount != null) {
			userAccount.clearAccount(reset);
		}
        this.metricsConfig.builtText = null;
        this.metricsConfig.builtValue = null;
        this.metricsConfig.params.clear();
        
        synchronized (userProducts) {
        	userProducts.clear();
        	userProductIds.clear();
		}
        synchronized (products) {
        	products.clear();
        }
        synchronized(productsPlayable) {
        	productsPlayable.clear();
        }
        this.affiliate = null;
        synchronized(parentalControls) {
        	parentalControls.clear();
		}
        
        this.accountRequest = null;
	}

	public final boolean hasParentalControlsUrl() {
		// Null, blank and the literal "null" in any case all count as having no URL.
		return (this.parentalControlsUrl != null && this.parentalControlsUrl.trim().length() != 0 && !this.parentalControlsUrl.equalsIgnoreCase("null"));
	}

	public final boolean isOttSubscription() {
		return this.subscriptionType == SubscriptionType.OTT;
	}

    public final boolean canPlayProduct(Channel product) {
        HashSet<Channel> productsToCheck;
        // When DevSettings exists and its permitted set is non-empty, that set alone decides;
        // otherwise a copy of userProductIds, taken under the lock, is checked.
        if (DevSettings.instance != null && !(productsToCheck = DevSettings.getPermittedProducts()).isEmpty()) {
            Objects.toString(product);
            productsToCheck.toString();
            productsToCheck.contains(product);
        } else {
            synchronized (userProducts) {
                productsToCheck = new HashSet<Channel>(userProductIds);
            }
        }
        return productsToCheck.contains(product);
    }
	
	@Override
	public final String toString() {
		return "UserInfo[userAffiliate: " + this.affiliate + " , userProduct: " + this.userProducts + "]";
	}

	@Deprecated
	public static enum UserInfoKey implements Tagged {
		Affiliate("affiliateDetails"), 
		ParentalControlPINSet("hasParentalControlPIN"), 
		ParentalControlsSet("hasParentalControlsSet"), 
		ParentalControlsUrl("parentalControlsUrl"), 
		ParentalControls("parentalControls"), 
		UserAccount("userAccount"),
		UserProduct("preauthorizedServices"), 
		Products("productsAvailable"), 
		ProductsPlayable("productsAllowedToPlay"), 
		MetricsConfig("metricsUserConfig"),
		History("playbackUserContentHistory"), 
		SubscriptionType("userSubscriptionType"), 
		SubscriptionExpiration("subscriptionExpiration"), 
		CCLanguage("closedCaptionLanguage");

		public final String jsonName;
		UserInfoKey(String jsonName) {
			this.jsonName = jsonName;
		}

		@Override
		public final String getTag() {
			return jsonName;
		}

		/**
		 * Built at class initialization with case-insensitive lookup.
		 */
		public static final Map<String, UserInfoKey> BY_TAG = BaseModel.indexByTag(UserInfoKey.values());
	}
}
