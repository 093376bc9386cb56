/*
 * Robolectric tests of the garden shown in a reader's room, run with two readers in one app: an
 * owner and a visitor who touches the owner's leaf three times. They check that this fills only
 * the owner's first cup and leaves a type-12 message from the visitor. They also check that
 * watering with that cup names the visitor as waterer, leaves a type-13 message and links the
 * waterer's avatar to the visitor's room.
 */
package com.example.zb.hongdu;

import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.model.Garden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.example.zb.hongdu.AppHarness.*;
import static com.example.zb.hongdu.VisitSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GardenTest {

    /** Touches the leaf of the plant shown three times. */
    private static void touchLeafThrice(MainActivity a) {
        tap(a, R.id.ivGardenLeaf);
        // Each touch changes the tip, so the count is checked after every tap.
        assertEquals("一摸", text(a, R.id.tvLeafTouchTip));
        tap(a, R.id.ivGardenLeaf);
        assertEquals("二摸", text(a, R.id.tvLeafTouchTip));
        tap(a, R.id.ivGardenLeaf);
        assertEquals("三摸", text(a, R.id.tvLeafTouchTip));
    }

    /** The owner, then a visitor in the owner's room who has touched the leaf three times. */
    private static Reader ownerWithACupFilledByAVisitor(MainActivity a) {
        Reader owner = reader(a);
        logout(a);
        reader(a);
        RoomSteps.openMyRoom(a);
        visitFromUserList(a, owner);
        touchLeafThrice(a);
        // Lets the requests the touches sent finish before the test switches readers.
        RoomSteps.settle();
        return owner;
    }

    private static boolean hasMessage(int type, Reader from) {
        // Matched by type and sender id in the messages the app holds.
        return HDApplication.msgsList.stream().anyMatch(m -> m.msgType == type && m.heId == from.id());
    }

    @Test
    public void aVisitorsThirdLeafTouchFillsTheOwnersCup() throws Exception {
        MainActivity a = launch();
        Reader owner = ownerWithACupFilledByAVisitor(a);
        Reader visitor = me();

        become(a, owner);
        Garden mine = HDApplication.currentGarden;
        assertTrue(mine.isFullOfCup1);
        assertFalse(mine.isFullOfCup2);
        assertTrue(hasMessage(12, visitor));

        // The owner touching their own leaf three times does not fill the second cup.
        touchLeafThrice(a);
        RoomSteps.settle();
        assertFalse(HDApplication.currentGarden.isFullOfCup2);
    }

    @Test
    public void wateringWithAFullCupNamesTheWatererInTheOwnersRoom() throws Exception {
        MainActivity a = launch();
        Reader owner = ownerWithACupFilledByAVisitor(a);
        Reader visitor = me();
        tap(a, R.id.ivCup1);
        RoomSteps.settle();
        assertEquals("浇水人：", text(a, R.id.tvWatererTip));

        become(a, owner);
        assertEquals("浇水人：", text(a, R.id.tvWatererTip));
        assertEquals(visitor.nickname, HDApplication.currentGarden.lastWatererNickname);
        assertTrue(hasMessage(13, visitor));

        tap(a, R.id.ivCup1);
        // The watering emptied the cup, so the owner finds it empty.
        waitForToast("杯子是空的");
        tap(a, R.id.ivWatererAvatar);
        waitForRoomOf(visitor);
        assertEquals(visitor.nickname + " 的书橱", text(a, R.id.tvTitleOfBookcase));
    }
}
