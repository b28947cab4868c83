/*
 * Tracks playback state for one piece of content, keyed by the content id: resume point,
 * completion and last-viewed time. The same id is used to look up the Content in ContentCache,
 * which supplies the name and the values shown by toString. readFieldFrom handles its own tags and
 * forwards any other key to the Content with that id, but only while that content is stale.
 * completeRequest marks a record as fake after a history request, and finishUpdate clears that
 * mark; while it is set, getResumePoint reports zero and getLastViewedDate hides the parsed date.
 * invalidate wipes position and date state and sets failed; resetAfterRequest and completeRequest
 * throw unless the given request is finished and parsed.
 */
package app.content;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;

import app.content2.ContentRequest;
import app.player.BasePlayer;
import app.request.HistoryRequest;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.PlaybackRequest;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class PlaybackProgress extends JsonEntity implements BasePlayer.OffsetSource, Content.ContentHolder {
	public static final Parcelable.Creator<PlaybackProgress> CREATOR = new BaseModel.ModelCreator<>(PlaybackProgress.class);
	@SuppressWarnings("unused")
	public enum ProgressField implements BaseModel.Tagged {
		ID("contentId"),
		ResumePoint("resumeSeconds"),
		IsCompleted("isCompleted"),
		LastViewed("lastViewed"),
		Title("displayTitle"),

		;

		public static final Map<String,ProgressField> fieldsByTag = BaseModel.indexByTag(ProgressField.values());

		public final String tag;
		ProgressField(String tag){
			this.tag = tag;
		}

		@Override
		public String getTag() {
			return tag;
		}
	}

	public long resumePoint = 0;
	public boolean completed = false;
	/**
	 * Raw string as received; lastViewedDate below caches its parsed form.
	 */
	public String lastViewed = null;
	public Date lastViewedDate = null;
	/**
	 * Used by getLastViewedDate only when no real last-viewed date is available.
	 */
	public Date heuristicDate = null;
	public boolean lastViewedIsNull = false;
	public boolean isFake = false;
	public boolean needsRefresh = false;

	@Override
	public final void finishUpdate() {
		super.finishUpdate();
		this.isFake = false;
	}

	@Override
	public final void invalidate(Context ctx) {
		lastUpdated = 0L;
		failed = true;
		resumePoint = 0L;
		lastViewed = null;
		lastViewedDate = null;
		needsRefresh = false;
	}

	@Override
	public <R extends ApiRequest<?>> boolean supportsRequest(Class<R> req) {
		// Exact class equality, so subclasses of these request types are not accepted.
		return (req.equals(ContentRequest.class) ||
				req.equals(HistoryRequest.class) ||
				req.equals(PlaybackRequest.class));
	}

	@Override
	public String getName() {
		if (getContent() == null) return null;
		return getContent().synopsis;
	}

	@Override
	public Content getContent() {
		return ContentCache.getInstance().get(id, Content.class);
	}

	public Date getLastViewedDate(){
		// Parses lazily and caches; the LastViewed case of readFieldFrom clears the cache so a new
		// string is parsed again.
		if (lastViewedDate == null && lastViewed != null)
			lastViewedDate = BaseModel.parseDate(lastViewed, lastViewedDate);
		// Example: a fake record with a parsed date returns null, while a non-fake record with no
		// lastViewed but a heuristicDate returns the heuristicDate.
		if (isFake && lastViewedDate != null)
			return null;
		return (lastViewedDate == null && heuristicDate != null ? heuristicDate : lastViewedDate);
	}

	public long getResumePoint(){
		// Example: resumePoint 120 reads as 0 while the record is fake, and as 120 otherwise.
		return isFake && resumePoint > 0 ? 0 : resumePoint;
	}

	@Override
	public final boolean readFieldFrom(String fieldName, JsonReader r, Object old, HashMap<String, Object> log, boolean deep, boolean fragment)
			throws IOException, InstantiationException, IllegalAccessException {
		ProgressField field = ProgressField.fieldsByTag.get(fieldName);
		if (field == null){
			// Keys outside this record's tags belong to the Content with the same id, so that
			// entry is fetched or created here.
			Content content = JsonEntity.getOrCreate(id, Content.class, null, false);
			// Short-circuit: a fresh content is never handed the value, so the key is reported
			// unhandled.
			boolean b = content.isStale() && content.applyField(fieldName, r, old, log, false, false, false);
			return b;
		}

		// With no reader the old value is applied, so for ResumePoint and IsCompleted it must be a
		// non-null Long or Boolean to unbox.
		Object val = old;
		switch (field){
			case ID:
				if (r != null) val = BaseModel.readString(r, id);
				id = (String) val; break;
			case ResumePoint:
				if (r != null) val = BaseModel.readLong(r, resumePoint);
				resumePoint = (long) val; break;
			case IsCompleted:
				if (r != null) val = BaseModel.readBoolean(r, completed);
				completed = (boolean) val; break;
			case LastViewed:
				if (r != null) val = BaseModel.readString(r, null);
				lastViewedDate = null;
				lastViewed = (String) val;
				break;
			case Title:
				// Returns before logging, so displayTitle is always reported as not handled here.
				return false;
		}

		if (log != null)
			log.put(field.tag, val);

		return true;
	}

	public final void resetAfterRequest(ApiRequest<?> req) {
		// Precondition: req must be this record's request, already finished and parsed.
		if (!isRequestFinishedAndParsed(req))
		throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " +
				(null == req ? null : req.finished + "/" + req.startedParse));

		// Passes a null Context because this class's invalidate does not use it.
		invalidate(null);
	}

	/**
	 * Only checks that the stop request is this record's ongoing request; the record is kept.
	 */
	public final void assertStoppedRequest(PlaybackRequest pr) {
		// Unlike resetAfterRequest, this only checks and leaves every field as it is.
		if (!isRequestFinishedAndParsed(pr))
			throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse/sameClass ? " +
					(null == pr ? null : pr.finished + "/" + pr.startedParse + "/" + pr.getClass().equals(PlaybackRequest.class)));
	}

	public String toString(){
		Content content = getContent();
		// Both values are -1 when the content is not in the cache.
		long contentDuration = content != null ? content.durationMillis : -1;
		long contentOffset   = content != null ? content.resumeSeconds : -1;
		return super.toString() + "{isFake:" + isFake + " , lastUpdated:" + new Date(getTimestamp()) + " , resumePoint:" + resumePoint + " <> { creditTimeIn:" +
		contentOffset + " , duration:" + contentDuration + " } , lastViewed:[" + lastViewed +
				", lastViewedIsNull?" + lastViewedIsNull +
				", heuristic:" + heuristicDate +
		"] FOR [[ " + content + " ]] }";
	}

	public static final void completeRequest(HistoryRequest request, Content content) {
		// The content's local record is expected to be this class, created below if absent.
		PlaybackProgress progress = content.getLocalRecord();

		// MAYBE we haven't made this PlaybackProgress for Content yet
		if (null == progress)
			try {
				// Creation errors are swallowed; the record is fetched again just after.
				JsonEntity.getOrCreate(content.id, PlaybackProgress.class, null, false);
			}
			catch (Exception nevermind){}

		progress = content.getLocalRecord();
		if (!progress.isRequestFinishedAndParsed(request))
			throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " +
					(null == request ? null : request.finished + "/" + request.startedParse));
		// Reset first, because invalidate sets failed to true; failed is cleared only after it.
		progress.resetAfterRequest(request);
		progress.failed = false;
		progress.touch();
		// Marks the emptied record as fake so getResumePoint and getLastViewedDate suppress stale
		// values until finishUpdate runs.
		progress.isFake = true;

		content.getLocalRecord();
	}

}
