/*
 * Fetches the user's uncompleted taxi orders with one GET request and, on success, moves the
 * calling screen to wherever those orders need attention. When instead_call is 0, the first
 * order's state picks a wait, in-progress or order-detail screen. When it is 1, the order count
 * and the number of pending_pay orders pick between a badge, an in-progress dialog and an
 * unpaid-order dialog. CarHomeActivity callers are finished after navigating. MainActivityKT
 * callers read and clear the shared MainActivityKT.Companion firstRun flag, so guarded navigation
 * happens at most once while it stays false. Request errors produce no reaction.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.car.bean.UnCompleteOrderResult;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class UncompleteOrderChecker {

    /**
     * The activity is both the dialog owner for the request and the Intent context, and it is
     * captured by the callbacks, so it must still be usable when the response arrives.
     */
    public static void checkUncompleteOrder(final BaseActivity activity) {
        // The tag combines the caller's simple class name with a fixed suffix, so requests from
        // different screens get different tags.
        GetRequest<ResultResponse<UnCompleteOrderResult>> request = (GetRequest<ResultResponse<UnCompleteOrderResult>>)
                RequestFactory.get(ApiUrls.allTaxisUncompletedUrl).tag(activity.getClass().getSimpleName() + "_uncomplate_order");
        // DialogCallback receives the activity and an empty string; all routing happens in
        // onSuccess, once the body is parsed.
        request.execute(new DialogCallback<ResultResponse<UnCompleteOrderResult>>(activity, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<UnCompleteOrderResult>> response) {
                UnCompleteOrderResult unCompleteResult = response.body().data;
                // Single-order mode: every branch below reads only orders.get(0), so later orders
                // are ignored here.
                if (unCompleteResult != null && unCompleteResult.instead_call == 0) {
                    // pending orders open CarWaitActivity; other states are tested in the
                    // following else-if branches.
                    if ("pending".equals(unCompleteResult.orders.get(0).state)) {
                        if (activity instanceof CarHomeActivity) {
                            Intent result = new Intent(activity, CarWaitActivity.class);
                            // A non-empty call_together_no is sent as order_no instead of the
                            // order's own no.
                            if (StringUtils.isEmpty(unCompleteResult.orders.get(0).call_together_no)) {
                                result.putExtra("order_no", unCompleteResult.orders.get(0).no);
                            } else {
                                result.putExtra("order_no", unCompleteResult.orders.get(0).call_together_no);
                            }
                            activity.startActivity(result);
                            // The home screen is closed so that back navigation from the wait
                            // screen does not return to it.
                            activity.finish();
                        } else if (activity instanceof MainActivityKT) {
                            // firstRun is cleared before starting the screen, so a later check
                            // from MainActivityKT skips this redirect while the flag stays false.
                            if (MainActivityKT.Companion.getFirstRun()) {
                                MainActivityKT.Companion.setFirstRun(false);
                                Intent result = new Intent(activity, CarWaitActivity.class);
                                if (StringUtils.isEmpty(unCompleteResult.orders.get(0).call_together_no)) {
                                    result.putExtra("order_no", unCompleteResult.orders.get(0).no);
                                } else {
                                    result.putExtra("order_no", unCompleteResult.orders.get(0).call_together_no);
                                }
                                activity.startActivity(result);
                            }
                        }
                    } else if ("waiting".equals(unCompleteResult.orders.get(0).state) || "arrived".equals(unCompleteResult.orders.get(0).state) || "processing".equals(unCompleteResult.orders.get(0).state)) {
                        // waiting, arrived and processing all go to the same in-progress screen,
                        // using the order's own no and never call_together_no.
                        if (activity instanceof CarHomeActivity) {
                            Intent result = new Intent(activity, CarProcessActivity.class);
                            result.putExtra("order_no", unCompleteResult.orders.get(0).no);
                            activity.startActivity(result);
                            activity.finish();
                        } else if (activity instanceof MainActivityKT) {
                            if (MainActivityKT.Companion.getFirstRun()) {
                                MainActivityKT.Companion.setFirstRun(false);
                                Intent result = new Intent(activity, CarProcessActivity.class);
                                result.putExtra("order_no", unCompleteResult.orders.get(0).no);
                                activity.startActivity(result);
                            }
                        }
                    } else if ("pending_pay".equals(unCompleteResult.orders.get(0).state)) {
                        if (activity instanceof CarHomeActivity) {
                            Intent result = new Intent(activity, CarOrderDetailActivityKT.class);
                            result.putExtra("order_no", unCompleteResult.orders.get(0).no);
                            activity.startActivity(result);
                            activity.finish();
                        } else if (activity instanceof MainActivityKT) {
                            // For source "dida" the dialog is gated by firstRun; for any other
                            // source it is shown on every check.
                            if("dida".equals(unCompleteResult.orders.get(0).source)){
                                if (MainActivityKT.Companion.getFirstRun()) {
                                    MainActivityKT.Companion.setFirstRun(false);
                                    showUnpaidOrderDialog(activity, unCompleteResult.orders.get(0).no, "您有用车订单未支付，为了不影响你的后续使用请及时支付");

                                }
                            }else{
                                showUnpaidOrderDialog(activity, unCompleteResult.orders.get(0).no, "您有用车订单未支付，为了不影响你的后续使用请及时支付");
                            }
                        }
                    }
                } else if (unCompleteResult != null && unCompleteResult.instead_call == 1) {
                    // Multi-order mode: with five or more orders, the dialog gets an empty order
                    // number, so its button opens the order list instead of a single detail page.
                    if (unCompleteResult.orders.size() >= 5) {
                        if (activity instanceof MainActivityKT) {
                                 if("dida".equals(unCompleteResult.orders.get(0).source)){
                                if (MainActivityKT.Companion.getFirstRun()) {
                                    MainActivityKT.Companion.setFirstRun(false);
                                    showUnpaidOrderDialog(activity, "", "您有用车订单未支付，为了不影响你的后续使用请及时支付");
                                }
                            }
                        } else if (activity instanceof CarHomeActivity) {
                            ((CarHomeActivity)activity).countView.setVisibility(View.VISIBLE);
                            ((CarHomeActivity)activity).countView.setText("" + unCompleteResult.orders.size());
                            // The badge shows the total order count, not only the unpaid ones.
                            showUnpaidOrderDialog(activity, "", "您有用车订单未支付，为了不影响你的后续使用请及时支付");
                        }
                    } else {
                        // Counts pending_pay orders so that in-progress-only lists are told apart
                        // from lists holding unpaid ones.
                        int count = 0;
                        for (int i = 0; i < unCompleteResult.orders.size(); i++) {
                            if ("pending_pay".equals(unCompleteResult.orders.get(i).state)) {
                                count ++;
                            }
                        }

                        // No unpaid orders: the home screen shows the count and an in-progress
                        // dialog, while MainActivityKT shows the unpaid dialog only for a "dida"
                        // first order on first run.
                        if (count == 0) {
                            if (activity instanceof CarHomeActivity) {
                                ((CarHomeActivity)activity).countView.setVisibility(View.VISIBLE);
                                ((CarHomeActivity)activity).countView.setText("" + unCompleteResult.orders.size());
                                ((CarHomeActivity)activity).showUncompleteOrderDialog("您有行程正在进行中", "", "");
                            } else if (activity instanceof MainActivityKT) {
                                if("dida".equals(unCompleteResult.orders.get(0).source)){
                                if (MainActivityKT.Companion.getFirstRun()) {
                                    MainActivityKT.Companion.setFirstRun(false);
                                    showUnpaidOrderDialog(activity, "", "您有用车订单未支付，为了不影响你的后续使用请及时支付");
                                }
                            }
                            }
                        } else {
                            // An order number is passed only when exactly one order exists. For
                            // example, 3 orders with 1 pending_pay leave id empty, so the dialog
                            // button opens CarOrderListActivityKT.
                            String id = "";
                            if (unCompleteResult.orders.size() == 1) {
                                id = unCompleteResult.orders.get(0).no;
                            }
                            if (activity instanceof CarHomeActivity) {
                                ((CarHomeActivity)activity).countView.setVisibility(View.VISIBLE);
                                ((CarHomeActivity)activity).countView.setText("" + unCompleteResult.orders.size());
                                showUnpaidOrderDialog(activity, id, "您有用车订单未支付，为了不影响你的后续使用请及时支付");
                            } else if (activity instanceof MainActivityKT) {
                                if("dida".equals(unCompleteResult.orders.get(0).source)){
                                if (MainActivityKT.Companion.getFirstRun()) {
                                    MainActivityKT.Companion.setFirstRun(false);
                                    showUnpaidOrderDialog(activity, id, "您有用车订单未支付，为了不影响你的后续使用请及时支付");
                                }
                            }else{   showUnpaidOrderDialog(activity, id, "您有用车订单未支付，为了不影响你的后续使用请及时支付");
                            }
                        }
                        }

                    }
                }
            }

            // Failures are swallowed, and the caller stays on its current screen.
            @Override
            public void onError(HttpResponse<ResultResponse<UnCompleteOrderResult>> response) {

            }
        });
    }


    /**
     * Shows a blocking tip dialog whose single button navigates. A non-empty orderNo opens that
     * order's detail page, and an empty one opens the order list. The two false flags and empty
     * strings are passed straight to DialogUtils.showDialog.
     */
    private static void showUnpaidOrderDialog(final BaseActivity activity, final String orderNo, String content) {
        DialogUtils.showDialog(activity, R.mipmap.car_icon_pay_tip_clock, "", content, "", false, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the click to the GrowingIO agent before the dialog's own
                        // handling.
                        VdsAgent.onClick(this, dialog, which);
                        dialog.dismiss();
                        // Both null and empty orderNo fall through to the order list, as
                        // StringUtils.isNotEmpty decides.
                        if (StringUtils.isNotEmpty(orderNo)) {
                            Intent intent = new Intent(activity, CarOrderDetailActivityKT.class);
                            intent.putExtra("order_no", orderNo);
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, CarOrderListActivityKT.class);
                            activity.startActivity(intent);

                        }
                        // Only the home screen is finished, matching the direct-navigation
                        // branches above; MainActivityKT stays in the back stack.
                        if (activity instanceof CarHomeActivity) {
                            activity.finish();
                        }
                    }
                });
    }

}
