package app.notification;

/**
 * Resource accessor base class for nested resource access.
 * Provides accessors for strings, dimensions, integers,
 * attributes, drawables, colors, and styles.
 */
public class ResourceAccessor {

    /**
     * Gets the dimension accessor. Not available in this class; always throws.
     *
     * @return DimenAccessor instance
     */
    public DimenAccessor getDimenAccessor() {
        // throw null raises a NullPointerException, so every call here fails at run time.
        throw null;
    }

    /**
     * Gets the style resource accessor.
     *
     * @return StyleAccessor instance
     */
    public StyleAccessor getStyleAccessor() {
        // Each accessor getter returns a new instance of a non-static inner class. Each instance
        // holds a reference to this ResourceAccessor, and instances are not shared between calls.
        return new StyleAccessor();
    }

    /**
     * Gets the drawable resource accessor.
     *
     * @return DrawableAccessor instance
     */
    public DrawableAccessor getDrawableAccessor() {
        return new DrawableAccessor();
    }

    /**
     * Gets the integer resource accessor.
     *
     * @return IntegerAccessor instance
     */
    public IntegerAccessor getIntegerAccessor() {
        return new IntegerAccessor();
    }

    /**
     * Gets the string resource accessor.
     *
     * @return StringAccessor instance
     */
    public StringAccessor getStringAccessor() {
        return new StringAccessor();
    }

    /**
     * Gets the attr resource accessor.
     *
     * @return AttrAccessor instance
     */
    public AttrAccessor getAttrAccessor() {
        return new AttrAccessor();
    }

    /**
     * Gets the color resource accessor.
     *
     * @return ColorAccessor instance
     */
    public ColorAccessor getColorAccessor() {
        return new ColorAccessor();
    }

    /**
     * Accessor for dimension resources; none are available, so every getter throws.
     */
    public class DimenAccessor {
        /**
         * Every getter in this class raises a NullPointerException through throw null, and none
         * returns a value.
         */
        public int getA() {
            throw null;
        }

        public int getB() {
            throw null;
        }

        public int getC() {
            throw null;
        }

        public int getD() {
            throw null;
        }
    }

    /**
     * Accessor for color resources.
     * Provides access to all 7 color resources.
     */
    public class ColorAccessor {
        /**
         * Values come from ColorIds, one getter per constant, and each getter letter matches its
         * constant letter.
         */
        public int getA() {
            return ColorIds.COLOR_A;
        }

        public int getB() {
            return ColorIds.COLOR_B;
        }

        public int getC() {
            return ColorIds.COLOR_C;
        }

        public int getD() {
            return ColorIds.COLOR_D;
        }

        public int getE() {
            return ColorIds.COLOR_E;
        }

        public int getF() {
            return ColorIds.COLOR_F;
        }

        public int getG() {
            return ColorIds.COLOR_G;
        }
    }

    /**
     * Accessor for drawable resources.
     * Provides access to all drawable resources.
     */
    public class DrawableAccessor {
        /**
         * getIconId returns ICON_SMALL and getIconAltId returns ICON_LARGE.
         */
        public int getIconId() { return IconIds.ICON_SMALL; }
        public int getIconAltId() { return IconIds.ICON_LARGE; }
    }

