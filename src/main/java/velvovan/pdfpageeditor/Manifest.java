/*
 * Holds an app-specific permission name as a compile-time constant, so code can refer to it
 * without repeating the literal.
 */
package velvovan.pdfpageeditor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="velvovan.pdfpageeditor.permission.C2D_MESSAGE";
    }
}
