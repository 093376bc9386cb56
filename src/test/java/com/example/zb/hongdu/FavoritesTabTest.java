/*
 * Robolectric tests that drive the favourites and messages tabs through MainActivity with the
 * AppHarness and MsgSteps helpers. The first test registers two readers in turn. As the second
 * reader, it finds the first in the list of everyone else, favourites them from their room and
 * follows the favourite back there. The second test checks the order the tabs unlock in: the room
 * tab first, and a login after.
 */
package com.example.zb.hongdu;

import com.example.zb.hongdu.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.example.zb.hongdu.AppHarness.*;
import static com.example.zb.hongdu.MsgSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTabTest {

    @Test
    public void favouritesTabListsMyFavouritesAndEveryoneElseAndLeadsToTheirRooms() throws Exception {
        MainActivity a = launch();
        register(a);
        String b = nickname(a);
        logout(a);
        register(a);
        String me = nickname(a);
        tap(a, R.id.tab_room);
        tap(a, R.id.tab_favorites);
        waitUntil("the empty favourites tip", () -> shown(a, R.id.tvEmptyFavsTip));
        waitUntil("everyone else", () -> positionOf(HDApplication.usersAll, b) >= 0);
        // -1: the logged-in reader is left out of the list of everyone else.
        assertEquals(-1, positionOf(HDApplication.usersAll, me));
        int at = positionOf(HDApplication.usersAll, b);
        // A reader just registered has no books yet.
        assertEquals("书橱中共有 0 本书", rowText(a, R.id.rvAllUsers, at, R.id.tvBooknum));

        visit(a, b);
        assertEquals("收藏", text(a, R.id.tvShoucang));
        tap(a, R.id.tvShoucang);
        waitForToast("收藏成功");

        tap(a, R.id.tab_favorites);
        waitUntil("my favourite listed", () -> shown(a, R.id.rvAllFavorites) && HDApplication.favorites.size() == 1);
        assertFalse(shown(a, R.id.tvEmptyFavsTip));
        assertEquals(b, rowText(a, R.id.rvAllFavorites, 0, R.id.tvUserNicknameInList));
        RoomSteps.item(a, R.id.rvAllFavorites, 0).performClick();
        waitUntil("the favourite's room", () -> (b + " 的书橱").equals(text(a, R.id.tvTitleOfBookcase)));
        // The same button now offers to undo the favourite.
        assertEquals("取消收藏", text(a, R.id.tvShoucang));
        assertTrue(shown(a, R.id.llOthersBookcaseToolbar));
    }

    @Test
    public void favouritesAndMessagesTabsNeedTheRoomTabOpenedAndALogin() throws Exception {
        MainActivity a = launch();
        tap(a, R.id.tab_favorites);
        waitForToast(a.getString(R.string.tip_of_tab_lock));
        register(a);
        tap(a, R.id.tab_messages);
        waitForToast(a.getString(R.string.tip_of_tab_lock));
        // A locked tab leaves the Me tab on screen.
        assertTrue(shown(a, R.id.meHome));

        tap(a, R.id.tab_room);
        logout(a);
        tap(a, R.id.tab_favorites);
        waitForToast(a.getString(R.string.no_login_tip));
        tap(a, R.id.tab_home);
        // The toast awaited next has the same text as the last one, so without the reset
        // waitForToast would pass on the old toast at once.
        ShadowToast.reset();
        tap(a, R.id.tab_messages);
        waitForToast(a.getString(R.string.no_login_tip));
    }
}
