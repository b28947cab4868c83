/*
 * ContentBlock models one node in a tree of API blocks parsed from JSON. readFieldFrom maps each
 * JSON name to a BlockField, fills the matching fields, and recomputes id through getKey and
 * buildKey after every field that feeds the key, because fields can arrive in any order. BlockType
 * maps the API type label to an ItemType and to the rules for building keys, and it keeps a
 * per-type list of live instances that finishUpdate adds to for cached types. Children are held in
 * leading, main and trailing lists that share the contents lock, and getContents and
 * getOrderedChildren merge them in that order. A non-global key depends on the parent's id, so
 * parent must be set before the key is built.
 */
package app.content;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.util.ImageUrlHelper.KeyedTextSource;

import app.content2.BlockRequest;
import types.ContentType;
import app.types.ItemType;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A block that points at a model entity carries its id in entityId, and resolveContent, getContent
 * and getName go through it.
 */
public final class ContentBlock extends JsonEntity implements ItemType.Typed, KeyedTextSource, Content.ContentHolder {

	/**
	 * Each constant's tag is its JSON field name; readFieldFrom dispatches on these.
	 */
	public enum BlockField implements BaseModel.Tagged {
		ID("id"),
		Type("blockType"),
		Populator("populateVia"),
		Order("order"),
		Nested_List("blocks"),
		EntityID1("contentId"),
		EntityID2("artistId"),
		KeyPage("pageKey"),
		KeyTitle("title"),
		KeyCategory("categoryKey"),
		IsTall("tall"),
		Preview("previewContentId"),
		Description1("logline"),
		Description2("description"),
		Description3("viewAllLinkText"),
		ShowViewAll("showViewAll"),
		DeeplinkId("deepLinkId"),
		ComingSoon("comingSoon"),
		HideComingSoonBadge("hideComingSoonBadges"),
		Attributes("attributes"), // list of {key, value, type} objects
		Attribute_Key("key"),
		Attribute_Val("value"),
		Attribute_Type("type"),
		ContentList("contentIds"),
		LeadingContentList("leadingContentIds"),
		TrailingContentList("trailingContentIds"),
		ContentTypesList("contentTypes"),
		Images("imageUrls"), // image urls
		ImageType("layoutType"),
		ImageUrl("url"),
		AUTO_PLAY_1("autoPlayTrailer"), // autoplay
		AUTO_PLAY_2("autoPlayPreview"), // autoplay
		IMAGE_DELAY("imageDelayDuration"), // image delay
		IGNORE1("contentTitle"), // this isn't used...
		IGNORE2("contentProduct") // this isn't used...
		;

		/**
		 * readFieldFrom looks up every incoming JSON name here, and a miss makes it return false.
		 */
		public static final Map<String, BlockField> byJsonName = BaseModel.indexByTag(BlockField.values());

		public final String jsonName;

		@Override
		public final String getTag() {
			return jsonName;
		}

		BlockField(String jsonName) {
			this.jsonName = jsonName;
		}
	}

	/**
	 * Maps the block type strings returned by the API with the anchor model
	 * object the block points to (using the Content ID stored)
	 * 
	 */
	public enum BlockType {
		/**
		 * Constructor arguments are item kind, API label, key field, requiresRef, global and
		 * cached. Page is keyed by its pageKey alone, without any parent, and is registered when
		 * it finishes updating.
		 */
		Page(ItemType.ItemList, "PAGE", BlockField.KeyPage, false, true, true),

		/**
		 * Banner and Content need a ref, so their key holds the entity id and is null without one.
		 * Content is not cached, so its many child blocks never enter instances.
		 */
		Banner(ItemType.ContentItem, "FEATURED_BANNER", null, true, false, true),
		Content(ItemType.ContentItem, "CONTENT", null, true, false, false),
		Swimlane(ItemType.ItemList, "SWIM_LANE", BlockField.KeyTitle, false, false, true),
		Editorial(ItemType.ItemList, "EDITORIAL_COLLECTION", BlockField.KeyTitle, false, true, true),

