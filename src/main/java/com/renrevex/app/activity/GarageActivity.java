/*
 * Shows the current bike's garage page: its icon, name and total distance, the result of a stored
 * or a fresh self-check, and buttons for the self-check, bike info, renaming and unbinding.
 * onCreate binds the views and subscribes to events for distance, error codes and connection
 * changes. It then fills the page from the launching Intent and from CheckResultBiz. A self-check
 * sends a start event and runs a five-second progress animation, then reads whatever codes the
 * error-code subscription has stored in bikeCheckErrorCodes by then. Each button's view tag holds
 * the Boolean connection state that the click handlers read, and renaming and unbinding change
 * local data only after the server succeeds.
 */
package com.renrevex.app.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.selrerix.helper.DensityUtil;
import com.selrerix.helper.Tool;
import com.selrerix.helper.view.SpannableText;
import com.zenvovia.ble.BleStatusOperator;
import com.renrevex.app.R;
import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.biz.CheckResultBiz;
import com.renrevex.app.http.HttpClient;
import com.renrevex.app.http.JsonHttpResponse;
import com.renrevex.app.http.Par;
import com.renrevex.app.module.db.DbBike;
import com.renrevex.app.rxjava.Events;
import com.renrevex.app.rxjava.event.BleInstantData;
import com.renrevex.app.utils.RidingState;
import com.renrevex.app.utils.UnitUtil;
import com.renrevex.app.view.BikeCheckProcessView;

import java.util.List;

