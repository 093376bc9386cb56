/*
 * Shows two vertical lists: the user's favorites and all other users. Each list follows the same
 * steps in order. The shared list in HDApplication is cleared, the RecyclerView is published to
 * HDApplication, an adapter is attached, and only then is the Data request started with the
 * current uid. The favorites list is handled first, then the user list.
 */
package com.example.zb.hongdu.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.adapter.FavoritesAdapter;
import com.example.zb.hongdu.adapter.UserListAdapter;
import com.example.zb.hongdu.common.Data;

public class FavoritesFragment extends Fragment {


    public FavoritesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        // Emptied on each view creation, so a rebuilt view does not show entries from before.
        HDApplication.favorites.clear();

        RecyclerView rvFav = (RecyclerView) view.findViewById(R.id.rvAllFavorites);
        // Published so code outside this fragment can reach the list view after data arrives.
        HDApplication.favoritesRV = rvFav;
        LinearLayoutManager llm = new LinearLayoutManager(HDApplication.hdContext, LinearLayoutManager.VERTICAL, false);
        rvFav.setLayoutManager(llm);

        FavoritesAdapter fa = new FavoritesAdapter();
        rvFav.setAdapter(fa);

        tryToGetAllFavs();

        HDApplication.usersAll.clear();

        RecyclerView rvUser = (RecyclerView)view.findViewById(R.id.rvAllUsers);
        HDApplication.userListRV = rvUser;
        LinearLayoutManager llm2 = new LinearLayoutManager(HDApplication.hdContext, LinearLayoutManager.VERTICAL, false);
        rvUser.setLayoutManager(llm2);

        UserListAdapter ula = new UserListAdapter();
        rvUser.setAdapter(ula);

        tryToGetAllUsers();

        return view;
    }

    /**
     * HDApplication.uid is passed as is; MainActivity shows this tab only after
     * CheckLogin.hasLogined(), so it is normally set here.
     */
    private void tryToGetAllUsers() {
        Data data = new Data();
        data.getAllUsersExceptMe(HDApplication.uid);
    }

    private void tryToGetAllFavs() {
        Data data = new Data();
        data.getAllFavs(HDApplication.uid);
    }


}
