package com.example.zb.hongdu;

import com.example.zb.hongdu.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.example.zb.hongdu.AppHarness.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    @Test
    public void register() throws Exception {
        MainActivity a = launch();
        String phone = AppHarness.register(a);
        assertEquals("昵称: 读者" + phone.substring(7), text(a, R.id.tvYourNickname));
    }
}
