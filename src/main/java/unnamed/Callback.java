/*
 * A single method with no arguments or result, so a lambda or method reference can implement it.
 */
package unnamed;

/**
 * A one-shot notification that some work has finished.
 */
public interface Callback {
    void call();
}
