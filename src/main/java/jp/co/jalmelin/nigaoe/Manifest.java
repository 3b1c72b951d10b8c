/*
 * Declares the app's C2D_MESSAGE permission name as a constant.
 */
package jp.co.jalmelin.nigaoe;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.jalmelin.nigaoe.permission.C2D_MESSAGE";
    }
}
