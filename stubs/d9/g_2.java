// Stand-in for an obfuscated library type (R8 name d9.g_2) whose real class is not identified; a
// copied lambda calls its t(boolean). Declared only; the library's implementation is not served.
package d9;

public interface g_2 {
    void t(boolean value);
}