import li.xiangyang.android.midialog.InputDialog;
import li.xiangyang.android.midialog.ProgressDialog;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class GarageActivity extends BaseActivity {

    @BindView(R.id.progressCheck)
    BikeCheckProcessView processCheck;

    @BindView(R.id.tv_bike_distance)
    TextView tvBikeDistance;

    @BindView(R.id.llCheckAllGood)
    View vCheckAllGood;

    @BindView(R.id.llCheckErrors)
    View vCheckErrors;

    @BindView(R.id.txtBikeError)
    TextView txtBikeError;

    @BindView(R.id.txtName)
    TextView mTxtName;

    @BindView(R.id.tv_check_bike)
    View btnCheckBike;

    @BindView(R.id.btnBikeInfo)
    View btnBikeInfo;

    @BindView(R.id.iv_bike)
    ImageView imgBike;

    private Logger log = Logger.getLogger(GarageActivity.class);

    /**
     * Latest error codes from the bike. startBikeCheck resets it to null so that onAnimationEnd
     * can tell whether an event arrived during that check.
     */
    List<BleStatusOperator.ErrorCode> bikeCheckErrorCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garage);
        ButterKnife.bind(this);

        imgBike.setImageResource(BikeBiz.getCurrentBikeIcon());
        mTxtName.setText(BikeBiz.getCurrentBike().getName());

        // Distances arrive as Integer and widen to float for updateDistance. observeOn moves them
        // to the main thread because they change a TextView.
        addSubscription(Events.CURRENT_BIKE_TOTAL_DISTANCE_CHANGE.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer totalDistance) {
                        updateDistance(totalDistance);
                    }
                }));

        // Only stores the list. It is shown when a running check's animation ends, not when the
        // event arrives.
        addSubscription(Events.BLE_BIKE_GOT_ERROR_CODES.subscribe(new Action1<List<BleStatusOperator.ErrorCode>>() {
            @Override
            public void call(List<BleStatusOperator.ErrorCode> errorCodes) {
                bikeCheckErrorCodes = errorCodes;
            }
        }));

        // Connect and disconnect always toggle both buttons together, so their tags stay in step.
        // onAnimationEnd relies on the bike info tag to reflect the current connection.
        addSubscription(Events.CURRENT_BIKE_CONNECTED.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BleInstantData>() {
            @Override
            public void call(BleInstantData bleInstantData) {
                updateBikeCheckButton(true);
                updateBikeInfoButton(true);
            }
        }));

        addSubscription(Events.CURRENT_BIKE_DISCONNECTED.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                updateBikeInfoButton(false);
                updateBikeCheckButton(false);
            }
        }));

        Intent intent = getIntent();
        // A float extra named total_distance takes priority over the stored bike's total. hasExtra
        // is checked first, so an absent extra falls back to the database value instead of 0.
        float distance = intent.hasExtra("total_distance") ? intent.getFloatExtra("total_distance", 0) : BikeBiz.getCurrentBike().getTotal_distance();
        updateDistance(distance);

        // 初次进入该页的时候检查是否有错误
        if (CheckResultBiz.hasError()) {
            // The stored errors are raw bytes that parseErrorCode turns into a list. The errors
            // view appears only when at least one code parses; for example, three codes give the
            // issues_found text formatted with 3.
            byte[] errors = CheckResultBiz.getResult().getErrors();
            if (errors != null) {
                List<BleStatusOperator.ErrorCode> errorCodes = BleStatusOperator.parseErrorCode(errors);
                if (errorCodes.size() > 0) {
                    vCheckErrors.setVisibility(View.VISIBLE);
                    txtBikeError.setText(String.format(getString(R.string.issues_found), errorCodes.size()));
                }

            }
        }

        // A missing connected extra counts as disconnected. This call also sets both tags before
        // any click can arrive, so the handlers' casts always find a Boolean.
        boolean connected = intent.getBooleanExtra("connected", false);
        updateBikeInfoButton(connected);
        updateBikeCheckButton(connected);
    }

    /**
     * Builds a centred two-part label: the rounded number in orange, then the unit in translucent
     * white. When isMile() is true, the kilometre value is converted by UnitUtil.km_mile before it
     * is formatted. Both fonts are loaded from assets on every call.
     */
    void updateDistance(float distance) {
        Typeface facenum = Typeface.createFromAsset(getAssets(), "font/DINCondensedBold.ttf");
        Typeface faceunit = Typeface.createFromAsset(getAssets(), "font/DIN Alternate Bold.ttf");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String unit = isMile() ? " mi" : " km";
        // %.0f rounds half up, so in km mode 12.5 prints as 13 and 12.4 as 12.
        String numstring = String.format("%.0f", isMile() ? UnitUtil.km_mile(distance) : distance);

        SpannableText xlicheng = new SpannableText(numstring).setColor(Color.parseColor("#FF6A00"))
                .setTextSize(DensityUtil.dip2px(16.4f)).setTypeFace(faceunit);
        SpannableText unittext = new SpannableText(unit).setColor(Color.parseColor("#4DFFFFFF"))
                .setTypeFace(facenum).setTextSize(DensityUtil.dip2px(16.7f));
        builder.append(xlicheng).append(unittext);
        // The alignment span covers the whole builder, so the number and the unit are centred as
        // one paragraph.
        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0,
                builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        tvBikeDistance.setText(builder);
    }

    /**
     * Shared handler for the check and unbind buttons, which are told apart by view id.
     */
    @OnClick({R.id.tv_check_bike, R.id.tv_disconnect_bike})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_check_bike:
                // The tag holds the last connection state set by updateBikeCheckButton. A press
                // while disconnected only shows a toast and re-applies the dimmed alpha.
                Boolean connected = (Boolean) btnCheckBike.getTag();
                if (!connected) {
                    toast(getString(R.string.need_bike_connected));
                    btnCheckBike.setAlpha(.5f);
                } else {
                    // A check is refused while statistics are downloading, because the download
                    // state is tested before startBikeCheck.
                    if (RidingState.isDownloadingStatistics()) {
                        toast(getString(R.string.sync_now_retry_later));
                    } else {
                        startBikeCheck();
                    }
                }
                break;
            case R.id.tv_disconnect_bike:

                // Unbinding is refused while statistics are downloading or a self-check is
                // running. The download test comes first, so its message wins when both hold.
                if (RidingState.isDownloadingStatistics()) {
                    toast(getString(R.string.sync_now_retry_later));
                } else if (RidingState.isBikeChecking()) {
                    toast(getString(R.string.selftest_now_retry_later));
                } else
                    unbindBike();
                break;
        }
    }

    /**
     * Posts the bike's server id to the delete endpoint behind a progress dialog. Local deletion
     * runs only after the server succeeds. On failure, the server's message field is shown when
     * present; otherwise a network message is shown.
     */
    private void unbindBike() {
        final ProgressDialog dialog = new ProgressDialog(this, getString(R.string.unbinding));
        dialog.show();
        HttpClient.post(this, "bike/delete.api", new JsonHttpResponse() {
            @Override
            public void onSuccess(JSONObject json) {
                deleteLocalBike();
                dialog.dismiss();
            }

            @Override
            public void onFailure(Throwable e, int statusCode, JSONObject errorResponse) {
                super.onFailure(e);
                dialog.dismiss();
                if (errorResponse != null && errorResponse.has("message")) {
                    toast(errorResponse.optString("message"));
                } else {
                    toast(getString(R.string.fail_please_check_network));
                }
            }
        }, new Par("id", BikeBiz.getCurrentBike().getServerId()));
    }

    @OnClick(R.id.llCheckErrors)
    void clickErrors() {
        // 跳转到错误详情页
        startActivity(new Intent(this, CheckResultActivity.class));
    }

    @OnClick(R.id.llEditName)
    void clickName() {
        // The dialog is pre-filled with the current name. onDone passes the text to
        // changeNickname, and cancelling changes nothing.
        final InputDialog dialog = new InputDialog(this, new InputDialog.IListener() {
            @Override
            public void onDone(InputDialog dialog, String txt) {
                changeNickname(txt);
            }

            @Override
            public void onCancel() {

            }
        }, getString(R.string.nickname), BikeBiz.getCurrentBike().getName(), "");
        dialog.setCloseManually(false);
        dialog.show();
    }

    /**
     * Uses the same gating as the check button, but reads the bike info button's own tag.
     */
    @OnClick(R.id.btnBikeInfo)
    void clickBikeInfo() {
        Boolean connected = (Boolean) btnBikeInfo.getTag();
        if (!connected) {
            toast(getString(R.string.need_bike_connected));
            btnBikeInfo.setAlpha(.5f);
        } else if (RidingState.isDownloadingStatistics()) {
            toast(getString(R.string.sync_now_retry_later));
        } else {
            startActivity(new Intent(this, BikeInfoActivity.class));
        }
    }

    private void changeNickname(final String name) {
        // Null or blank names are rejected before any request; for example, three spaces trim to
        // an empty string.
        if (name == null || name.trim().isEmpty()) {
            toast(getString(R.string.nickname_required));
        } else {
            final ProgressDialog dialog = new ProgressDialog(this, getString(R.string.progressing));
            dialog.show();
            HttpClient.post(GarageActivity.this, "bike/changename.api", new JsonHttpResponse() {

                @Override
                public void onSuccess(JSONObject json) {
                    super.onSuccess(json);
                    dialog.dismiss();
                    DbBike bike = BikeBiz.getCurrentBike();
                    // Uses the name returned by the server when the response has one, and the name
                    // that was sent otherwise. That name is saved to the local bike, shown, and
                    // broadcast to other subscribers.
                    String newName = json.optString("name", name);
                    bike.setName(newName);
                    bike.save();
                    mTxtName.setText(newName);
                    Events.CURRENT_BIKE_NAME_CHANGED.onNext(newName);
                    toast(getString(R.string.save_success));
                }

                @Override
                public void onFailure(Throwable t, String errorResponse) {
                    dialog.dismiss();
                    // Only an exact match of the server's error text with this fixed string
                    // selects the format hint. Any other failure text gives the generic message.
                    if ("长度:1 ~ 15".equals(errorResponse)) {
                        toast(getString(R.string.bike_nickname_format));
                    } else {
                        toast(getString(R.string.fail));
                    }
                }
            }, new Par("id", BikeBiz.getCurrentBikeId()), new Par("name", name));
        }
    }

    /**
     * Marks the check as running in RidingState, clears old codes, sends the start event and hides
     * earlier results before it animates.
     */
    private void startBikeCheck() {
        RidingState.setBikeChecking(true);
        bikeCheckErrorCodes = null;
        Events.BLE_START_BIKE_CHECK.onNext(null);
        processCheck.setVisibility(View.VISIBLE);
        vCheckErrors.setVisibility(View.GONE);
        vCheckAllGood.setVisibility(View.GONE);
        // Animates from 0 to 100 over 5000 ms with deceleration, so the bar moves fastest at
        // first. The percent comes only from the animator, not from the bike.
        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int animatedValue = (int) animator.getAnimatedValue();
                processCheck.setPercent(animatedValue);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The animation can end after the activity is destroyed. Returning early avoids
                // touching views, and onDestroy has already cleared the checking flag.
                if (isDestroyed()) return;
                RidingState.setBikeChecking(false);
                processCheck.setVisibility(View.GONE);
                // The bike info button's tag holds the connection state; a disconnect during the
                // check keeps the button off.
                updateBikeCheckButton((Boolean) btnBikeInfo.getTag());

                // Null means no error-code event has been received since this check started, and
                // that is reported as a failed self-test. An empty list means all good.
                if (bikeCheckErrorCodes != null) {
                    // A non-empty list shows the error count and logs the codes. An empty list
                    // shows the all-good view for three seconds. Both cases end in the success
                    // toast.
                    if (bikeCheckErrorCodes.size() > 0) {
                        vCheckErrors.setVisibility(View.VISIBLE);
                        log.error("车辆检测结果:" + bikeCheckErrorCodes);
                        txtBikeError.setText(String.format(getString(R.string.issues_found), bikeCheckErrorCodes.size()));
                    } else {
                        vCheckAllGood.setVisibility(View.VISIBLE);
                        vCheckAllGood.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                vCheckAllGood.setVisibility(View.GONE);
                            }
                        }, 3000);
                    }
                    Tool.toast(getString(R.string.selftest_success));
                } else {
                    Tool.toast(getString(R.string.selftest_fail));
                }
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(5000);
        animator.start();
        // Disables the button for the duration of the check. onAnimationEnd enables it again while
        // the bike is connected.
        updateBikeCheckButton(false);
    }

    @Override
    protected void onDestroy() {
        // Clears the checking flag so that a check cut short by leaving the page does not stay
        // marked as running in RidingState.
        RidingState.setBikeChecking(false);
        super.onDestroy();
    }

    /**
     * On success, announces the deletion and starts EmptyGarageActivity. NEW_TASK with CLEAR_TASK
     * removes every screen of the current task, including this one. It then sets result code 1024
     * and finishes.
     */
    private void deleteLocalBike() {
        if (!BikeBiz.deleteCurrentBike()) {
            Toast.makeText(this, getString(R.string.fail_to_delete), Toast.LENGTH_SHORT).show();
        } else {
            Events.CURRENT_BIKE_DELETED.onNext(BikeBiz.getCurrentBikeId());
            Intent intent = new Intent(this, EmptyGarageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
            setResult(1024);
            finish();
        }
    }


    /**
     * 更新车辆检测按钮的可用状态
     */
    private void updateBikeCheckButton(boolean enable) {
        // The tag stores the state for onClick to read, and the alpha shows it: full when enabled,
        // half when disabled.
        btnCheckBike.setTag(enable);
        btnCheckBike.setAlpha(enable ? 1f : .5f);
    }

    private void updateBikeInfoButton(boolean enable) {
        // Same as updateBikeCheckButton, but for the info button. This tag also serves as the
        // connection state that onAnimationEnd reads.
        btnBikeInfo.setTag(enable);
        btnBikeInfo.setAlpha(enable ? 1f : .5f);
    }


}
