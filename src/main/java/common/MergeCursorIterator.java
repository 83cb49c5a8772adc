/*
 * Merges two newest-first cursors in a single pass. The caller calls prepare, then loops over next
 * and reads the row from the cursor or cursors named by the result. The moved flags record which
 * cursors were consumed, so only those advance on the next step; the other keeps its row for the
 * next comparison.
 */
package common;

import android.database.Cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks two cursors that are both sorted by the same keys in descending order (newest first)
 * and tells, step by step, which side holds the next row: LEFT, RIGHT, or BOTH when their keys
 * are equal. After each step the reported cursor(s) stand on that row. Keys that both read as
 * numbers are compared as numbers, others as text.
 */
public class MergeCursorIterator implements Iterable<MergeCursorIterator.Side>, Iterator<MergeCursorIterator.Side> {

    public enum Side {
        LEFT, RIGHT, BOTH
    }

    private final Cursor left;
    private final Cursor right;
    private final int[] leftColumns;
    private final int[] rightColumns;
    private boolean leftMoved;
    private boolean rightMoved;

    /**
     * Key columns are resolved once here; a missing column name makes getColumnIndexOrThrow throw
     * IllegalArgumentException.
     */
    public MergeCursorIterator(Cursor left, String[] leftKeys, Cursor right, String[] rightKeys) {
        if (leftKeys.length != rightKeys.length) {
            throw new IllegalArgumentException("key lists differ in length");
        }
        this.left = left;
        this.right = right;
        this.leftColumns = new int[leftKeys.length];
        this.rightColumns = new int[rightKeys.length];
        for (int i = 0; i < leftKeys.length; i++) {
            leftColumns[i] = left.getColumnIndexOrThrow(leftKeys[i]);
            rightColumns[i] = right.getColumnIndexOrThrow(rightKeys[i]);
        }
    }

    /** Puts both cursors before their first row; call before iterating. */
    public void prepare() {
        left.moveToPosition(-1);
        right.moveToPosition(-1);
        // Marking both cursors as used makes the first next advance each one from -1 to row 0.
        leftMoved = true;
        rightMoved = true;
    }

    @Override
    public Iterator<Side> iterator() {
        // Returns the iterator itself, so a for-each loop consumes it; call prepare again to start
        // over.
        return this;
    }

    @Override
    public boolean hasNext() {
        return hasRow(left, leftMoved) || hasRow(right, rightMoved);
    }

    /** Whether the cursor has a row left: after its current one if that was used, else that one. */
    private static boolean hasRow(Cursor c, boolean used) {
        int position = c.getPosition();
        // Example with count 3 and position 2: a used row gives 3 < 3, which is false, while an
        // unused row gives true because it is still pending.
        return used ? position + 1 < c.getCount() : position >= 0 && position < c.getCount();
    }

    @Override
    public Side next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        if (leftMoved) {
            left.moveToNext();
        }
        if (rightMoved) {
            right.moveToNext();
        }
        // A cursor past its end has no row. When only one side still has rows, no comparison is
        // made and that side is reported.
        boolean hasLeft = hasRow(left, false);
        boolean hasRight = hasRow(right, false);
        int order;
        if (hasLeft && hasRight) {
            order = compare();
        } else {
            order = hasLeft ? 1 : -1;
        }
        // Descending: the larger key comes first.
        leftMoved = order >= 0;
        rightMoved = order <= 0;
        // With left keys 5,3 and right keys 5,4 the results are BOTH (5 = 5), then RIGHT (3 < 4,
        // and left keeps row 3), then LEFT once right runs out.
        return order > 0 ? Side.LEFT : order < 0 ? Side.RIGHT : Side.BOTH;
    }

    private int compare() {
        for (int i = 0; i < leftColumns.length; i++) {
            String a = left.getString(leftColumns[i]);
            String b = right.getString(rightColumns[i]);
            int c;
            if (a == null || b == null) {
                // A null key counts as smaller, so in descending order its row comes after rows
                // with values.
                c = a == null ? (b == null ? 0 : -1) : 1;
            } else {
                try {
                    // Comparing as numbers puts "10" before "9". If either key is not a long, both
                    // keys are compared as text.
                    c = Long.compare(Long.parseLong(a), Long.parseLong(b));
                } catch (NumberFormatException e) {
                    c = a.compareTo(b);
                }
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
