/*
 * Aligns a target to the grid of values congruent to d modulo |modulo|. A positive modulo moves a
 * target above d down to the nearest grid value at or below it, and a negative modulo moves a
 * target below d up to the nearest grid value at or above it. Otherwise the target returns
 * unchanged, and zero throws IllegalArgumentException.
 */
package mathutil;

public final class ModMath {
    
    private static int stepDistance(int a, int b, int modulo) {
        // Subtracting the reduced values keeps the difference within (-modulo, modulo), so it
        // cannot overflow.
        return floorMod(floorMod(a, modulo) - floorMod(b, modulo), modulo);
    }
    
    private static long stepDistance(long a, long b, long modulo) {
        return floorMod(floorMod(a, modulo) - floorMod(b, modulo), modulo);
    }
    
    public static final int alignTo(
            int d,
            int i_target,
            final int i_modulo) {
        
        if (i_modulo > 0) {
            if (d < i_target) {
                // With d = 3, target = 17, modulo = 5, the distance is (2 - 3) mod 5 = 4, giving
                // 13.
                i_target -= stepDistance(i_target, d, i_modulo);
            }
        } else if (i_modulo < 0 ){
            if (d > i_target) {
                // With d = 20, target = 7, modulo = -5, the distance is (0 - 2) mod 5 = 3, giving
                // 10.
                i_target += stepDistance(d, i_target, -i_modulo);
            }
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
        
        return i_target;
    }
    
    public static final long alignTo(
            long d,
            long i_target,
            final long i_modulo) {
        
        if (i_modulo > 0) {
            if (d < i_target) {
                i_target -= stepDistance(i_target, d, i_modulo);
            }
        } else if (i_modulo < 0 ){
            if (d > i_target) {
                i_target += stepDistance(d, i_target, -i_modulo);
            }
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
        
        return i_target;
    }
    
    private static final int floorMod(int d, final int i_modulo) {
        // Java's % keeps the dividend's sign, so -7 % 5 = -2 is lifted to 3.
        d = d % i_modulo;
        if (d < 0) {
            d += i_modulo;
        }
        return d;
    }
    
    private static final long floorMod(long d, final long i_modulo) {
        d = d % i_modulo;
        if (d < 0) {
            d += i_modulo;
        }
        return d;
    }
}
