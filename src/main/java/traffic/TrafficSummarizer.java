/*
 * Sums a histogram of counts keyed by a threshold value into three totals: all counts, counts
 * whose key is above 16, and counts whose key is above 700. Only the first SparseIntArray in the
 * array is read; a null array or a null first entry yields all zeros. Totals.diff subtracts one
 * summary from another.
 */
package traffic;

import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TrafficSummarizer {
    public static class Totals {
        int total;
        int over16;
        int over700;

        public Totals(int total, int over16, int over700) {
            this.total = total;
            this.over16 = over16;
            this.over700 = over700;
        }

        /**
         * Subtracts field by field, e.g. (10,7,2) minus (4,3,1) gives (6,4,1); nothing is clamped,
         * so a larger subtrahend gives negative fields.
         */
        public Totals diff(Totals sub) {
            return new Totals(this.total - sub.getTotal(),
                    this.over16 - sub.getOver16(),
                    this.over700 - sub.getOver700());
        }

        public int getOver700() {
            return over700;
        }

        public int getOver16() {
            return over16;
        }

        public int getTotal() {
            return total;
        }
    }

    @NonNull
    public static Totals summarize(@Nullable SparseIntArray[] bins) {
        SparseIntArray buckets;
        int total = 0;
        int over16 = 0;
        int over700 = 0;
        if (bins != null && (buckets = bins[0]) != null) {
            for (int i = 0; i < buckets.size(); i++) {
                int key = buckets.keyAt(i);
                int value = buckets.valueAt(i);

                total += value;
                // For {10:3, 20:5, 800:2}, total is 10, over16 is 7 and over700 is 2; a key above
                // 700 also counts toward over16.
                if (key > 700) {
                    over700 += value;
                }
                if (key > 16) {
                    over16 += value;
                }
            }
        }
        return new Totals(total, over16, over700);
    }
}
