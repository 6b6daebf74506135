package zenvarix.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** An observable list tells its observers of each change. */
public class ObservableListTest {

    @Test
    public void everyAddAndRemoveIsTold() {
        ObservableList<String> list = new ObservableList<String>();
        final List<Integer> sizes = new ArrayList<Integer>();
        list.observable().addObserver((o, arg) -> sizes.add(list.size()));
        list.add("a");
        list.addAll(Arrays.asList("b", "c"));
        list.remove("a");
        list.remove(0);
        assertEquals(Arrays.asList(1, 3, 2, 1), sizes);
    }
}