    /**
     * Nested style resource accessor.
     * Provides access to all style resources.
     */
    public class StyleAccessor {
        /**
         * Despite the class name, every getter returns a DimenIds constant. The getter letter
         * matches the constant letter, so getUpperR returns DIMEN_UPPER_R and getZ returns
         * DIMEN_Z.
         */
        public int getUpperA() { return DimenIds.DIMEN_UPPER_A; }
        public int getUpperB() { return DimenIds.DIMEN_UPPER_B; }
        public int getUpperC() { return DimenIds.DIMEN_UPPER_C; }
        public int getUpperD() { return DimenIds.DIMEN_UPPER_D; }
        public int getUpperE() { return DimenIds.DIMEN_UPPER_E; }
        public int getUpperF() { return DimenIds.DIMEN_UPPER_F; }
        public int getUpperG() { return DimenIds.DIMEN_UPPER_G; }
        public int getUpperH() { return DimenIds.DIMEN_UPPER_H; }
        public int getUpperI() { return DimenIds.DIMEN_UPPER_I; }
        public int getUpperJ() { return DimenIds.DIMEN_UPPER_J; }
        public int getUpperK() { return DimenIds.DIMEN_UPPER_K; }
        public int getUpperL() { return DimenIds.DIMEN_UPPER_L; }
        public int getUpperM() { return DimenIds.DIMEN_UPPER_M; }
        public int getUpperN() { return DimenIds.DIMEN_UPPER_N; }
        public int getUpperO() { return DimenIds.DIMEN_UPPER_O; }
        public int getUpperP() { return DimenIds.DIMEN_UPPER_P; }
        public int getUpperQ() { return DimenIds.DIMEN_UPPER_Q; }
        public int getUpperR() { return DimenIds.DIMEN_UPPER_R; }
        public int getA() { return DimenIds.DIMEN_A; }
        public int getB() { return DimenIds.DIMEN_B; }
        public int getC() { return DimenIds.DIMEN_C; }
        public int getD() { return DimenIds.DIMEN_D; }
        public int getE() { return DimenIds.DIMEN_E; }
        public int getF() { return DimenIds.DIMEN_F; }
        public int getG() { return DimenIds.DIMEN_G; }
        public int getH() { return DimenIds.DIMEN_H; }
        public int getI() { return DimenIds.DIMEN_I; }
        public int getJ() { return DimenIds.DIMEN_J; }
        public int getK() { return DimenIds.DIMEN_K; }
        public int getL() { return DimenIds.DIMEN_L; }
        public int getM() { return DimenIds.DIMEN_M; }
        public int getN() { return DimenIds.DIMEN_N; }
        public int getO() { return DimenIds.DIMEN_O; }
        public int getP() { return DimenIds.DIMEN_P; }
        public int getQ() { return DimenIds.DIMEN_Q; }
        public int getR() { return DimenIds.DIMEN_R; }
        public int getS() { return DimenIds.DIMEN_S; }
        public int getT() { return DimenIds.DIMEN_T; }
        public int getU() { return DimenIds.DIMEN_U; }
        public int getV() { return DimenIds.DIMEN_V; }
        public int getW() { return DimenIds.DIMEN_W; }
        public int getX() { return DimenIds.DIMEN_X; }
        public int getY() { return DimenIds.DIMEN_Y; }
        public int getZ() { return DimenIds.DIMEN_Z; }
    }

    /**
     * Accessor for integer resources.
     */
    public class IntegerAccessor {
        /**
         * This is the only integer getter, and it returns AppIds.APP_ICON from this same package.
         */
        public int getAppIcon() {
            return app.notification.AppIds.APP_ICON;
        }
    }

