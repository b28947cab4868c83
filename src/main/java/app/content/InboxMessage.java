/*
 * InboxMessage models one inbox message parsed from JSON through readFieldFrom. Each call either
 * reads from a JsonReader or accepts a pre-parsed value when the reader is null, then records the
 * value by tag in the optional store. Its "message" field is parsed by hand into a
 * SubscriptionMessage with a channel type and a set of typed properties. Text labels are turned
 * into enum constants by exact comparison with each constant's name.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class InboxMessage extends JsonEntity {
	
	public static final Parcelable.Creator<InboxMessage> CREATOR = new BaseModel.ModelCreator<InboxMessage>(InboxMessage.class);
	
	public DeliveryState status;
	public boolean persist;
	public String sentTime;
	public String from;
	public SubscriptionMessage message;
	{
		// The status starts as NA so that it has a label before any status field is read.
		status = DeliveryState.NA;
	}
	
	@Override
	public final String getName() {
		return id + "-[[ " + message.type + " ]]";
	}

	@Override  @SuppressWarnings("unchecked")
	public final boolean readFieldFrom(final String tag, final JsonReader reader, Object value, final HashMap store,
			final boolean proxied, final boolean translatable) throws IOException, InstantiationException, IllegalAccessException {
		if ( MessageField.lookup.containsKey(tag) ) {
			final MessageField field = MessageField.lookup.get(tag);
			DeliveryState[] enumVals;
			String str_val;
			switch (field) {
			case ID:
				value = id = reader == null ? (String) value : BaseModel.readString(reader, id);
				break;
				
			case Status:
				// The text is compared exactly with each DeliveryState label. An unmatched or null
				// value leaves the status at NA; for example, "delivered" in lower case gives NA.
				value = str_val = reader == null ? (String) value : BaseModel.readString(reader, this.status.label);
				this.status = DeliveryState.NA;
				enumVals = DeliveryState.values();
				for ( DeliveryState state : enumVals ) {
					if ( state.label.equals(str_val) ) {
						this.status = state;
						break;
					}
				}
				break;
				
			case IsDelete:
				value = persist = reader == null ? (Boolean) value : BaseModel.readBoolean(reader, persist);
				break;
				
			case SentTime:
				value = sentTime = reader == null ? (String) value : BaseModel.readString(reader, sentTime);
				break;
				
			case From:
				value = from = reader == null ? (String) value : BaseModel.readString(reader, from);
				break;
				
			case Message:
				// Only the reader path builds a new SubscriptionMessage. With a null reader, the
				// value argument must already be a SubscriptionMessage.
				if ( reader != null ) {
					reader.beginObject();
					final SubscriptionMessage message = new SubscriptionMessage();
					while ( reader.hasNext() ) {
						String msgTag = reader.nextName();
						SubscriptionMessage.MessageField msgField = SubscriptionMessage.MessageField.BY_TAG.get(msgTag);
						if ( msgField == null ) {
							Objects.toString(msgField);
							reader.skipValue();
							continue;
						}
						switch ( msgField ) {
						case Type:
							// Unlike status, an unmatched channel label leaves message.type as
							// null, not NA.
							str_val = BaseModel.readString(reader, message.type.label);
							message.type = null;
							MessageChannel[] chans = MessageChannel.values();
							for ( MessageChannel channel : chans ) {
								if ( channel.label.equals(str_val) ) {
									message.type = channel;
									break;
								}
							}
							break;
							
						case Properties:
							// "properties" is an array of objects. Each object fills one
							// MessageProperty field by field.
							reader.beginArray();
							while ( reader.hasNext() ) {
								final SubscriptionMessage.MessageProperty property = new SubscriptionMessage.MessageProperty();
								reader.beginObject();
								while ( reader.hasNext() ) {
									msgTag = reader.nextName();
									// The same SubscriptionMessage tag table serves both levels.
									// So a "type" tag inside a property object sets the property's
									// MessageSource, while at message level it sets the
									// MessageChannel.
									msgField = SubscriptionMessage.MessageField.BY_TAG.get(msgTag);
									if ( msgField == null ) {
										Objects.toString(msgField);
										reader.skipValue();
										continue;
									}
									switch (msgField) {
									case Key:
										property.key = BaseModel.readString(reader, property.key);
										break;
										
									case Type:
										// An unknown source label leaves the kind at NA.
										str_val = BaseModel.readString(reader, property.kind.label);
										property.kind = MessageSource.NA;
										MessageSource[] sources = MessageSource.values();
										for ( MessageSource source : sources ) {
											if ( source.label.equals(str_val) ) {
												property.kind = source;
												break;
											}
										}
										break;
										
									case Text:
										property.innerText = BaseModel.readString(reader, property.innerText);
										break;
										
									case Value:
										property.value = BaseModel.readString(reader, property.value);
										break;
										
									default:
										reader.skipValue();
									}
								}
								BaseModel.skipObject(reader);
								// Each property is stored under its key, which stays at its
								// initial value if the object has no key field.
								message.properties.put(property.key, property);
							}
							BaseModel.skipArray(reader);
							break;
							
						default:
							reader.skipValue();
						}
					}
					BaseModel.skipObject(reader);
					value = message;
				}
				this.message = (SubscriptionMessage)value;
				break;
				
			default:
				return false;
			}
			
			if ( store != null )
				store.put(field.getTag(), value);
		} else {
			return false;
		}
		
		return true;
	}
	
	@Override
	public final String toString() {
		return this.id + "[" + this.message + "]";
	}

	public enum MessageChannel
	{
		NA,
		System,
		Service,
		Popup;
		
		/**
		 * Each enum's label is its constant name, so parsing is case-sensitive against those
		 * names.
		 */
		public final String label; {
			label = name();
		}
	}

	public enum MessageSource
	{
		NA,
		System,
		Configuration,
		Image,
		Equal;
		
		public final String label; {
			label = name();
		}
	}

	public enum DeliveryState {
		Pending,
		Delivered,
		NA;
		
		public final String label; {
			label = name();
		}
	}
	
	public static enum MessageField implements BaseModel.Tagged {
		ID			("id"),
		Status		("status"),
		IsDelete	("persist"),
		SentTime	("sentTime"),
		From		("from"),
		Message		("message");
		
		public final static Map<String, MessageField> lookup;
		static
		{
			// Maps each JSON tag to its field; readFieldFrom returns false for any tag missing
			// from this table.
			lookup = BaseModel.indexByTag( MessageField.values() );
		}
		
		public final String tag;
		
		private MessageField(final String tag) {
			this.tag = tag;
		}
		
		@Override
		public final String getTag() {
			return this.tag;
		}
	}
}
