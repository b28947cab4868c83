package dispatch;

import org.json.JSONObject;

/**
 * Sends one analytics record (a JSON object) to wherever a dispatcher delivers it: the analytics
 * service, the recommender, the log, or nowhere.
 */
public interface EventDispatcher {
    /**
     * Returns true when the record was accepted for delivery.
     */
    boolean dispatch(JSONObject jsonObject);
}
