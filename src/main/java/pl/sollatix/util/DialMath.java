package pl.sollatix.util;

public class DialMath
{
  // Rounds value to the nearest multiple of the given step.
  public static int snap(float value, float multiple)
  {
    // Example: 7.3 with step 5 gives 1.46, which rounds to 1, so the result is 5.
    return Math.round(multiple * Math.round(value / multiple));
  }
}
