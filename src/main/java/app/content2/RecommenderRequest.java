/*
 * Requests recommended items for a RecommendationType and parses them into CarouselItem objects
 * while also feeding the RecommendedCarousel that the type supplies. RecommenderParams checks that
 * the kind and content fit together and builds a path and query suffix that includes one of two
 * static include-field sets. parseResponse reads the JSON object in three passes: leading fields
 * go to the carousel, a ranks or items array becomes the item list, and trailing fields go back to
 * the carousel. For the Carousel type it then loads parent content and resolves deep links before
 * the carousel is finished.
 */
package app.content2;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;

import app.activation.ContentTask;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.future.FutureResult;
import app.content.BaseModel;
import app.content.CarouselItem;
import app.content.Content;
import app.content.Content.ContentField;
import app.content.ContentBlock;
import app.content.JsonEntity;
import app.content.RecommendedCarousel;
import app.content.RecommendedCarousel.RecommendationType;
import app.content2.ContentRequest.QueryKey;
import app.content2.ContentRequest.QueryParams;
import app.network2.RequestQueueManager;

import app.types.ItemType;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Request for fetching recommended items of a {@link RecommendationType}.
 */
public final class RecommenderRequest
	extends ContentTask
{
	/**
	 * Rules enforced at construction: with content, the kind must be SpoolUp or MoreLike, and
	 * SpoolUp content must be playable; without content, the kind must be neither of these. Any
	 * violation throws a RuntimeException.
	 */
	public final static class RecommenderParams implements ApiRequest.SuffixSource
	{
		public final Content content;
		public final RecommendationType kind;
		public final Integer itemsCount;
		
		public RecommenderParams(RecommendationType kind, Content content, Integer itemsCount)
		{
			this.content = content;
			this.kind = kind;
			this.itemsCount = itemsCount;
			
			RecommendationType spoolUp = RecommendationType.SpoolUp;
			if (content != null)
			{
				if (content.contentType.playable == false && kind == spoolUp)
					throw new RuntimeException("DEV ERROR - THIS IS SPOOL UP FEATURE OF PLAYBACK - HAS TO BE PLAYABLE");

				RecommendationType moreLike = RecommendationType.MoreLike;
				if (kind != spoolUp && kind != moreLike)
					throw new RuntimeException("DEV ERROR - ONLY SPOOL UP & MORE LIKE Can Have content parameter");
			}
			else
			{
				RecommendationType moreLike = RecommendationType.MoreLike;
				if (kind == spoolUp || kind == moreLike)
					throw new RuntimeException("DEV ERROR - SPOOL UP & MORE LIKE Must Have content parameter");
			}
		}

		public RecommenderParams()
		{
			// throw null raises a NullPointerException, so this constructor never produces an
			// instance.
			throw null;
		}
		
		@Override
		public final boolean equals(Object o)
		{
			return ApiRequest.sameParams(this, o);
		}
				
		@Override
		public final String toString()
		{
			return getSuffix();
		}
	
		@Override
		public final String getSuffix()
		{
			// Example: account A1, kind SpoolUp, itemsCount 10 and content id 5 give
			// /profile/A1/itemsCount/10/contentId/5 followed by the extended field suffix;
			// MoreLike with the same content and no count gives ?contentIdsCSV=5 followed by the
			// base field suffix.
			String accountId = UserDataManager.getInstance().getAccountId();
			String query = "";
			// The profile segment is left out for MoreLike and whenever no account id is set.
			if (TextUtils.isEmpty(accountId) == false && kind != RecommendationType.MoreLike)
				query += "/profile/" + accountId;

			// A null, zero or negative count adds no segment.
			if (itemsCount != null && itemsCount > 0)
				query += "/itemsCount/" + itemsCount;

			JsonEntity js = content;
			if (js != null)
			{
				query = new StringBuilder(query)
					.append(kind == RecommendationType.SpoolUp ? "/contentId/" : "?contentIdsCSV=")
					.append(js.id)
					.toString();
			}
			
			String queryParams = "";
			if (kind == RecommendationType.MoreLike)
			{
				// Both field sets are static and shared by every request, so setLanguage changes
				// them in place before their suffix is read.
				baseProperties.setLanguage();
				queryParams = baseProperties.getSuffix();
			}
			else
			{
				extendedProperties.setLanguage();
				queryParams = extendedProperties.getSuffix();
			}

			// When the path already holds a query string, the first ? of the field suffix becomes
			// &, so the URL keeps only one ?.
			if (query.contains("?"))
			{
				queryParams = queryParams.replaceFirst("\\?", "&");
				query += queryParams;
			}
			else
			{
				query += queryParams;
			}

			return query;
		}
	}

	/**
	 * The URL template is the kind's title resource, passed through
	 * LoaderRegistry.applyRecommenderVersion.
	 */
	private static String recommenderUrl(Context context, RecommenderParams params)
	{
		LoaderRegistry lr = LoaderRegistry.getInstance();
		String template = params.kind.getTitle(context.getResources());
		return lr.applyRecommenderVersion(context.getResources(), template);
	}

	public final boolean isSpoolUp()
	{
		RecommenderParams recommenderParams = (RecommenderParams) params;
		return recommenderParams.kind == RecommendationType.SpoolUp;
	}

	public static final QueryParams baseProperties;
	public static final QueryParams extendedProperties;
	static
	{
		baseProperties = new QueryParams();
		final QueryKey<ContentField> iK = QueryKey.includesKey;
		baseProperties.addParam(iK, ContentField.ID, false);
		baseProperties.addParam(iK, ContentField.Type, false);
		baseProperties.addParam(iK, ContentField.TopID, false);
		baseProperties.addParam(iK, ContentField.NextID, false);
		baseProperties.addParam(iK, ContentField.PreviousID, false);
		baseProperties.addParam(iK, ContentField.Order, false);
		baseProperties.addParam(iK, ContentField.Title, false);
		baseProperties.addParam(iK, ContentField.TitlePCase, false);
		baseProperties.addParam(iK, ContentField.IsComingSoon, false);
		baseProperties.addParam(iK, ContentField.IsNew, false);
		baseProperties.addParam(iK, ContentField.IsFree, false);
		baseProperties.addParam(iK, ContentField.IsOriginal, false);

		// extendedProperties starts from the base set's top, orderBy and values and then adds
		// sixteen more fields, so it includes all twelve base fields.
		extendedProperties = new QueryParams(baseProperties.top, baseProperties.orderBy);
		extendedProperties.values.putAll(baseProperties.values);

		extendedProperties.addParam(iK, ContentField.ReleaseYear, false);
		extendedProperties.addParam(iK, ContentField.ReleaseYearMin, false);
		extendedProperties.addParam(iK, ContentField.ReleaseYearMax, false);
		extendedProperties.addParam(iK, ContentField.Duration1, false);
		extendedProperties.addParam(iK, ContentField.Duration2, false);
		extendedProperties.addParam(iK, ContentField.CreditTime, false);
		extendedProperties.addParam(iK, ContentField.Description, false);
		extendedProperties.addParam(iK, ContentField.Genre, false);
		extendedProperties.addParam(iK, ContentField.Rating, false);
		extendedProperties.addParam(iK, ContentField.RatingSystem, false);
		extendedProperties.addParam(iK, ContentField.RatingRank, false);
		extendedProperties.addParam(iK, ContentField.Preview, false);
		extendedProperties.addParam(iK, ContentField.EpisodeCount, false);
		extendedProperties.addParam(iK, ContentField.SeriesName, false);
		extendedProperties.addParam(iK, ContentField.SeriesTitle, false);
		extendedProperties.addParam(iK, ContentField.Country, false);
	}

	/**
	 * Conditional only when no content is attached, which the params constructor limits to kinds
	 * other than SpoolUp and MoreLike.
	 */
	@Override
	public final boolean isConditional()
	{
		RecommenderParams rp = (RecommenderParams) params;
		return rp.content == null;
	}

	@Override
	public final int getAuthType() { return 3; }

	public RecommenderRequest(Context context, ResponseCallback<List<CarouselItem>> callback, RecommenderParams params)
	{
		super(context, Method.GET, recommenderUrl(context, params), params, callback);
	}

	public RecommenderRequest(Context context, FutureResult callback, RecommenderParams params)
	{
		super(context, Method.GET, recommenderUrl(context, params), params, callback);
	}

	@Override
	public final Object parseResponse(String content) throws IOException
	{
		RecommenderParams rp = (RecommenderParams) params;
		super.checkState();

		StringReader stringReader = new StringReader(content);
		JsonReader jr = new JsonReader(stringReader);

		List<CarouselItem> items = new ArrayList<CarouselItem>();
		String arrayName = null;

		// The carousel is obtained before reading so that it can take fields as they stream past.
		RecommendedCarousel carousel = rp.kind.fetch(this, rp.content, rp.itemsCount);
		jr.beginObject();
		// leading fields are handed to the carousel until it declines one
		while (jr.hasNext())
			try
			{
				// arrayName keeps the last name read. When the carousel declines a name, that
				// name's value is still unread, and the name becomes the candidate array below.
				arrayName = jr.nextName();
				if (!carousel.parseDuringRequest(this, arrayName, jr))
					break;
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}

		// arrayName is null only if the leading loop read no name.
		if (arrayName == null)
		{
			arrayName = jr.nextName();
		}

		// Only a field named ranks or items, ignoring case, is parsed as the item array; any other
		// pending value is skipped.
		if (!TextUtils.isEmpty(arrayName) && (arrayName.equalsIgnoreCase("ranks") || arrayName.equalsIgnoreCase("items")))
		{
			jr.beginArray();
			while (jr.hasNext() && !finished && !isCanceled())
			{
				try
				{
					// Null results are dropped; the carousel is also passed to the item parser.
					CarouselItem item = JsonEntity.parseObject(jr, CarouselItem.class, false, false, carousel);

					if (item != null)
						items.add(item);
				}
				catch (IllegalAccessException | InstantiationException e)
				{
					jr.skipValue();
				}
			}
			BaseModel.skipArray(jr);
		}
		else if (jr.hasNext())
		{
			jr.skipValue();
		}

		// Unlike the leading loop, trailing fields the carousel declines are skipped instead of
		// ending the loop, so the whole object gets read.
		while (jr.hasNext())
			try
			{
				arrayName = jr.nextName();
				if (!carousel.parseDuringRequest(this, arrayName, jr))
					jr.skipValue();
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}

		// For the Carousel type, the parent ids of all items are gathered into one query with
		// preview, id, type, top id, duration and credit-time includes. They are loaded in a
		// single loadContent call when at least one id was added. A parentId that is not a number
		// makes Long.parseLong throw NumberFormatException.
		if (carousel.getType() == RecommendationType.Carousel)
		{
			QueryParams fetchParams = new QueryParams();

			fetchParams.addParam(QueryKey.includesKey, ContentField.Preview, false);
			fetchParams.addParam(QueryKey.includesKey, ContentField.ID, false);
			fetchParams.addParam(QueryKey.includesKey, ContentField.Type, false);
			fetchParams.addParam(QueryKey.includesKey, ContentField.TopID, false);
			fetchParams.addParam(QueryKey.includesKey, ContentField.Duration1, false);
			fetchParams.addParam(QueryKey.includesKey, ContentField.Duration2, false);
			fetchParams.addParam(QueryKey.includesKey, ContentField.CreditTime, false);

			for (CarouselItem item : items)
			{
				Content itemsContent = item.resolve(Content.class);
				if (itemsContent != null)
				{
					String id = itemsContent.parentId;
					if (id != null)
						fetchParams.addParam(QueryKey.idKey, Long.parseLong(id), false);
				}

				IntegrationActivity.DeepLinkData deepLinkData = null;
				Resources resources = this.appContext.getResources();
				if (item.type == ItemType.Deeplink)
				{
					// A deep link that resolves without error enqueues a BlockRequest for its
					// path, and this parse thread waits on future.get; interruption or failure
					// leaves blocks null.
					deepLinkData = IntegrationActivity.resolve(null, Uri.parse(item.deeplink), resources);
					if (deepLinkData != null && deepLinkData.getError() == null)
					{
						BlockRequest.Parameters blockParams = new BlockRequest.Parameters(null, deepLinkData.path, false);

						FutureResult<List<ContentBlock>> future = new FutureResult<List<ContentBlock>>();
						RequestQueueManager.instance
							.enqueue(new BlockRequest(appContext, future, blockParams));

						List<ContentBlock> blocks = null;
						try
						{
							blocks = future.get();
						}
						catch (InterruptedException | ExecutionException x)
						{
							/* will end with null */
						}
					}
				}
			}

			if (fetchParams.hasValues(QueryKey.idKey))
				ContentRequest.loadContent(fetchParams, appContext, null);
		}

		// Source content is attached only while the carousel reports this request as finished and
		// parsed; otherwise a RuntimeException reports the finished and startedParse flags.
		if (rp.content != null)
		{
			if (carousel.isRequestFinishedAndParsed(this))
				carousel.content = rp.content;
			else
				throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + finished +"/"+ startedParse);
		}


		// finishUpdate runs under the same finished-and-parsed check, and the parse fails with a
		// RuntimeException when that check is false.
		if (carousel.isRequestFinishedAndParsed(this))
		{
			carousel.finishUpdate();
		}
		else
		{
			throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + finished +"/"+ startedParse);
		}

		BaseModel.skipObject(jr);

		jr.close();

		return items;
	}

	@Override
	public final Object getRequestInfo()
	{
		// The concatenation calls params.toString, which returns the suffix; null params give the
		// text null.
		return "" + params;
	}

	@Override
	public final String getDescription() { return "Recommender"; }
}
