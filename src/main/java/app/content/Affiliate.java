/*
 * Affiliate is a JSON-backed model of one affiliate, filled field by field through readFieldFrom.
 * Each call either reads the value from a JsonReader or, when the reader is null, takes an
 * already-parsed value from the caller. The parsed value is then recorded under the field's JSON
 * tag in the optional store map, in the same form a reader-less call accepts. Images, product
 * channels and free-form properties live in final collections that each parse replaces. Display
 * code reads them back through getName, getSubtitle, getIconUrl, isFlagged and getItemKind, and
 * AffiliateOrderComparator sorts affiliates by their order.
 */
package app.content;

import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import app.types.Channel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class Affiliate extends JsonEntity implements OrderedItem {
	public static final Parcelable.Creator<Affiliate> CREATOR = new BaseModel.ModelCreator<Affiliate>(Affiliate.class);

	public int order;
	public boolean isPrimary;
	public boolean isHidden;
	public String displayName;
	public String reportingName;
	public String imageUrl;
	/**
	 * Set only while the "properties" object is parsed, from its A2P2PostCutoverMessage entry.
	 * getItemKind returns it.
	 */
	public A2PMessage postCutoverMessage;
	
	/**
	 * Holds Channel values parsed from "services". It is rewritten while synchronized on the set
	 * itself.
	 */
	public final HashSet products;
	public final ArrayList images;
	public final HashMap properties;
	{
		products = new HashSet();
		images = new ArrayList();
		properties = new HashMap();
	}
	
	/**
	 * One shared stateless comparator instance; it casts both arguments to OrderedItem, so it can
	 * sort any OrderedItem, not only affiliates.
	 */
	public static final AffiliateOrderComparator orderComparator;
	static
	{
		orderComparator = new AffiliateOrderComparator();
	}
	
	public static final class AffiliateOrderComparator implements Comparator
	{
		public AffiliateOrderComparator() {}

		@Override
		public final int compare(Object first, Object second) {
			final OrderedItem item1 = (OrderedItem) first;
			final OrderedItem item2 = (OrderedItem) second;
			// Equal items compare as 0 before their orders are looked at. Unequal items with the
			// same order also compare as 0, so a stable sort keeps their input order.
			if ( item1.equals(item2) ) {
				return 0;
			} else {
				return item1.getOrder() > item2.getOrder() ? 1 : (item1.getOrder() == item2.getOrder() ? 0 : -1);
			}
		}
	}
	
	public final class AffiliateImage {
		public final String imageUrl;
		public final String name;
		public AffiliateImage(final String imageUrl, final String name) {
			this.imageUrl = imageUrl;
			this.name = name;
		}
	}
	
	@Override
	public final boolean isAvailable() {
		return isPrimary;
	}
	
	@Override
	public final Boolean isFlagged() {
		// The result is TRUE only when the properties map holds the A2P2PostCutover key with the
		// string "true" in any letter case. A missing key gives FALSE, never null.
		return this.properties.get(AffiliateField.A2P2PostCutover.getTag()) != null
				&& ((String) this.properties.get(AffiliateField.A2P2PostCutover.getTag())).equalsIgnoreCase("true");
	}

	@Override
	public final boolean isHidden() {
		return isHidden;
	}

	public final boolean isPrimary() {
		return this.isPrimary;
	}


	@Override @SuppressWarnings("unchecked")
	public final boolean readFieldFrom(final String tag, final JsonReader reader, Object value, final HashMap store,
			final boolean proxied, final boolean translatable) throws IOException, InstantiationException, IllegalAccessException {
		// An unknown tag returns false without touching the reader, which leaves that value for
		// the caller to deal with.
		final AffiliateField field = AffiliateField.lookup.get(tag);
		if ( field == null ) return false;
		else switch (field) {
		case ID:
			// With a null reader, the value argument must already have the field's type (String
			// here). Otherwise the JSON is read with the current field value passed as the
			// default.
			value = this.id = reader == null ? (String)value : BaseModel.readString(reader, this.id);
			break;
			
		case Order:
			value = this.order = reader == null ? (Integer)value : BaseModel.readInt(reader, this.order);
			break;
			
		case DisplayName:
			value = this.displayName = reader == null ? (String)value : BaseModel.readString(reader, this.displayName);
			break;
			
		case ReportingName:
			value = this.reportingName = reader == null ? (String)value : BaseModel.readString(reader, this.reportingName);
			break;
			
		case ImageList:
			{
				final List fetched;
				// Each element of "images" is an object. It becomes an AffiliateImage only when
				// both its name and its imageUrl are non-null.
				if ( reader != null ) {
					fetched = new ArrayList();
					reader.beginArray();
					while ( reader.hasNext() ) {
						reader.beginObject();
						String name = null, url = null;
						while ( reader.hasNext() ) {
							String subTag = reader.nextName();
							if (AffiliateField.ImageName.getTag().equals(subTag)) {
								name = BaseModel.readString(reader, null);
							} else if (AffiliateField.Image.getTag().equals(subTag)) {
								url = BaseModel.readString(reader, null);
							} else {
								field.toString();
								reader.skipValue();
							}
						}
						if (name != null && url != null) {
							fetched.add(new AffiliateImage(url, name));
						}
						BaseModel.skipObject(reader);
					}
					BaseModel.skipArray(reader);
				} else {
					fetched = (List) value;
				}
				// The list is cleared and refilled under its own lock, so getIconUrl, which takes
				// the same lock, never sees it half-filled.
				synchronized (this.images) {
					this.images.clear();
					this.images.addAll(fetched);
				}
			}
			break;
			
		case Image:
			value = this.imageUrl = reader == null ? (String)value : BaseModel.readString(reader, this.imageUrl);
			break;
			
		case Product:
			if ( reader != null ) {
				final List fetched = new ArrayList();
				reader.beginArray();
				while ( reader.hasNext() ) {
					final String val = BaseModel.readString(reader, null);
					// A null or unrecognised service name maps to NA. NA and BigStarz are both
					// left out of the product set.
					Channel channel = Channel.NA;
					if ( val != null ) {
						channel = (Channel) Channel.byName.get(val);
						if ( channel == null ) channel = Channel.NA;
					}
					if ( channel != Channel.NA && channel != Channel.BigStarz )
						fetched.add(channel);
				}
				BaseModel.skipArray(reader);
				value = fetched;
			}
			synchronized (this.products) {
				this.products.clear();
				// On the reader-less path, value must be a List of Channel. On the reader path it
				// is the freshly built list.
				this.products.addAll((List)value);
			}
			break;
			
		case IsPrimary:
			value = this.isPrimary = (reader == null ? (Boolean)value : BaseModel.readBoolean(reader, this.isPrimary));
			break;
			
		case IsHidden:
			value = this.isHidden = (reader == null ? (Boolean)value : BaseModel.readBoolean(reader, this.isHidden));
			break;
			
		case Properties:
			// Existing properties are dropped before anything else, including when the JSON value
			// turns out to be null.
			this.properties.clear();
			if ( reader != null ) {
				if ( reader.peek() == JsonToken.NULL ) return false;
				final Map fetched = new HashMap();
				reader.beginObject();
				while ( reader.hasNext() ) {
					final String subTag = reader.nextName();
					// the A2P post-cutover message is parsed into its own model, inline or as a JSON string
					if(subTag.equalsIgnoreCase(AffiliateField.A2P2PostCutoverMessage.getTag())){
						this.postCutoverMessage =new A2PMessage();
						
						if(reader.peek() == JsonToken.BEGIN_OBJECT)
							BaseModel.readModel(reader,this.postCutoverMessage);	
						else {
							final JsonReader redirected = new JsonReader(new StringReader(reader.nextString()));
							BaseModel.readModel(redirected,this.postCutoverMessage);
							redirected.close();
						}
					} else {
						// Properties whose value reads as null are left out of the map.
						final String val = BaseModel.readString(reader, null);
						if ( val == null ) continue;
						fetched.put(subTag, val);
					}
				}
				BaseModel.skipObject(reader);	
				value = fetched;
			}
			if ( value != null )
				this.properties.putAll((Map) value);	
			break;

		default:
			return false;
		}

		// The store gets the parsed value: the filtered list for products, and the fetched map for
		// properties.
		if (store != null)
			store.put(field.getTag(), value);

		return true;
	}
	
	@Override
	public final int getOrder() {
		return this.order;
	}
	
	@Override
	public final String getName() {
		return this.displayName;
	}
	
	@Override
	public final String getSubtitle() {
		// Prefers the explicit imageUrl; when it is null or empty, falls back to the image chosen
		// by getIconUrl.
		if ( !TextUtils.isEmpty(this.imageUrl) )
			return this.imageUrl;
		return this.getIconUrl();
	}
	
	@Override  
	public final String getIconUrl() {
		// The image named "registration" (any case) wins. Otherwise the first image is used, and
		// an empty list gives null.
		synchronized (images) {
			for (AffiliateImage item : (ArrayList<AffiliateImage>) images)
				if ("registration".equalsIgnoreCase(item.name))
					return item.imageUrl;
			return (images.isEmpty()) ? null : ((AffiliateImage) images.get(0)).imageUrl;  // return first entry, if there's no 'registration' image
		}
	}
	
	@Override
	public final String toString() {
		final StringBuilder buf = new StringBuilder();
		buf.append("Affiliate").append('[');
		buf.append("id").append(" : ").append(this.id).append(" ,, ");
		buf.append("productList").append(" : ").append(this.products).append(" , ");
		buf.append("displayName").append(" : ").append(this.displayName).append(" , ");
		buf.append("imageUrl").append(" : ").append(this.imageUrl);
		buf.append(']');
		return buf.toString();
	}
	
	@Override
	public final A2PMessage getItemKind() {
		return postCutoverMessage;
	}

	public enum AffiliateField implements BaseModel.Tagged {
		ID			("id"),
		Order		("sortIndex"),
		DisplayName ("displayName"),
		ReportingName ("reportingName"),
		ImageList   ("images"),
		ImageName   ("name"),
		Image       ("imageUrl"),
		Product		("services"),
		IsPrimary	("isPrimary"),
		IsHidden	("isHidden"),
		Properties	("properties"),
		A2P2PostCutover("A2P2PostCutover"),
		A2P2PostCutoverMessage("A2P2PostCutoverMessage")
		;
		
		public final static Map<String, AffiliateField> lookup;
		static {
			lookup = BaseModel.indexByTag( AffiliateField.values() );
		}
		
		public final String tag;
		
		private AffiliateField(final String tag) {
			this.tag = tag;
		}
		
		@Override
		public final String getTag() {
			return this.tag;
		}
	}
}
