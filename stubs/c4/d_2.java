// Stand-in for a facebook-core app-events task (R8 name c4.d_2) that a copied, crash-shielded
// lambda runs through b(). Declared only; the SDK's own implementation is not reachable by name.
package c4;

public interface d_2 {
    void b();
}