		ContinueWatching(ItemType.ItemListPlaceholder, "CONTINUE_WATCHING_SWIM_LANE", BlockField.KeyTitle, false, false, true),
		Popular(ItemType.ItemListPlaceholder, "POPULAR_SWIM_LANE", BlockField.KeyTitle, false, false, true),
		Recommended(ItemType.ItemListPlaceholder, "RECOMMENDED_SWIM_LANE", BlockField.KeyTitle, false, false, true),
		/**
		 * Types with this item kind need an extra value, the populator, in their key, and buildKey
		 * returns null until it is read.
		 */
		Personalized(ItemType.ItemListUnderlyingORPlaceholder, "PERSONALIZED_CAROUSEL", null, false, false, true),

		Preview(ItemType.ItemListUnderlyingORPlaceholder, "TRAILER_SWIM_LANE", null, false, false, true),

		OnboardingConfig(ItemType.Placeholder, "ONBOARDING_CONFIG", null, false, false, true),

		Playlist(ItemType.ItemListPlaceholder, "PLAYLIST_SWIM_LANE", BlockField.KeyTitle, false, false, true),

		Manual(ItemType.ItemList, "MANUAL_SWIM_LANE", BlockField.KeyTitle, false, false, true),

		// Category-driven Blocks
		@Deprecated Category_Driven_Swimlane(ItemType.ItemListPlaceholder, "CATEGORY_DRIVEN_SWIM_LANE", BlockField.KeyCategory, false, false, true),
		Category_Grid(ItemType.ItemList, "CATEGORY_GRID", null, false, false, true),
		Category_Row(ItemType.ItemList, "CATEGORY_ROW", null, false, false, true),
		Category_Swimlane(ItemType.ItemList, "SWIM_LANE_CATEGORY", BlockField.KeyTitle, false, false, true),

		// search related
		RecentSearch_list(ItemType.ItemListPlaceholder, "RECENT_SEARCHES_LIST", null, false, false, true),
		Search_Results(ItemType.ItemListPlaceholder, "SEARCH_RESULTS", null, false, false, true),

		RecommendedGrid(ItemType.ItemListPlaceholder, "RECOMMENDED_GRID", BlockField.KeyTitle, false, false, true),
		PlaylistGrid(ItemType.ItemListPlaceholder, "PLAYLIST_GRID", BlockField.KeyTitle, false, false, true),

		FavoritePOC(ItemType.ItemListPlaceholder, "FAVORITE_SWIM_LANE", BlockField.KeyTitle, false, false, true),
		DownloadsPOC(ItemType.ItemListPlaceholder, "DOWNLOAD_SWIM_LANE", BlockField.KeyTitle, false, false, true),

		/**
		 * NA is the fallback for unknown labels. buildKey always returns null for it.
		 */
		NA(null, null, null, false, false, false);

		/**
		 * Case-insensitive, so a lower-case label such as swim_lane still finds Swimlane.
		 */
		public static final TreeMap<String, BlockType> byLabel = new TreeMap<String, BlockType>(String.CASE_INSENSITIVE_ORDER);

		public final ItemType itemKind;
		public final String label;
		public final BlockField keyField;
		/**
		 * requiresRef adds the ref to the key, global drops the parent prefix, and cached makes
		 * finishUpdate register the instance.
		 */
		public final boolean requiresRef, global, cached;

		/**
		 * The list is also its own lock for register, findByKey, clearAllCaches and the page
		 * search in buildKey.
		 */
		public final ArrayList<ContentBlock> instances = new ArrayList<ContentBlock>(); // registered instances of this type

		static {
			for (BlockType b : BlockType.values()) {
				// NA and label-less types are left out, so an unknown label maps to null and
				// readFieldFrom turns that into NA.
				if (b == NA || b.label == null) continue;
				else byLabel.put(b.label, b);
			}
		}

		BlockType(ItemType i, String lbl, BlockField k, boolean r, boolean g, boolean c) {
			itemKind = i;
			label = lbl;
			keyField = k;
			requiresRef = r;
			global = g;
			// A type that needs a ref must point at a model class, because resolveContent and
			// getLinkedBlock look the ref up as that class.
			if (requiresRef && itemKind.modelClass == null) throw new RuntimeException("DEV ERROR");
			cached = c;
		}

