package ch.regent.tunablewhite.widget;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

/**
 * Helper class to handle color mixing operations.
 * Supports mixing arithmetic (beware of invalid formats)
 */
public class ColorMixer {

  /**
   * Obtains a color value from a resource id.
   * @param resId Resource id of the color to obtain
   * @param c Context from which obtain the resource.
   * @return Color
   */
  public static int getColor(int resId, Context c) {

    if (c == null) {
      return Color.WHITE;
    }

    // A null context yields white instead of looking up the resource.
    return ContextCompat.getColor(c, resId);
  }

  /**
   * Computes mixing of 2 ARGB colors
   * @param a Color A
   * @param b Color B
   * @param percentA Weight of color A in the mix
   * @return Color : Mix result
   */
  public static int mixTwoColors(int a, int b, double percentA) {

    // A weight above 1 is clamped to pure A. A negative weight is not clamped.
    double percentB = 1 - percentA;
    if (percentA > 1){
      percentA = 1;
      percentB = 0;
    }

    //extract each channel
    int aBlue   = a & 0xFF,
        aGreen  = (a >> 8) & 0xFF,
        aRed    = (a >> 16) & 0xFF,
        aAlpha  = (a >> 24) & 0xFF;

    int bBlue   = b & 0xFF,
        bGreen  = (b >> 8) & 0xFF,
        bRed    = (b >> 16) & 0xFF,
        bAlpha  = (b >> 24) & 0xFF;

    //sum color, then combine/pack back together
    //AND the sum to keep each channel within its byte
    int mixBlue   = (((int) ((aBlue * percentA) + (bBlue * percentB)))    & 0xFF) << 0,
        mixGreen  = (((int) ((aGreen * percentA) + (bGreen * percentB)))  & 0xFF) << 8,
        mixRed    = (((int) ((aRed * percentA) + (bRed * percentB)))      & 0xFF) << 16,
        mixAlpha  = (((int) ((aAlpha * percentA) + (bAlpha * percentB)))  & 0xFF) << 24;

    return mixBlue | mixGreen | mixRed | mixAlpha;
  }
}
