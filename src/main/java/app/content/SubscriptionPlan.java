/*
 * SubscriptionPlan is one purchasable subscription plan. It is parsed field by field from JSON
 * through readFieldFrom and keyed by a lookup id built from provider and product id. The id is
 * recomputed whenever either of those two fields arrives, so their order in the JSON does not
 * matter. Each parsed value is also put in the optional store under its tag, and a null reader
 * means the caller supplies an already-parsed value instead. finishUpdate registers the finished
 * plan in its BillingProvider's subscription list. The two shared comparators sort plans by the
 * declared order or by the effective order, and isSelectable lets a non-empty DevSettings pending
 * list override the plan's own selector flag.
 */
package app.content;

import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import app.billing.BillingPeriod;
import app.billing.BillingProvider;
import app.result.ResultDetails;
import sd.DevSettings;

import com.alroto.android.starzcommon.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class SubscriptionPlan extends JsonEntity {
	
	/**
	 * Shared comparator instances: orderComparator sorts by the declared order, and
	 * effectiveOrderComparator by getEffectiveOrder.
	 */
	private final static boolean DEBUG = AppUtil.isDebug;
	public static final SubscriptionPlan.OrderComparator orderComparator;
	public static final EffectiveOrderComparator effectiveOrderComparator;
	public static final Parcelable.Creator<SubscriptionPlan> CREATOR;
	
	static {
		orderComparator = new SubscriptionPlan.OrderComparator();
		effectiveOrderComparator = new EffectiveOrderComparator();
		CREATOR = new BaseModel.ModelCreator<>(SubscriptionPlan.class);
	}
	
	public String parentId;
	public String productId;
	public String provider;
	public BillingPeriod term;
	public String frequency;
	public int order;
	public String detail;
	public String marketingDescription;
	public String logo;
	public String price;
	public String providerDisplayName;
	public String paymentGateway;
	/**
	 * A ConcurrentHashMap, so keys and values must be non-null, and it can be read while another
	 * thread adds to it.
	 */
	public final ConcurrentHashMap props;
	public String type;
	public final ArrayList<Addon> addOns;
	public String planTitle;
	public String currency;
	public String savingsDescription;
	public String longDescription;
	/**
	 * Not set by readFieldFrom; when present, getEffectiveOrder uses its rank.
	 */
	public ResultDetails priceInfo;
	public String managerUrl;
	public boolean isDefaultFlag;
	public boolean defaultInSelectorFlag;
	public boolean showInSelectorFlag;
	public boolean showInSettingsFlag;
	
	public String config;
	/**
	 * Raw duration from "termDuration". Every time it is read, term is rederived from it.
	 */
	public int termDuration;
	public String linkId;
	public String faqLink;
	public boolean disabled;
	public String positiveButton;
	public String negativeButton;
	public String disclaimer;
	/** Units of this plan in one purchase, as reported to analytics; a subscription is bought one at a time. */
	public int quantity = 1;

	/**
	 * Defaults: term NA, order 0, all flags false except showInSelectorFlag, which is true until
	 * the JSON says otherwise.
	 */
	public SubscriptionPlan() {
		this.productId = null;
		this.parentId = null;
		this.provider = null;
		this.term = BillingPeriod.NA;
		this.frequency = null;
		this.order = 0;
		this.detail = null;
		this.marketingDescription = null;
		this.providerDisplayName = null;
		this.logo = null;
		this.price = null;
		this.currency = null;
		this.planTitle = null;
		this.savingsDescription = null;
		this.longDescription = null;
		this.addOns = new ArrayList<>();
		this.props = new ConcurrentHashMap();
		this.isDefaultFlag = false;
		this.defaultInSelectorFlag = false;
		this.showInSelectorFlag = true;
		this.showInSettingsFlag = false;
	}

	/**
	 * Returns null unless both parts are non-empty. Otherwise it lower-cases the key; for example,
	 * provider "Google" and product "Gold.Month" give "google+gold.month".
	 */
	public static String buildLookupKey(final String productId, final String provider) {
		if ( TextUtils.isEmpty(provider) || TextUtils.isEmpty(productId) )
			return null;
		String key = provider.toLowerCase() + '+' + productId;
		return key == null ? key : key.toLowerCase();
	}

	@Override
	public final void finishUpdate() {
		super.finishUpdate();
		final BillingProvider billProv = getProvider();
		if ( billProv != null ) {
			final ArrayList<SubscriptionPlan> subs = billProv.subscriptions;
			if ( !subs.contains(this) )
				subs.add(this);
		}
	}

	@Override
	public final String getName() {
		return this.detail;
	}

	@Override  @SuppressWarnings("unchecked")
	public final boolean readFieldFrom(final String tag, final JsonReader reader, Object value, final HashMap store,
			final boolean proxied, final boolean translatable) throws IOException, InstantiationException, IllegalAccessException {
		final SubscriptionField field = SubscriptionField.lookup.get(tag);
		if ( field == null ) {
			Objects.toString(field);
			return false;

		} else switch (field) {
		case ID:
			// The JSON "id" is the product id; the plan's own id becomes the provider/product
			// lookup key, which stays null until the provider is also known.
			value = this.productId = reader == null ? (String) value : BaseModel.readString(reader, this.id);
			this.id = buildLookupKey(this.productId, this.provider);
			break;

		case FREQUENCY:
			value = this.frequency = reader == null ? (String) value : BaseModel.readString(reader, this.frequency);
			break;

		case PROVIDER:
			value = this.provider = reader == null ? (String) value : BaseModel.readString(reader, this.provider);
			// Rebuilds the id in case the product id arrived before the provider.
			this.id = buildLookupKey(this.productId, this.provider);
			break;

		case ORDER:
			value = this.order = reader == null ? (Integer) value : BaseModel.readInt(reader, this.order);
			break;

		case PARENT:
			value = this.parentId = reader == null ? (String) value : BaseModel.readString(reader, this.parentId);
			break;

		case MANAGER_URL:
			value = this.managerUrl = reader == null ? (String) value : BaseModel.readString(reader, this.managerUrl);
			break;

		case ADDON:
			// The add-on list is always cleared first. A reader value that is not an array is
			// skipped and leaves it empty; a null reader requires a List of Addon.
			this.addOns.clear();
			if ( reader == null ) {
				this.addOns.addAll((List<Addon>) value);
			} else if ( reader.peek() == JsonToken.BEGIN_ARRAY ) {
				reader.beginArray();
				while ( reader.hasNext() )
					this.addOns.add( parseObject(reader, Addon.class, true, false, null) );
				BaseModel.skipArray(reader);
				value = this.addOns;
			} else {
				reader.skipValue();
			}
			break;

		case DETAIL:
			value = this.detail = reader == null ? (String) value : BaseModel.readString(reader, this.detail);
			break;

		case MARKETING_DESCRIPTION:
			value = this.marketingDescription = reader == null ? (String) value : BaseModel.readString(reader, this.marketingDescription);
			break;

		case LOGO:
			value = this.logo = reader == null ? (String) value : BaseModel.readString(reader, this.logo);
			break;

		case PROVIDER_NAME:
			value = this.providerDisplayName = reader == null ? (String) value : BaseModel.readString(reader, this.providerDisplayName);
			break;

		case PAYMENT_GATEWAY:
			value = this.paymentGateway = reader == null ? (String) value : BaseModel.readString(reader, this.paymentGateway);
			break;

		case PROPERTIES:
			// The reader-less path replaces the whole map, while the reader path only adds entries
			// on top of what is already there.
			if ( reader == null ) {
				this.props.clear();
				this.props.putAll((Map<? extends String, ? extends String>) value);
			} else {
				reader.beginObject();
				while ( reader.hasNext() ) {
					final String name = reader.nextName();
					final String val = BaseModel.readString(reader, null);
					// ConcurrentHashMap rejects null values
					if ( val != null )
						this.props.put(name, val);
				}
				BaseModel.skipObject(reader);
				value = this.props;
			}
			break;

		case TYPE:
			value = this.type = reader == null ? (String) value : BaseModel.readString(reader, this.type);
			break;

		case PLAN_TITLE:
			value = this.planTitle = reader == null ? (String) value : BaseModel.readString(reader, this.planTitle);
			break;

		case SAVINGS_DESCRIPTION:
			value = this.savingsDescription = reader == null ? (String) value : BaseModel.readString(reader, this.savingsDescription);
			break;

		case LONG_DESCRIPTION:
			value = this.longDescription = reader == null ? (String) value : BaseModel.readString(reader, this.longDescription);
			break;

		case PRICE:
			value = this.price = reader == null ? (String) value : BaseModel.readString(reader, this.price);
			break;

		case CURRENCY:
			value = this.currency = reader == null ? (String) value : BaseModel.readString(reader, this.currency);
			break;

		case SHOW_IN_SELECTOR:
			value = this.showInSelectorFlag = (reader == null ? (Boolean) value : BaseModel.readBoolean(reader, this.showInSelectorFlag));
			break;

		case SHOW_IN_SETTINGS:
			value = this.showInSettingsFlag = (reader == null ? (Boolean) value : BaseModel.readBoolean(reader, this.showInSettingsFlag));
			break;

		case DEFAULT:
			value = this.isDefaultFlag = (reader == null ? (Boolean) value : BaseModel.readBoolean(reader, this.isDefaultFlag));
			break;

		case DEFAULT_SELECTOR:
			value = this.defaultInSelectorFlag = (reader == null ? (Boolean) value : BaseModel.readBoolean(reader, this.defaultInSelectorFlag));
			break;

		case CONFIG:
			value = this.config = BaseModel.readStringOr(reader, value, this.config);
			break;

		case DURATION:
			value = this.termDuration = (reader == null ? (Integer) value : BaseModel.readInt(reader, this.termDuration));
			// Keeps term in step with termDuration; the mapping from duration code to
			// BillingPeriod lives in BillingPeriod.fromCode.
			this.term = BillingPeriod.fromCode(this.termDuration);
			break;

		case LINK:
			value = this.linkId = BaseModel.readStringOr(reader, value, this.linkId);
			break;

		case FAQ_LINK:
			value = this.faqLink = BaseModel.readStringOr(reader, value, this.faqLink);
			break;

		case DISABLED:
			value = this.disabled = BaseModel.readBoxedBooleanOr(reader, value, this.disabled);
			break;

		case BUTTON_POSITIVE:
			value = this.positiveButton = BaseModel.readStringOr(reader, value, this.positiveButton);
			break;

		case BUTTON_NEGATIVE:
			value = this.negativeButton = BaseModel.readStringOr(reader, value, this.negativeButton);
			break;

		case DISCLAIMER:
			value = this.disclaimer = BaseModel.readStringOr(reader, value, this.disclaimer);
			break;

		default:
			return false;
		}

		// The store receives the same value object that was assigned; for add-ons and properties
		// that is the plan's own collection.
		if ( store != null )
			store.put(field.getTag(), value);

		return true;
	}

	@Override
	public final String toString() {
		return super.toString() +
				'{' +
				"productId='" + this.productId + '\'' +
				", parentProductId='" + this.parentId + '\'' +
				", provider='" + this.provider + '\'' +
				", term=" + this.term +
				", order=" + this.order +
				", marketingDescription='" + this.marketingDescription + '\'' +
				", detail='" + this.detail + '\'' +
				", providerDisplayName='" + this.providerDisplayName + '\'' +
				", type='" + this.type + '\'' +
				", properties=" + this.props +
				", isDefault=" + this.isDefaultFlag +
				", defaultInSelector=" + this.defaultInSelectorFlag +
				", price= " + this.price +
				", isShowInSelector= " + this.showInSelectorFlag +
				", isShowInSettings= " + this.showInSettingsFlag +
				'}';
	}
	
	/**
	 * Each constant's tag is its JSON key; several differ from the field names, such as "index"
	 * for order and "storeDisplayName" for the provider name.
	 */
	public static enum SubscriptionField implements BaseModel.Tagged {
		ID				("id"),
		PARENT			("parentId"),
		PROVIDER		("provider"),
		FREQUENCY		("subscriptionTerm"),
		ORDER			("index"),
		MANAGER_URL		("linkToManageSubscription"),
		ADDON			("includedAddOnsInfo"),
		DETAIL			("subscriptionDetails"),
		MARKETING_DESCRIPTION ("marketingDescription"),
		LOGO			("imageLogo"),
		PROVIDER_NAME	("storeDisplayName"),
		PAYMENT_GATEWAY ("purchasedThrough"),
		PROPERTIES		("properties"),
		TYPE			("type"),
		PLAN_TITLE		("planTitle"),
		SAVINGS_DESCRIPTION	("savingsDescription"),
		LONG_DESCRIPTION	("longDescription"),
		PRICE			("price"),
		CURRENCY		("currency"),
		SHOW_IN_SELECTOR("showInSelector"),
		SHOW_IN_SETTINGS("showInSettings"),
		DEFAULT			("isDefault"),
		DEFAULT_SELECTOR("defaultInSelector"),
		CONFIG			("storeConfig"),
		DURATION		("termDuration"),
		LINK			("linkId"),
		FAQ_LINK		("linkToFaq"),
		DISABLED		("disabled"),
		BUTTON_POSITIVE ("positiveButton"),
		BUTTON_NEGATIVE ("negativeButton"),
		DISCLAIMER		("disclaimer");
		
		/**
		 * Built from the tags; readFieldFrom treats any tag missing here as not handled.
		 */
		public final static Map<String, SubscriptionField> lookup;
		static {
			lookup = BaseModel.indexByTag(SubscriptionField.values());
		}
		
		public final String tag;
		
		private SubscriptionField(final String tag) {
			this.tag = tag;
		}
		
		@Override
		public final String getTag() {
			return this.tag;
		}
	}

	/* package */ static final class OrderComparator implements Comparator {
		
		/* package */ OrderComparator() {}

		/**
		 * Ascending by the declared order field; plans with equal order compare as 0.
		 */
		@Override
		public final int compare(Object obj1, Object obj2) {
			final SubscriptionPlan plan1 = (SubscriptionPlan) obj1;
			final SubscriptionPlan plan2 = (SubscriptionPlan) obj2;
			return plan1.order == plan2.order ? 0 : (plan1.order > plan2.order ? 1 : -1);
		}
	}

	/**
	 * Resolves the provider on every call from the provider string, so changing the provider
	 * changes the result.
	 */
	public final BillingProvider getProvider() {
		return BillingProvider.forProvider(this.provider);
	}

	/**
	 * A positive price rank wins; otherwise the term duration is used. For example, a rank of 3
	 * gives 3, while a rank of 0 or no price info with termDuration 12 gives 12.
	 */
	public final int getEffectiveOrder() {
		if ( this.priceInfo != null && this.priceInfo.getRank() != null ) {
			if ( this.priceInfo.getRank() > 0 )
				return this.priceInfo.getRank();
			this.priceInfo.getRank();
		}
		
		return this.termDuration;
	}

	/**
	 * When DevSettings exists and its pending list is non-empty, only plans in that list are
	 * selectable. Otherwise showInSelectorFlag decides.
	 */
	public final boolean isSelectable() {
		final DevSettings instance = DevSettings.instance;
		return ( instance != null && instance.pendingList.size() > 0 )
			? instance.pendingList.contains(this) : this.showInSelectorFlag;
	}
}