		/** add an active instance, once */
		public static void register(BlockType b, ContentBlock i) {
			synchronized (b.instances) {
				// contains uses ContentBlock.equals, which compares id, type and order. A
				// different object with the same id, type and order is treated as already
				// registered.
				if (!b.instances.contains(i)) b.instances.add(i);
			}
		}

		/**
		 * Linear scan that matches the key field, not id, ignoring case; the first match wins and
		 * a null key never matches.
		 */
		public final ContentBlock findByKey(String key) {
			synchronized (instances) {
				for (ContentBlock i : instances) {
					if (i.key != null && i.key.equalsIgnoreCase(key)) return i;
				}
			}
			return null;
		}
	}

	// KEYS ARE NOT UNIQUE ACROSS THE APP, ONLY PER TYPE AND PARENT
	public static String buildKey(ContentBlock parent, BlockType type, String ref, String key, String extra, String keyPage) {
		// Any missing key input gives a null key. For example, a Swimlane whose title is still
		// null, or a Personalized block whose populator is null, gets none.
		if (type == null || type == BlockType.NA || (type.requiresRef && TextUtils.isEmpty(ref)) || (type.keyField != null && key == null)
				|| (type.itemKind == ItemType.ItemListUnderlyingORPlaceholder && extra == null)) {
			return null;
		}

		// global types and blocks whose parent already has a key build the key directly
		if (type.global || (parent != null && parent.id != null)) return buildKeyUsingParent(parent, type, ref, key, extra, keyPage);

		// Here the block is neither global nor under a parent with an id. getKey passes id2 as
		// keyPage, so this search looks for the block itself in the trees of registered pages.
		ContentBlock pageParent = null;
		if (!TextUtils.isEmpty(keyPage)) {
			// otherwise look for the block with this page key among the registered pages and use its parent
			synchronized (BlockType.Page.instances) {
				// The label lets a match break out of both loops. Falling through means no page
				// held the block, so pageParent is cleared.
				search_for_parents: {
					for (ContentBlock p : BlockType.Page.instances) {
						pageParent = p.findBlock(keyPage);
						if (pageParent != null) break search_for_parents;
					}
					pageParent = null;
				}
			}
		}

		// The block's key is then built under the parent of the block found. If no Page has been
		// registered, or none holds this id2, the result is null.
		return pageParent != null ? buildKeyUsingParent(pageParent.parent, type, ref, key, extra, keyPage) : null;
	}

	private static final String buildKeyUsingParent(ContentBlock parent, BlockType type, String ref, String key, String extra, String keyPage) {

		StringBuilder sb;
		// Example: a parent with id page+x and a Swimlane titled Movies give
		// page+x+Swimlane+Movies. A global Page keyed home gives Page+home.
		if (parent != null && !type.global) sb = new StringBuilder(parent.id + "+" + type);
		else sb = new StringBuilder("" + type); // forces the string representation

		if (type.requiresRef) sb.append("+").append(ref);
		if (type.keyField != null) sb.append("+").append(key);
		if (type.itemKind == ItemType.ItemListUnderlyingORPlaceholder) sb.append("+").append(extra);

		key = sb.toString();
		// Lowercasing means keys that differ only by case collide. The final example key becomes
		// page+x+swimlane+movies.
		return (key == null) ? key : key.toLowerCase(); // block TYPE can get us in hot water over case differences
	}

	// API Fields
	public String id2;
	/**
	 * key holds the page key, or else the title; it feeds buildKey.
	 */
	public String entityId, key;
	public String title, category;
	public String preview, deeplinkId;
	public String populator, description;
	public Boolean isTall, showViewAll;
	public Boolean comingSoon, hideComingSoonBadge; // last bool calculated for self and parents in isComingSoonBadgeHidden()
	public boolean autoPlay;
	/**
	 * Stays -1 until assignPositions or readContentIds numbers the block. It takes part in equals.
	 */
	public int order = -1;

	/**
	 * Set by bindExtra, or by readContentIds for id children. Non-global keys are built from its
	 * id.
	 */
	public ContentBlock parent = null;

