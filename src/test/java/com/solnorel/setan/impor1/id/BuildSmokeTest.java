package com.solnorel.setan.impor1.id;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void sectionsAreListed() {
        assertEquals(9, RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.sections).length);
    }
}
