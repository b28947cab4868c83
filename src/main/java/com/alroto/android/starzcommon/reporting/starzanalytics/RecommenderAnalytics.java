package com.alroto.android.starzcommon.reporting.starzanalytics;

import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.alroto.android.starzcommon.StarzApp;
import com.alroto.android.starzcommon.thread.RecommenderAnalyticsQueueManager;
import com.alroto.android.starzcommon.util.AppUtil;

import app.activation.UserDataManager;

import app.content.Content;
import app.content.RecommendedCarousel;

import java.util.Objects;
import java.util.Stack;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import dispatch.EventDispatcher;

/**
 * Tracks recommender events
 */
public class RecommenderAnalytics implements LifecycleEventObserver {
    /**
     * This class never assigns this field, so callers must set it before use.
     */
    public static RecommenderAnalytics instance;

    /**
     * Pushes the holder's carousel on pause and removes it from the stack on resume or destroy
     */
    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        // Owners that do not implement RecommenderCarouselHolder are ignored.
        if (owner instanceof RecommenderCarouselHolder) {
            Objects.toString(event);
            Objects.toString(owner);
            RecommenderCarouselHolder holder = (RecommenderCarouselHolder) owner;
            Objects.toString(holder.getLastRecommenderCarousel());

            Stack<CarouselPair<RecommendedCarousel, Content>> stack = carouselStack;
            Objects.toString(stack);

            // attachCarousel sets this flag around addObserver. addObserver can deliver catch-up
            // events synchronously, and those must not push or remove entries.
            if (suppressLifecycle) {
                return;
            }

            // Holders whose removeOnlyOnDestroy is true keep their entry through ON_RESUME and
            // leave the stack only on ON_DESTROY.
            if (event == Lifecycle.Event.ON_PAUSE) {
                //compare the last/current carousel to the stack top. If it is different, push to stack
                CarouselPair<RecommendedCarousel, Content> last = (CarouselPair<RecommendedCarousel, Content>) holder.getLastRecommenderCarousel();
                // The carousel is compared by reference with the top entry, so repeated pauses of
                // the same holder do not stack duplicates.
                if (stack.isEmpty() || stack.peek().first != last.first) {
                    stack.add(last);
                }
            } else if ((event == Lifecycle.Event.ON_RESUME && !holder.removeOnlyOnDestroy()) || event == Lifecycle.Event.ON_DESTROY) {
                //remove the carousel from the stack and stop observing the owner
                stack.remove(holder.resetLastRecommenderCarousel());
                Objects.toString(event);
                Objects.toString(owner);
                // After this, the owner sends no more events here until attachCarousel adds the
                // observer again.
                owner.getLifecycle().removeObserver(this);
            }


        }
    }

    /**
     * Time in milliseconds of the last payload that was returned. It starts at 0, so the first
     * buildEventPayload always creates a session.
     */
    public long lastEventTime;
    public String sessionId; //current session
    /** the actual carousel stack */
    public final Stack<CarouselPair<RecommendedCarousel, Content>> carouselStack = new Stack<>();
    public String lastEventType;
    /**
     * JSON text of the last returned payload, used to drop an exact repeat.
     */
    public String lastPayload;

    /**
     * Suppresses lifecycle handling while a carousel is being attached
     */
    public boolean suppressLifecycle = false;

    /**
     * Fragments that hold a Recommender Carousel can implement this interface to dynamically obtain
     * the necessary data at every event.
     */
    public interface RecommenderCarouselHolder {
        void set(Pair<RecommendedCarousel, Content> carouselContentPair);

        Pair<RecommendedCarousel, Content> getLastRecommenderCarousel();

        Pair<RecommendedCarousel, Content> resetLastRecommenderCarousel();

        /**
         * True keeps the holder's carousel on the stack through ON_RESUME, removing it only on
         * ON_DESTROY.
         */
        boolean removeOnlyOnDestroy();
    }

    public RecommenderAnalytics() {
        AppUtil.describeObject(this);
    }

    /**
     * Attaches a carousel to fragment and an observer on lifecycle
     */
    public final void attachCarousel(LifecycleOwner fragment, RecommendedCarousel carousel, Content content) {

        if (fragment instanceof RecommenderCarouselHolder && carousel != null) {
            RecommenderCarouselHolder recommenderCarouselHolder = (RecommenderCarouselHolder) fragment;


            //remove the previously attached carousel from the stack
            CarouselPair<RecommendedCarousel, Content> lastRemoved = (CarouselPair<RecommendedCarousel, Content>) recommenderCarouselHolder.getLastRecommenderCarousel();

            // contains and remove use CarouselPair.equals, which compares only the carousel. So
            // the first entry with the same carousel is removed whatever its content is.
            if (lastRemoved != null && carouselStack.contains(lastRemoved)) {
                Objects.toString(fragment);
                carousel.toString();
                lastRemoved.toString();
                carouselStack.remove(lastRemoved);
            }
            Objects.toString(fragment);
            carousel.toString();
            Objects.toString(carouselStack);

            // The flag is set only while the pair is stored and the observer is added.
            suppressLifecycle = true;
            recommenderCarouselHolder.set(new CarouselPair<>(carousel, content));
            fragment.getLifecycle().addObserver(this);
            suppressLifecycle = false;
        } else {
            Objects.toString(fragment);
            Objects.toString(carousel);
            // A null fragment or a null carousel returns silently. Only a non-null fragment that
            // is not a holder throws.
            if (!(fragment instanceof RecommenderCarouselHolder) && fragment != null) {
                throw new RuntimeException("DEV ERROR " + fragment);
            }
        }
    }

    /**
     * Hands this event to the queue dispatcher so it can dispatch when possible
     */
    public final boolean dispatchEvent(JSONObject payload) {

        // A null payload is never queued and counts as not dispatched.
        if (payload == null) {
            return false;
        }
        payload.toString();
        EventDispatcher dispatcher = RecommenderAnalyticsQueueManager.getInstance(AppUtil.appContext);
        boolean ret = false;
        // With no queue manager, this starts app initialization and drops this payload, returning
        // false. appContext must be a StarzApp for the cast to work.
        if (dispatcher == null) {

            ((StarzApp) AppUtil.appContext).ensureInitialized();
            payload.toString();

        } else {
            ret = dispatcher.dispatch(payload);
        }

        return ret;
    }

    /**
     * Builds the payload to to be sent off as an event
     *
     * @return the payload, or null if it equals the previous one
     */
    public final JSONObject buildEventPayload(Content content, String eventType) throws JSONException {

        JSONObject eventPayload = new JSONObject();
        eventPayload.put("eventType", eventType);

        String profileId = UserDataManager.getInstance().getAccountId();
        if (!TextUtils.isEmpty(profileId)) {
            eventPayload.put("profileId", profileId);
        }

        // 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes since the last returned payload.
        // Returned duplicates do not count, because they do not update lastEventTime.
        if (System.currentTimeMillis() - lastEventTime > 1000 * 60 * 30) {
            //Session timeout, create new
            String newSession = UUID.randomUUID() + "";

            String accoundId = UserDataManager.getInstance().getAccountId();
            // The 36-character UUID keeps its first 28 characters, and the account id's last 8
            // complete it. An account id shorter than 8 characters is used whole, and the UUID
            // keeps enough characters to stay at 36.
            if (!TextUtils.isEmpty(accoundId)) {

                //end the session id with the last 8 characters of the current account id
                String accountTail = accoundId.substring(Math.max(0, accoundId.length() - 8));
                newSession = newSession.substring(0, newSession.length() - accountTail.length()) + accountTail;
            }

            sessionId = newSession;
        }

        // The same sessionId is reused on every call until the timeout passes.
        eventPayload.put("sessionId", sessionId);

        // peek only reads the top. The stack is not changed here.
        final CarouselPair<RecommendedCarousel, Content> carouselStackTopholder = carouselStack.isEmpty() ? null : carouselStack.peek();
        if (content != null) {
            eventPayload.put("contentId", content.id);
        }

        // "home-page-view" events never carry an attributionToken.
        if (carouselStackTopholder != null && !"home-page-view".equals(eventType)) {

            // If content is a different object from the carousel's item, the token is sent only
            // when one is the other's parent, compared by reference. A null content or null item,
            // or the very same object, falls to the else branch and always gets the token.
            if (content != null && carouselStackTopholder.second != null && carouselStackTopholder.second != content) {

                //send the attribution token only if the content is the carousel's item, its parent or its child
                Content parentOfContentShown = content.getParent();
                if (parentOfContentShown == carouselStackTopholder.second || content == carouselStackTopholder.second.getParent()) {

                    eventPayload.put("attributionToken", carouselStackTopholder.first.attributionToken);
                }

            } else {

                eventPayload.put("attributionToken", carouselStackTopholder.first.attributionToken);

            }

        }


        // The comparison covers the whole JSON text, including sessionId. A repeat returns null
        // and leaves lastPayload and lastEventTime unchanged.
        if (eventPayload.toString().equals(lastPayload)) {
            //skip a payload identical to the previous one
            return null;
        }
        Objects.toString(carouselStackTopholder);
        Objects.toString(content);
        eventPayload.toString();
        lastPayload = "" + eventPayload.toString();

        lastEventTime = System.currentTimeMillis();


        return eventPayload;
    }

    /**
     * Replaces the content of the top carousel when it belongs to the given fragment
     */
    public final void updateCarousel(androidx.fragment.app.FragmentActivity fragment, Content content) {

        if (fragment instanceof RecommenderCarouselHolder) {
            RecommenderCarouselHolder recommenderCarouselHolder = (RecommenderCarouselHolder) fragment;
            CarouselPair<RecommendedCarousel, Content> currentCarouselHolder = (CarouselPair<RecommendedCarousel, Content>) recommenderCarouselHolder.getLastRecommenderCarousel();

            // Carousels are compared by reference, and only the top entry is replaced. A holder
            // whose carousel sits lower in the stack is left unchanged.
            if (currentCarouselHolder != null && !carouselStack.isEmpty() && carouselStack.peek().first == currentCarouselHolder.first) {
                //only when the fragment's carousel is on top of the stack
                Objects.toString(content);
                currentCarouselHolder.toString();
                Objects.toString(fragment);
                Objects.toString(carouselStack);
                // Pair fields are final, so the top entry is swapped for a new pair that keeps the
                // carousel and holds the new content.
                Pair removed = carouselStack.pop();

                carouselStack.push(new CarouselPair<>((RecommendedCarousel) removed.first, content));
                return;
            }
        }

        Objects.toString(content);
        Objects.toString(fragment);
        Objects.toString(carouselStack);
    }

    /**
     * Equality and hashing use only first, so pairs with the same carousel but different content
     * are equal. equals accepts any Pair, which makes it asymmetric with Pair.equals. As an inner
     * class, each instance needs an enclosing RecommenderAnalytics.
     */
    public final class CarouselPair<F, S> extends Pair<F, S> {

        public CarouselPair(F first, S second) {
            super(first, second);
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof Pair) {
                return Objects.equals(((Pair) o).first, first);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Consistent with equals: it hashes first only, and a null first hashes to 0.
            return first == null ? 0 : first.hashCode();
        }
    }
}