	/**
	 * NA by default, so getKey returns null until the Type field is read.
	 */
	public BlockType type = BlockType.NA;

	/**
	 * All three lists, and contentTypes, are guarded by the contents lock.
	 */
	public final ArrayList<ContentBlock> contents = new ArrayList<ContentBlock>(), leadingContents = new ArrayList<ContentBlock>(),
			trailingContents = new ArrayList<ContentBlock>();
	public final ArrayList<ContentType> contentTypes = new ArrayList<ContentType>();
	public final HashMap<String, AttributeValue> attributes = new HashMap<String, AttributeValue>();
	public final ArrayList<LayoutImage> images = new ArrayList<LayoutImage>();
	/**
	 * -1 means not set. invalidate resets it to this value.
	 */
	public int imageDelay = -1;

	/**
	 * Checks this block first, then searches depth-first through contents only, returning the
	 * first hit. Leading and trailing lists are not searched.
	 */
	public final ContentBlock findBlock(String id2) {
		ContentBlock b = null;
		if (id2.equals(this.id2)) b = this;
		else {
			synchronized (contents) {
				for (ContentBlock i : contents) {
					if ((b = i.findBlock(id2)) != null) break;
				}
			}
		}
		return b;
	}

	/**
	 * Walks up the parents until one sets the flag to true. Null or false at a level defers to the
	 * parent. Example: a child with null under a parent with true gives true.
	 */
	public final boolean isComingSoonBadgeHidden() {
		if (hideComingSoonBadge != null && hideComingSoonBadge) return true;
		if (parent == null) return false;
		return parent.isComingSoonBadgeHidden();
	}

