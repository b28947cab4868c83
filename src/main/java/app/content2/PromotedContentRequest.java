/*
 * Parses a list of Promotion objects from the promotedItemArray.promotedItems path of the JSON
 * reply, dropping duplicates and stopping early once the task is finished or canceled.
 * PromotedCacheKey is the type that params is cast to when it is set; its suffix is always empty
 * and its timestamp always zero. emptyResult gives an empty list of the same type.
 */
package app.content2;

import android.content.Context;
import android.util.JsonReader;

import app.activation.ContentTask;
import app.future.FutureResult;
import app.content.BaseModel;
import app.content.JsonEntity;
import app.content.Promotion;

import com.alroto.android.starzcommon.thread.ApiRequest;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets the list of {@link Promotion} items from the backend.
 */
@Deprecated
public final class PromotedContentRequest extends ContentTask
{
	@Override
	public final int getAuthType() { return 4; }

	@Override
	public final boolean isConditional() { return true; }
	
	public final static int defaultFlags = 0;
	/**
	 * Equality is delegated to ApiRequest.sameParams; with a constant empty suffix and a zero
	 * timestamp, every key carries the same values.
	 */
	public final static class PromotedCacheKey
	implements ApiRequest.SuffixSource, ApiRequest.TimestampSource
	{
		@Override
		public final String getSuffix()
		{
			String result;
			return (result = "");
		}
	
		@Override
		public final long getTimestamp() { return 0L; }

		@Override
		public final boolean equals(Object o)
		{
			return ApiRequest.sameParams(this, o);
		}
	}
	
	/**
	 * Request promotions list
	 */
	protected PromotedContentRequest()
	{
		// Every base-class argument is null, so an instance has no context, URL, parameters or
		// callback.
		super((Context) null, 0, (String) null, (ApiRequest.RequestParams) null, (FutureResult) null);
	}

	@Override
	public final Object parseResponse(String content) throws IOException
	{
		List<Promotion> promotions = new ArrayList<Promotion>();
		if (params != null)
		{
			@SuppressWarnings("unused")
			PromotedCacheKey key = (PromotedCacheKey) params;
		}
		
		JsonReader jr = new JsonReader(new StringReader(content));
		
		jr.beginObject();
		if (jr.hasNext() &&
			jr.nextName().equalsIgnoreCase("promotedItemArray") &&
			jr.hasNext())
		{
			jr.beginObject();
			if (jr.hasNext() &&
				jr.nextName().equalsIgnoreCase("promotedItems") &&
				jr.hasNext())
			{
				jr.beginArray();
				// If the task finishes or is canceled partway through the array, the unread
				// elements are left for skipArray below.
				while (jr.hasNext() && !finished && !isCanceled())
				{
					try
					{
						Promotion promotion = JsonEntity.parseObject(
							jr,
							Promotion.class,
							false,
							true,
							null);
						
						// contains relies on Promotion.equals, so the first of two equal
						// promotions is kept and the list follows the order of the response.
						if (!promotions.contains(promotion))
							promotions.add(promotion);
					}
					catch (IllegalAccessException | InstantiationException e)
					{
						// A reflection failure while building a Promotion skips the current value,
						// and parsing continues with the next element.
						jr.skipValue();
					}
				}
				BaseModel.skipArray(jr);
			}
			BaseModel.skipObject(jr);
		}
		BaseModel.skipObject(jr);

		jr.close();
		
		return promotions;
	}

	@Override
	public final Object emptyResult()
	{
		List<Promotion> promotions = new ArrayList<Promotion>();
		if (params != null)
		{
			@SuppressWarnings("unused")
			PromotedCacheKey key = (PromotedCacheKey) params;
		}

		return promotions;
	}

	@Override
	public final Object getRequestInfo()
	{
		PromotedCacheKey key = (PromotedCacheKey) params;
		@SuppressWarnings("unused")
		String body = key.getSuffix();
		return null;
	}

	@Override
	public final String getDescription() { return "PromotedContent"; }
}
