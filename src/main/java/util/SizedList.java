package util;

import java.util.ArrayList;

// A list whose initial capacity is the count of the items about to be added.
public final class SizedList<E> extends ArrayList<E> {
    public SizedList(int size) {
        super(size);
    }
}
