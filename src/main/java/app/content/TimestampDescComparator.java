/*
 * Orders Content items by timestampMillis with the newest first, for Content.LATEST_FIRST. Equal
 * times compare as 0, so a stable sort keeps their prior order. Example: 200 sorts before 100.
 */
package app.content;

import java.util.Comparator;

public final class TimestampDescComparator implements Comparator {
   @Override
   public final int compare(Object o1, Object o2) {
      Content first = (Content)o1;
      Content second = (Content)o2;
      long secondTime = second.timestampMillis;
      long firstTime = first.timestampMillis;
      int result;
      if(firstTime == secondTime) {
         result = 0;
      } else if(firstTime > secondTime) {
         result = -1;
      } else {
         result = 1;
      }

      return result;
   }
}
