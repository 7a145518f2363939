package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** R.java is the compiled R: each resource res/ builds must sit at the id R.java gives it. */
    @Test
    public void committedIdsNameTheBuiltResources() throws Exception {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        int built = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getFields()) {
                // Entries of screens this app does not have are not built; their ids may be reused.
                int id = res.getIdentifier(f.getName(), type.getSimpleName(), BuildConfig.APPLICATION_ID);
                if (id == 0) continue;
                assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
                built++;
            }
        }
        assertTrue("only " + built + " resources built", built >= 249);
    }
}
