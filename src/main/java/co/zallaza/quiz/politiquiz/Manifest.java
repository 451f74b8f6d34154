/*
 * Exposes the custom C2D_MESSAGE permission name as a compile-time constant.
 */
package co.zallaza.quiz.politiquiz;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="co.zallaza.quiz.politiquiz.permission.C2D_MESSAGE";
    }
}