	/**
	 * Numbers the non-null blocks 1, 2, 3 in list order, and recurses so each child list starts
	 * again at 1. The first block must report the request as finished and parsed, otherwise this
	 * throws. Example: [A, null, B] gives A=1 and B=2, because a null entry uses no number.
	 */
	public static void assignPositions(BlockRequest origin, final ArrayList<ContentBlock> blocks) {
		if (blocks == null || blocks.isEmpty()) return;
		ContentBlock first = blocks.get(0);
		if (!first.isRequestFinishedAndParsed(origin)) throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? "
				+ ((origin == null) ? null : origin.finished + "/" + origin.startedParse));
		int pos = 1;
		for (ContentBlock b : blocks) {
			if (b == null) continue;
			b.order = pos;
			assignPositions(origin, b.contents);
			++pos;
		}
	}

	/**
	 * Pairs an image url with its layout type. getText looks images up by that type.
	 */
	public final class LayoutImage {
		public final String url;
		public final String layoutType;

		public LayoutImage(String img, String type) {
			url = img;
			layoutType = type;
		}
	}

	public final class AttributeValue {

	}

	/**
	 * Parcelable creator that builds ContentBlock instances through BaseModel.ModelCreator.
	 */
	public static final Parcelable.Creator<ContentBlock> CREATOR = new BaseModel.ModelCreator<ContentBlock>(ContentBlock.class);

	/**
	 * Empties every type's instance list but leaves blocksByKey alone. Until pages finish updating
	 * again, buildKey's page search finds nothing.
	 */
	public static void clearAllCaches() {
		for (BlockType type : BlockType.values()) {
			synchronized (type.instances) {
				type.instances.clear();
			}
		}
	}

	public final boolean isShowViewAll() {
		return showViewAll != null && showViewAll;
	}

	/**
	 * Keyed by deep-link id, ignoring case. A later block with the same id replaces the earlier
	 * one.
	 */
	public static final TreeMap<String, ContentBlock> blocksByKey = new TreeMap<String, ContentBlock>(String.CASE_INSENSITIVE_ORDER);

	private static void addDeeplinkBlock(String deeplinkId, ContentBlock block) {
		// Blocks without a deep-link id are not indexed.
		if (TextUtils.isEmpty(deeplinkId)) return;
		synchronized (blocksByKey) {
			blocksByKey.put(deeplinkId, block);
		}
	}

	@Override
	public final void finishUpdate() {
		// All three lists are trimmed under the contents lock that guards them.
		synchronized (contents) {
			contents.trimToSize();
			leadingContents.trimToSize();
			trailingContents.trimToSize();
		}
		// Only cached types are registered, so Content children never enter instances.
		if (type.cached) BlockType.register(type, this);
		addDeeplinkBlock(deeplinkId, this);
		super.finishUpdate();
	}

	public final Content getPreviewContent() {
		// Lookup goes through the cache only; nothing is created when the preview is missing.
		return TextUtils.isEmpty(preview) ? null : ContentCache.getInstance().get(preview, Content.class);
	}

	@Override
	public final boolean equals(Object other) {
		// The exact class must match, so subclasses are never equal.
		if (other == null || !other.getClass().equals(ContentBlock.class)) return false;
		ContentBlock o = (ContentBlock) other;
		// A null id on either side makes the blocks unequal, even a block compared with itself.
		if (id == null || o.id == null || type != o.type || !id.equals(o.id) || order != o.order) return false;
		return true;
	}

	/**
	 * Resolves each child's Content in leading, main, then trailing order. When contentTypes is
	 * non-empty it filters by type, and it drops repeats by Content.equals, keeping the first.
	 * Example: leading [X] and main [Y, X] give [X, Y].
	 */
	public final List<Content> getContents() {
		ArrayList<Content> res = new ArrayList<Content>();
		Content b;
		synchronized (contents) {
			for (ContentBlock i : leadingContents) {
				b = i.resolveContent(Content.class);
				if (b != null && (contentTypes.isEmpty() || contentTypes.contains(b.contentType)) && !res.contains(b)) res.add(b);
			}
			for (ContentBlock i : contents) {
				b = i.resolveContent(Content.class);
				if (b != null && (contentTypes.isEmpty() || contentTypes.contains(b.contentType)) && !res.contains(b)) res.add(b);
			}
			for (ContentBlock i : trailingContents) {
				b = i.resolveContent(Content.class);
				if (b != null && (contentTypes.isEmpty() || contentTypes.contains(b.contentType)) && !res.contains(b)) res.add(b);
			}
		}
		return res;
	}

	public final JsonEntity getLinkedBlock() {
		ItemType ik;
		// Cache lookup only, unlike resolveContent, which can create the entity.
		return ((ik = type.itemKind) == null || ik.modelClass == null) ? null : ContentCache.getInstance().get(entityId, ik.modelClass);
	}

	public final ArrayList<ContentBlock> getOrderedChildren() {
		ArrayList<ContentBlock> arr = new ArrayList<ContentBlock>();
		ArrayList<ContentBlock> l, c, t;
		// The lists are copied under the lock, so the merge below runs without holding it.
		synchronized (contents) {
			l = new ArrayList<ContentBlock>(leadingContents);
			c = new ArrayList<ContentBlock>(contents);
			t = new ArrayList<ContentBlock>(trailingContents);
		}
		// Iterating backwards keeps removals from shifting entries not yet visited. Main-list
		// entries already in leading or trailing are dropped. Example: leading [A], main [A, B]
		// and trailing [C] give [A, B, C].
		for (int i = c.size() - 1; i >= 0; --i) {
			if (l.contains(c.get(i)) || t.contains(c.get(i))) c.remove(i);
		}
		arr.addAll(l);
		arr.addAll(c);
		arr.addAll(t);
		return arr;
	}

	@Override
	public final Content getContent() {
		return resolveContent(Content.class);
	}

	/**
	 * Prefers the name of the linked model entity, then the title, then the key if the type has a
	 * key field, then the type name.
	 */
	@Override
	public final String getName() {
		if (type == null) return null;
		ItemType ik = type.itemKind;
		if (ik != null && ik.modelClass != null) {
			JsonEntity e = resolveContent(ik.modelClass);
			if (e != null) return e.getName();
		}
		if (title != null) return title;
		else if (type.keyField != null) return key;
		else return "" + type;
	}

	@Override
	public final String getText(String t) {
		for (LayoutImage a : images) {
			if (a.layoutType.equalsIgnoreCase(t)) return a.url;
		}
		return null;
	}

	@Override
	public final <T extends JsonEntity> T resolveContent(Class<T> modelClass) {
		ItemType ik;
		// When the type points at a model class, only that exact class is accepted. The entity is
		// fetched or created by entityId, and a failure falls back to a plain cache lookup.
		if ((ik = type.itemKind) != null && ik.modelClass != null) {
			if (!modelClass.equals(ik.modelClass)) return null;
			try {
				return JsonEntity.getOrCreate(entityId, modelClass, null, true);
			} catch (Exception e) {
				return ContentCache.getInstance().get(entityId, modelClass);
			}
		}
		// Category_Swimlane resolves to its first leading child, or else its first main child.
		if (type == BlockType.Category_Swimlane) { // legacy
			if (!leadingContents.isEmpty()) return leadingContents.get(0).resolveContent(modelClass);
			else if (!contents.isEmpty()) return contents.get(0).resolveContent(modelClass);
		}
		return null;
	}

	@Override
	public final <R extends ApiRequest<?>> boolean supportsRequest(Class<R> clazz) {
		return clazz.equals(BlockRequest.class);
	}

	/*
	** ****************************************************************
	* JSON PARSING
	** ****************************************************************
	*/

	/** reads an array of content ids into Content child blocks, numbered from 1 */
	public final void readContentIds(JsonReader r, ArrayList<ContentBlock> children) throws IOException, InstantiationException, IllegalAccessException {
		if (r == null) return;
		r.beginArray();
		for (int i = 1; r.hasNext();) {
			String entityId = r.nextString();
			BlockType blockType = BlockType.Content;
			ContentBlock b = JsonEntity.getOrCreate(buildKey(this, blockType, entityId, null, null, null), ContentBlock.class, this, false);
			if (b == null) {
				continue;
			}
			b.entityId = entityId;
			b.type = blockType;
			b.parent = this;
			b.order = i;
			if (b != null) children.add(b);
			++i;
		}
		BaseModel.skipArray(r);
	}

	@Override
	public final boolean readFieldFrom(final String jsonField, JsonReader r, final Object existingValue, HashMap<String, Object> debugInfo, boolean shellUp, boolean lastWriteWins)
			throws IOException, InstantiationException, IllegalAccessException {

		// Returns true when the field was handled, and records its value in debugInfo when that
		// map is given. For Type, Order, the list fields and IMAGE_DELAY, a null reader means
		// existingValue is applied instead of parsed.
		BlockField tag = BlockField.byJsonName.get(jsonField);

		Object fieldValue = existingValue;
		if (tag == null) {
			return false;
		}
		switch (tag) {
		// strings
		case ID:
			fieldValue = id2 = BaseModel.readStringOr(r, existingValue, id2);
			// id is recomputed after every key input because the JSON fields can come in any
			// order; the last recomputation stands.
			id = getKey();
			break;
		case Type:
			if (r != null) {
				// An unknown or null label becomes NA, and NA yields a null key.
				String label = BaseModel.readString(r, type.label);
				BlockType found = (label == null) ? null : BlockType.byLabel.get(label);
				fieldValue = (found != null) ? found : BlockType.NA;
			}
			type = (BlockType) fieldValue;
			id = getKey();
			break;
		case Populator:
			fieldValue = populator = BaseModel.readStringOr(r, existingValue, populator);
			id = getKey();
			break;
		case Order:
			order = (Integer) (fieldValue = (r == null) ? (Integer) existingValue : BaseModel.readInt(r, order));
			id = getKey();
			break;
		case Nested_List:
			List<ContentBlock> nested = (r == null) ? (List<ContentBlock>) existingValue : JsonEntity.parseList(r, ContentBlock.class, shellUp, lastWriteWins,
					this);
			fieldValue = nested;

			// A non-empty nested list replaces contents. An empty one keeps the current children
			// and reports a copy of them as the value.
			synchronized (contents) {
				if (nested != null && !nested.isEmpty()) {
					contents.clear();
					contents.addAll(nested);
				} else if (!contents.isEmpty()) fieldValue = new ArrayList<ContentBlock>(contents);
			}
			break;
		case EntityID1:
		case EntityID2:
			entityId = BaseModel.readStringOr(r, existingValue, entityId);
			if ("0".equalsIgnoreCase(entityId)) entityId = null; // <-- don't ever read "0"
			fieldValue = entityId;
			id = getKey();
			break;
		case KeyPage:
			fieldValue = key = BaseModel.readStringOr(r, existingValue, key);
			id = getKey();
			break;
		case KeyTitle:
			// The title becomes the key only when no page key was read earlier. Example: pageKey
			// home and then title Home leave the key as home.
			if (key != null) {
				fieldValue = title = BaseModel.readStringOr(r, existingValue, title);
			} else {
				fieldValue = key = title = BaseModel.readStringOr(r, existingValue, title);
			}
			id = getKey();
			break;
		case KeyCategory:
			fieldValue = category = BaseModel.readStringOr(r, existingValue, category);
			break;
		case Description1:
		case Description2:
		case Description3:
			fieldValue = description = BaseModel.readStringOr(r, existingValue, description);
			break;
		case DeeplinkId:
			fieldValue = deeplinkId = BaseModel.readStringOr(r, existingValue, deeplinkId);
			break;
		case Preview:
			fieldValue = preview = BaseModel.readStringOr(r, existingValue, preview);
			break;
		// booleans
		case IsTall:
			fieldValue = isTall = BaseModel.readBoxedBooleanOr(r, existingValue, isTall);
			break;
		case ShowViewAll:
			fieldValue = showViewAll = BaseModel.readBoxedBooleanOr(r, existingValue, showViewAll);
			break;
		case ComingSoon:
			fieldValue = comingSoon = BaseModel.readBoxedBooleanOr(r, existingValue, comingSoon);
			break;
		case HideComingSoonBadge:
			fieldValue = hideComingSoonBadge = BaseModel.readBoxedBooleanOr(r, existingValue, hideComingSoonBadge);
			break;
		// attributes
		case Attributes:
			if (r != null) { // TODO MOD THIS TO PULL ATTRIBUTE map entries
				r.beginArray();
				HashMap<String, AttributeValue> att = new HashMap<String, AttributeValue>();
				fieldValue = att;
				while (r.hasNext()) {
					r.beginObject();
					String key = null, value = null;
					while (r.hasNext()) {
						String jName = r.nextName();
						if ("key".equals(jName)) key = BaseModel.readString(r, null);
						else if ("value".equals(jName)) value = BaseModel.readString(r, null);
						else if ("type".equals(jName)) BaseModel.readString(r, null);
						else {
							r.skipValue();
						}
					}
					// An entry needs both key and value; the type is read and dropped. The map
					// replaces attributes entirely, even when empty.
					if (key != null && value != null) {
						att.put(key, new AttributeValue());
					}
					BaseModel.skipObject(r);
				}
				BaseModel.skipArray(r);
			}
			synchronized (attributes) {
				attributes.clear();
				attributes.putAll((Map<String, AttributeValue>) fieldValue);
			}
			id = getKey();
			break;
		// content id lists
		case ContentList:
			if (r != null) {
				ArrayList<ContentBlock> children = new ArrayList<ContentBlock>();
				readContentIds(r, children);
				fieldValue = children;
			}
			synchronized (contents) {
				// Same replace-if-non-empty rule as Nested_List, so an empty id array keeps the
				// current children.
				if (!((List<ContentBlock>) fieldValue).isEmpty()) {
					contents.clear();
					contents.addAll((List<ContentBlock>) (fieldValue));
				} else if (!contents.isEmpty()) fieldValue = new ArrayList<ContentBlock>(contents);
			}
			break;

		case LeadingContentList:
			if (r != null) {
				ArrayList<ContentBlock> children = new ArrayList<ContentBlock>();
				readContentIds(r, children);
				fieldValue = children;
			}
			synchronized (contents) {
				if (!((List<ContentBlock>) fieldValue).isEmpty()) {
					leadingContents.clear();
					leadingContents.addAll((List<ContentBlock>) (fieldValue));
				} else if (!leadingContents.isEmpty()) fieldValue = new ArrayList<ContentBlock>(leadingContents);
			}
			break;
		case TrailingContentList:
			if (r != null) {
				ArrayList<ContentBlock> children = new ArrayList<ContentBlock>();
				readContentIds(r, children);
				fieldValue = children;
			}
			synchronized (contents) {
				if (!((List<ContentBlock>) fieldValue).isEmpty()) {
					trailingContents.clear();
					trailingContents.addAll((List<ContentBlock>) (fieldValue));
				} else if (!trailingContents.isEmpty()) fieldValue = new ArrayList<ContentBlock>(trailingContents);
			}
			break;
		case ContentTypesList:
			if (r != null) {
				r.beginArray();
				ArrayList<ContentType> types = new ArrayList<ContentType>();
				fieldValue = types;
				while (r.hasNext()) {
					ContentType ct = ContentType.fromValue(BaseModel.readString(r, null));
					if (ct != ContentType.NA) types.add(ct);
				}
				// SeriesSeasoned implies Episode, so episodes pass the getContents type filter.
				// Unknown content types were dropped above.
				if (types.contains(ContentType.SeriesSeasoned) && !types.contains(ContentType.Episode)) types.add(ContentType.Episode);
				BaseModel.skipArray(r);
			}
			synchronized (contents) {
				if (!((List<ContentType>) fieldValue).isEmpty()) {
					contentTypes.clear();
					contentTypes.addAll((List<ContentType>) (fieldValue));
				} else if (!contentTypes.isEmpty()) fieldValue = new ArrayList<ContentType>(contentTypes);
			}
			break;

		// image urls
		case Images:
			if (r != null) {
				r.beginArray();
				ArrayList<LayoutImage> imgs = new ArrayList<LayoutImage>();
				fieldValue = imgs;
				while (r.hasNext()) {
					r.beginObject();
					String type = null, img = null;
					while (r.hasNext()) {
						String jName = r.nextName();
						if ("layoutType".equals(jName)) type = BaseModel.readString(r, null);
						else if ("url".equals(jName)) img = BaseModel.readString(r, null);
						else {
							r.skipValue();
						}
					}
					// Images missing either the layout type or the url are skipped.
					if (type != null && img != null) imgs.add(new LayoutImage(img, type));
					BaseModel.skipObject(r);
				}
				BaseModel.skipArray(r);
			}
			synchronized (images) {
				if (!((List<LayoutImage>) fieldValue).isEmpty()) {
					images.clear();
					images.addAll((List<LayoutImage>) (fieldValue));
				} else if (!images.isEmpty()) fieldValue = new ArrayList<LayoutImage>(images);
			}
			break;
		case AUTO_PLAY_1:
		case AUTO_PLAY_2:
			fieldValue = autoPlay = BaseModel.readBoxedBooleanOr(r, existingValue, autoPlay);
			break;
		case IMAGE_DELAY:
			// A null reader reapplies existingValue, which must then be an Integer.
			imageDelay = (Integer) (fieldValue = (r == null) ? (Integer) existingValue : BaseModel.readInt(r, imageDelay));
			break;
		default:
			return false;
		}
		if (debugInfo != null) debugInfo.put(tag.jsonName, fieldValue);
		return true;
	}

	@Override
	public final void startUpdate(boolean lastWriteWins) {
		super.startUpdate(lastWriteWins);
	}

	public final String getKey() {
		// The populator is passed as the extra key part and id2 as the page key used by the page
		// search.
		return buildKey(parent, type, entityId, key, populator, id2);
	}

	@Override
	public final void invalidate(Context c) {
		// Clears lastUpdated and imageDelay only; the other parsed fields and children are kept.
		lastUpdated = 0;
		imageDelay = -1;
	}

	@Override
	public final String toString() {
		return super.toString() + "{type:" + type + " ,, order: " + order + "}";
	}

	@Override
	public final void bindExtra(Object extra) { // since ContentBlock key includes its parent, we must get that parent set for it to be FETCHED properly...
		// Extras that are not blocks leave the parent unchanged.
		if (extra == null || !(extra instanceof ContentBlock)) return;
		parent = (ContentBlock) extra;
	}

}
