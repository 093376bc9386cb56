/*
 * Drives the small potted plant on the desk of the room screen. fillGarden writes a Garden's three
 * cups, last waterer and water value into views found in HDApplication.roomFragmentActivity, then
 * starts a worker thread that posts an empty message every 1800000 ms (30 minutes) to a static
 * Handler. On each tick after the first, the handler lowers the shared static waterValue by one,
 * down to zero, and copies it into HDApplication.currentGarden. The static fields are shared by
 * fillGarden, the handler and the thread. setTheCupFull fills the first empty cup of the current
 * garden and saves the change through Data.
 */
package com.example.zb.hongdu.common;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.model.Garden;

public class DeskGarden {

    /**
     * Set to true by the first fillGarden call and never reset; after that, each fill interrupts
     * the previous timeThread before starting a new one.
     */
    private static boolean isThreadRunning = false;
    /**
     * Last watering date copied from the garden in fillGarden; while it is null,
     * setWaterValueWhenFill deducts no elapsed hours.
     */
    private static String waterDate = null;
    /**
     * Water percentage shown on the desk; setWaterValueWhenFill clamps it to at least 0, and the
     * handler only lowers it while it is above 0.
     */
    private static int waterValue;
    /**
     * The worker thread posts a message before its first sleep, so the first tick after a fill
     * only redraws the value and does not decrement it.
     */
    private static boolean isFirstHalfHour = true;
    private static Thread timeThread = null;



    //every half hour, set water value - 1
    private static Handler updateHandler = new UpdateGarden();
    /**
     * Looks up the views again on every tick, so it uses whichever room activity HDApplication
     * holds at that moment.
     */
    private static class UpdateGarden extends Handler {
        @Override
        public void handleMessage(Message msg) {
            TextView tvWaterValue = null;
            ImageView ivGardenLeaf = null;
            if (HDApplication.roomFragmentActivity != null) {
                tvWaterValue = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvWaterValue);
                ivGardenLeaf = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivGardenLeaf);
            }

