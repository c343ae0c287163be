/*
 * Holds this package's C2D_MESSAGE permission name as a string constant for code.
 */
package kr.co.sysavan.zombiebubble.googlemarket;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="kr.co.sysavan.zombiebubble.googlemarket.permission.C2D_MESSAGE";
  }
}
