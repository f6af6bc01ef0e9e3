package com.j1.healthcare.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.j1.healthcare.doctor.activity.AgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Every R.java constant whose resource is packaged resolves to its own type and name, so the
 * numbers the code was compiled with point at the right resources.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void constantsResolveToTheirOwnResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int resolved = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // R's fields are static, so no instance is needed.
                int id = field.getInt(null);
                String name;
                try {
                    name = resources.getResourceEntryName(id);
                } catch (Resources.NotFoundException e) {
                    // R.java names more resources than res/ defines.
                    continue;
                }
                // The failure message is the id in hex. Expected and actual are both "type/name".
                assertEquals(Integer.toHexString(id), type.getSimpleName() + "/" + field.getName(),
                        resources.getResourceTypeName(id) + "/" + name);
                resolved++;
            }
        }
        // This keeps the test from passing when nothing resolved at all.
        assertTrue("no R.java constant resolved", resolved > 0);
    }

    /** The screen no job starts (the jobs' tests open all the others) opens with the resources it names. */
    @Test
    public void aScreenNoJobStartsOpens() {
        // setup() runs the screen through create, start and resume before the title is checked.
        assertTrue(Robolectric.buildActivity(AgreementActivity.class).setup().get().findViewById(R.id.ab_title).isShown());
    }
}