            // If the water text view cannot be found, the whole tick is skipped, including the
            // decrement, so the value does not count down while that view is missing.
            if (tvWaterValue != null) {
                if (isFirstHalfHour) {
                    isFirstHalfHour = false;
                } else {
                    // Floor at zero: a value of 1 becomes 0, and later ticks leave it at 0.
                    if (waterValue > 0) {
                        waterValue --;
                        HDApplication.currentGarden.waterValue = waterValue;
                    }
                }
                tvWaterValue.setText(waterValue + "%");
                if (ivGardenLeaf != null) {
                    setGardenLeaf(ivGardenLeaf, waterValue);
                }
            }
        }
    };

    /**
     * Each thread posts a tick at once and then every 30 minutes; only an exception ends the loop,
     * and in practice that is the InterruptedException from sleep when fillGarden replaces the
     * thread.
     */
    private static Thread getANewThread() {
        return new Thread() {
            public void run() {
                try {
                    while (true) {
                        updateHandler.sendEmptyMessage(0);
                        Thread.sleep(1800000);// every half an hour, to set water value - 1
                    }
                } catch (Exception e) {
                    // interrupted: a newer thread takes over
                }
            }
        };
    }

    /**
     * Thresholds: 50 or more shows green, 1 to 49 shows yellow, and 0 or less shows grey. For
     * example, 50 gives green, 49 gives yellow and 0 gives grey.
     */
    private static void setGardenLeaf(ImageView ivGardenLeaf, int waterValue) {
        int leafRId = R.drawable.leaf_green;
        if (ivGardenLeaf != null) {
            if (waterValue < 50) {
                if (waterValue > 0) {
                    //set yellow
                    leafRId = R.drawable.leaf_yellow;
                } else {
                    //set grey
                    leafRId = R.drawable.leaf_grey;
                }
            }
            Glide.with(HDApplication.hdContext).load(leafRId).into(ivGardenLeaf);
        }
    }

    private static void setCupIcon(ImageView cup, boolean isFull) {
        if (isFull) {
            Glide.with(HDApplication.hdContext).load(R.drawable.cup_water).into(cup);
        } else {
            Glide.with(HDApplication.hdContext).load(R.drawable.cup_empty).into(cup);
        }
    }

    /**
     * fillGarden()功能:
     *      直接从garden取出相应的数据填充给书桌上的小盆栽
     * fillTime用来判断水分值waterValue此时的真实值，用lastWaterDate与fillTime之间间隔的小时数判断
     * 每隔1个小时，多扣2%的水份
     * @param garden
     * @param fillTime
     */
    public static void fillGarden(Garden garden, String fillTime) {
        // With no room activity nothing is bound, and the running timer thread is neither replaced
        // nor restarted.
        if (HDApplication.roomFragmentActivity != null) {
            HDApplication.numOfTouchLeaf = 0;
            ImageView ivGardenLeaf = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivGardenLeaf);

            ImageView ivCup1 = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivCup1);
            ImageView ivCup2 = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivCup2);
            ImageView ivCup3 = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivCup3);

            TextView tvWatererTip = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvWatererTip);
            ImageView ivWatererAvatar = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivWatererAvatar);

            TextView tvWaterValue = ((TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvWaterValue));
            TextView tvWaterDate = ((TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvWaterDate));

            setCupIcon(ivCup1, garden.isFullOfCup1);
            setCupIcon(ivCup2, garden.isFullOfCup2);
            setCupIcon(ivCup3, garden.isFullOfCup3);

            // A positive lastWatererId means someone has watered the plant; otherwise the tip and
            // the date show "无" and the avatar is cleared and hidden.
            if (garden.lastWatererId > 0) {
                tvWatererTip.setText("浇水人：");

                if (garden.lastWatererAvatar != null) {
                    Glide.with(HDApplication.hdContext).load(HDApplication.mainActivity.getString(R.string.url) + "Home/getAvatar?avatarName=" + garden.lastWatererAvatar)
                    .error(R.drawable.default_avatar).into(ivWatererAvatar);
                } else {
                    Glide.with(HDApplication.hdContext).load(R.drawable.default_avatar).into(ivWatererAvatar);
                }
                ivWatererAvatar.setVisibility(View.VISIBLE);
                tvWaterDate.setText(Miscellaneous.dateTimeTipTranslater(garden.lastWaterDate));
            } else {
                tvWatererTip.setText("浇水人：无");
                ivWatererAvatar.setImageResource(0);
                ivWatererAvatar.setVisibility(View.GONE);

                tvWaterDate.setText("无");
            }
            // waterDate must be set before setWaterValueWhenFill, which reads this static field
            // and not the garden.
            waterDate = garden.lastWaterDate;
            setWaterValueWhenFill(garden.waterValue, fillTime);

            tvWaterValue.setText(waterValue + "%");
            setGardenLeaf(ivGardenLeaf, waterValue);

            // Interrupting the old thread wakes it from sleep with an exception that ends its
            // loop, so only the new thread keeps posting ticks.
            if (isThreadRunning) {
                timeThread.interrupt();
            } else {
                isThreadRunning = true;
            }
            // the new thread's first tick only refreshes the freshly computed value
            isFirstHalfHour = true;
            timeThread = getANewThread();
            timeThread.start();
        }
    }

    /**
     * Shows the desk frame and hides the empty-bookcase tip.
     */
    static void showGarden() {
        if (HDApplication.roomFragmentActivity != null) {
            ((FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flDefaultDesk)).setVisibility(View.VISIBLE);
            ((FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flBookEmptyTip)).setVisibility(View.GONE);
        }
    }

    public static void hiddenGarden() {
        if (HDApplication.roomFragmentActivity != null) {
            ((FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flDefaultDesk)).setVisibility(View.GONE);
        }
    }

    /**
     * 书桌上的小盆栽，水分值=服务器上保存的水分值（水分是小盆栽的必要属性）
     * 在每次填满小盆栽时，取出浇水时间lastWaterDate，在fillTime与lastWaterDate之间，每隔1个小时
     * 小盆栽上的实际水分值就会少2%！！
     * @param waterValueAfterLastWater
     * @param fillTime
     */
    private static void setWaterValueWhenFill(int waterValueAfterLastWater, String fillTime) {
        // Worked example: a stored value of 60 with 5 hours elapsed gives 60 − 5 × 2 = 50; with 40
        // hours elapsed it gives −20, which is clamped to 0.
        waterValue = waterValueAfterLastWater;
        if (waterDate != null) {
            int noWaterHours = Miscellaneous.getDiffHoursToNow(fillTime, waterDate);
            // Zero or negative hours leave the stored value unchanged.
            if (noWaterHours > 0) {
                waterValue = waterValueAfterLastWater - noWaterHours * 2;// every hour, water value - 2
            }
            if (waterValue < 0) {
                waterValue = 0;
            }
            // currentGarden is only updated when a watering date exists; otherwise it keeps the
            // server's value.
            HDApplication.currentGarden.waterValue = waterValue;
        }
    }

    /**
     * 被回应时，置三个杯子之一（盆栽主人自己除外）。
     * 逻辑是：如果三个已经全部是点赞的话，则维持原状
     */
    public static void setTheCupFull() {

        // The garden's owner never fills a cup in their own garden.
        if (HDApplication.currentGarden.ownerId != Integer.valueOf(HDApplication.uid)) {

            boolean fillACup = false;

            // Fills cup 1, then cup 2, then cup 3; if all three are already full, nothing changes.
            if (! HDApplication.currentGarden.isFullOfCup1) {
                HDApplication.currentGarden.isFullOfCup1 = true;
                fillACup = true;
            } else if (! HDApplication.currentGarden.isFullOfCup2) {
                HDApplication.currentGarden.isFullOfCup2 = true;
                fillACup = true;
            } else if (! HDApplication.currentGarden.isFullOfCup3) {
                HDApplication.currentGarden.isFullOfCup3 = true;
                fillACup = true;
            }

            // Saves only when a cup actually changed, so full gardens cause no update.
            if (fillACup) {
                Data data = new Data();
                data.updateDeskGarden(false);
            }
        }
    }

}