    /**
     * Nested string resource accessor.
     * Getters without a string resource return -1.
     */
    public class StringAccessor {
        /**
         * From getUpperA0 on, getter letters do not track constant letters. For example,
         * getUpperA0 returns STRING_Z0, getUpperC returns STRING_UPPER_B, and getUpperP1 returns
         * STRING_UPPER_A1. Follow this mapping rather than the names when adding or moving
         * entries.
         */
        public int getUpperA() { return StringIds.STRING_UPPER_A; }
        public int getUpperA0() { return StringIds.STRING_Z0; }
        /**
         * -1 marks a getter with no string. Callers must test for it before passing the value to
         * Context.getString, which resolves resource IDs.
         */
        public int getUpperA1() { return -1; }
        public int getUpperB() { return -1; }
        public int getUpperB0() { return StringIds.STRING_UPPER_A0; }
        public int getUpperB1() { return -1; }
        public int getUpperC() { return StringIds.STRING_UPPER_B; }
        public int getUpperC0() { return StringIds.STRING_UPPER_B0; }
        public int getUpperC1() { return -1; }
        public int getUpperD() { return StringIds.STRING_UPPER_C; }
        public int getUpperD0() { return StringIds.STRING_UPPER_C0; }
        public int getUpperD1() { return -1; }
        public int getUpperE() { return StringIds.STRING_UPPER_D; }
        public int getUpperE0() { return StringIds.STRING_UPPER_D0; }
        public int getUpperE1() { return StringIds.STRING_R1; }
        public int getUpperF() { return StringIds.STRING_UPPER_E; }
        public int getUpperF0() { return StringIds.STRING_UPPER_E0; }
        public int getUpperF1() { return -1; }
        public int getUpperG() { return StringIds.STRING_UPPER_F; }
        public int getUpperG0() { return StringIds.STRING_UPPER_F0; }
        public int getUpperG1() { return StringIds.STRING_S1; }
        public int getUpperH() { return StringIds.STRING_UPPER_G; }
        public int getUpperH0() { return StringIds.STRING_UPPER_G0; }
        public int getUpperH1() { return StringIds.STRING_T1; }
        public int getUpperI() { return StringIds.STRING_UPPER_H; }
        public int getUpperI0() { return StringIds.STRING_UPPER_H0; }
        public int getUpperI1() { return StringIds.STRING_U1; }
        public int getUpperJ() { return StringIds.STRING_UPPER_I; }
        public int getUpperJ0() { return StringIds.STRING_UPPER_I0; }
        public int getUpperJ1() { return StringIds.STRING_V1; }
        public int getUpperK() { return StringIds.STRING_UPPER_J; }
        public int getUpperK0() { return StringIds.STRING_UPPER_J0; }
        public int getUpperK1() { return StringIds.STRING_W1; }
        public int getUpperL() { return StringIds.STRING_UPPER_K; }
        public int getUpperL0() { return StringIds.STRING_UPPER_K0; }
        public int getUpperL1() { return StringIds.STRING_X1; }
        public int getUpperM() { return StringIds.STRING_UPPER_L; }
        public int getUpperM0() { return StringIds.STRING_UPPER_L0; }
        public int getUpperM1() { return StringIds.STRING_Y1; }
        public int getUpperN() { return StringIds.STRING_UPPER_M; }
        public int getUpperN0() { return StringIds.STRING_UPPER_M0; }
        public int getUpperN1() { return StringIds.STRING_Z1; }
        public int getUpperO() { return StringIds.STRING_UPPER_N; }
        /**
         * Both the 0 and the 1 variant of O return -1.
         */
        public int getUpperO0() { return -1; }
        public int getUpperO1() { return -1; }
        public int getUpperP() { return StringIds.STRING_UPPER_O; }
        public int getUpperP0() { return StringIds.STRING_UPPER_N0; }
        public int getUpperP1() { return StringIds.STRING_UPPER_A1; }
        public int getUpperQ() { return StringIds.STRING_UPPER_P; }
        public int getUpperQ0() { return StringIds.STRING_UPPER_O0; }
        public int getUpperQ1() { return StringIds.STRING_UPPER_B1; }
        public int getUpperR() { return StringIds.STRING_UPPER_Q; }
        /**
         * R0 returns -1 while R and R1 return constants.
         */
        public int getUpperR0() { return -1; }
        public int getUpperR1() { return StringIds.STRING_UPPER_C1; }
        public int getUpperS() { return StringIds.STRING_UPPER_R; }
        public int getUpperS0() { return StringIds.STRING_UPPER_P0; }
        public int getUpperS1() { return StringIds.STRING_UPPER_D1; }
        public int getUpperT() { return StringIds.STRING_UPPER_S; }
        public int getUpperT0() { return StringIds.STRING_UPPER_Q0; }
        public int getUpperT1() { return StringIds.STRING_UPPER_E1; }
        public int getUpperU() { return StringIds.STRING_UPPER_T; }
        public int getUpperU0() { return StringIds.STRING_UPPER_R0; }
        public int getUpperU1() { return StringIds.STRING_UPPER_F1; }
        public int getUpperV() { return StringIds.STRING_UPPER_U; }
        public int getUpperV0() { return StringIds.STRING_UPPER_S0; }
        public int getUpperV1() { return StringIds.STRING_UPPER_G1; }
        public int getUpperW() { return StringIds.STRING_UPPER_V; }
        public int getUpperW0() { return StringIds.STRING_UPPER_T0; }
        public int getUpperW1() { return StringIds.STRING_UPPER_H1; }
        public int getUpperX() { return StringIds.STRING_UPPER_W; }
        public int getUpperX0() { return StringIds.STRING_UPPER_U0; }
        /**
         * From X onward, the upper-case getters come only in plain and 0 variants.
         */
        public int getUpperY() { return StringIds.STRING_UPPER_X; }
        public int getUpperY0() { return StringIds.STRING_UPPER_V0; }
        public int getUpperZ() { return StringIds.STRING_UPPER_Y; }
        public int getUpperZ0() { return StringIds.STRING_UPPER_W0; }
        /**
         * Plain lower-case getters return STRING_A to STRING_Z with matching letters. The 0 and 1
         * variants are offset: getA0 returns STRING_UPPER_Z, getB0 returns STRING_A0, and getD1
         * returns STRING_A1.
         */
        public int getA() { return StringIds.STRING_A; }
        public int getA0() { return StringIds.STRING_UPPER_Z; }
        public int getA1() { return StringIds.STRING_UPPER_X0; }
        public int getB() { return StringIds.STRING_B; }
        public int getB0() { return StringIds.STRING_A0; }
        public int getB1() { return StringIds.STRING_UPPER_Y0; }
        public int getC() { return StringIds.STRING_C; }
        public int getC0() { return StringIds.STRING_B0; }
        public int getC1() { return StringIds.STRING_UPPER_Z0; }
        public int getD() { return StringIds.STRING_D; }
        public int getD0() { return StringIds.STRING_C0; }
        public int getD1() { return StringIds.STRING_A1; }
        public int getE() { return StringIds.STRING_E; }
        public int getE0() { return StringIds.STRING_D0; }
        public int getE1() { return StringIds.STRING_B1; }
        public int getF() { return StringIds.STRING_F; }
        public int getF0() { return StringIds.STRING_E0; }
        public int getF1() { return StringIds.STRING_C1; }
        public int getG() { return StringIds.STRING_G; }
        public int getG0() { return StringIds.STRING_F0; }
        public int getG1() { return StringIds.STRING_D1; }
        public int getH() { return StringIds.STRING_H; }
        public int getH0() { return StringIds.STRING_G0; }
        public int getH1() { return StringIds.STRING_E1; }
        public int getI() { return StringIds.STRING_I; }
        public int getI0() { return StringIds.STRING_H0; }
        public int getI1() { return StringIds.STRING_F1; }
        public int getJ() { return StringIds.STRING_J; }
        public int getJ0() { return StringIds.STRING_I0; }
        public int getJ1() { return StringIds.STRING_G1; }
        public int getK() { return StringIds.STRING_K; }
        public int getK0() { return StringIds.STRING_J0; }
        public int getK1() { return StringIds.STRING_H1; }
        public int getL() { return StringIds.STRING_L; }
        public int getL0() { return StringIds.STRING_K0; }
        public int getL1() { return StringIds.STRING_I1; }
        public int getM() { return StringIds.STRING_M; }
        public int getM0() { return StringIds.STRING_L0; }
        public int getM1() { return StringIds.STRING_J1; }
        public int getN() { return StringIds.STRING_N; }
        public int getN0() { return StringIds.STRING_M0; }
        public int getN1() { return StringIds.STRING_K1; }
        public int getO() { return StringIds.STRING_O; }
        public int getO0() { return StringIds.STRING_N0; }
        public int getO1() { return StringIds.STRING_L1; }
        public int getP() { return StringIds.STRING_P; }
        public int getP0() { return StringIds.STRING_O0; }
        public int getP1() { return StringIds.STRING_M1; }
        public int getQ() { return StringIds.STRING_Q; }
        public int getQ0() { return StringIds.STRING_P0; }
        public int getQ1() { return StringIds.STRING_N1; }
        public int getR() { return StringIds.STRING_R; }
        public int getR0() { return StringIds.STRING_Q0; }
        public int getR1() { return StringIds.STRING_O1; }
        public int getS() { return StringIds.STRING_S; }
        public int getS0() { return StringIds.STRING_R0; }
        public int getS1() { return StringIds.STRING_P1; }
        public int getT() { return StringIds.STRING_T; }
        public int getT0() { return StringIds.STRING_S0; }
        public int getT1() { return StringIds.STRING_Q1; }
        public int getU() { return StringIds.STRING_U; }
        public int getU0() { return StringIds.STRING_T0; }
        /**
         * U1 through Z1 all return -1.
         */
        public int getU1() { return -1; }
        public int getV() { return StringIds.STRING_V; }
        public int getV0() { return StringIds.STRING_U0; }
        public int getV1() { return -1; }
        public int getW() { return StringIds.STRING_W; }
        public int getW0() { return StringIds.STRING_V0; }
        public int getW1() { return -1; }
        public int getX() { return StringIds.STRING_X; }
        public int getX0() { return StringIds.STRING_W0; }
        public int getX1() { return -1; }
        public int getY() { return StringIds.STRING_Y; }
        public int getY0() { return StringIds.STRING_X0; }
        public int getY1() { return -1; }
        public int getZ() { return StringIds.STRING_Z; }
        public int getZ0() { return StringIds.STRING_Y0; }
        public int getZ1() { return -1; }
    }

    /**
     * Accessor for attr resources.
     * No attr resource is available, so -1 is returned.
     */
    public class AttrAccessor {
        /**
         * This always returns -1, and no attr ID is ever returned.
         */
        public int getAttrId() {
            return -1;
        }
    }
}
