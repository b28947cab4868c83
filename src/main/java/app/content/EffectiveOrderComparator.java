package app.content;

import java.util.Comparator;

/**
 * Compares subscriptions by effective order instead of the display 'order':
 * the price info rank if available, else the term duration.
 */
public final class EffectiveOrderComparator implements Comparator {

	/**
	 * A lower effective order sorts first, so rank 3 comes before rank 5. Ties compare as 0.
	 */
	@Override
	public final int compare(Object obj1, Object obj2) {
		final SubscriptionPlan plan1 = (SubscriptionPlan) obj1;
		final SubscriptionPlan plan2 = (SubscriptionPlan) obj2;

		return plan1.getEffectiveOrder() == plan2.getEffectiveOrder()
				? 0 : (plan1.getEffectiveOrder() > plan2.getEffectiveOrder() ? 1 : -1);
	}
}
