/*
 * Declares ZaldavanGamma as a final class with no members of its own.
 */
package com.velnofen.zaldavan;

public final class ZaldavanGamma {
}
