package com.evrirel.takeouthorseman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.evrirel.takeouthorseman.fragment.DeviceFragment;
import com.evrirel.takeouthorseman.fragment.HomeFragment;
import com.evrirel.takeouthorseman.fragment.OrderListFragment;
import com.evrirel.takeouthorseman.fragment.PersonFragment;
import com.evrirel.takeouthorseman.ui.MainActivity;

import org.junit.Test;

import java.util.List;

/** Job 5: the main screen's four tabs. */
public class MainScreenTest extends AppTest {

    @Test
    public void opensWithFourTabFragmentsHomeShown() throws Exception {
        signIn("13800000001", "张三");
        MainActivity main = open(MainActivity.class);
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        assertEquals(4, fragments.size());
        assertTrue(fragments.get(0) instanceof HomeFragment);
        assertTrue(fragments.get(1) instanceof DeviceFragment);
        assertTrue(fragments.get(2) instanceof OrderListFragment);
        assertTrue(fragments.get(3) instanceof PersonFragment);
        assertFalse(fragments.get(0).isHidden());
        for (int i = 1; i < 4; i++) {
            assertTrue(fragments.get(i).isHidden());
        }
    }
}
