/*
 * Holds an integer index that callers can set and read back.
 */
package unnamed;

public interface IndexSource {
    void setIndex(int index);

    int getIndex();
}
