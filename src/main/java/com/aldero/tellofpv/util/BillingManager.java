/*
 * Handles buying and restoring an in-app item through the billing client library and turns the
 * outcome into a stored entitlement expiry plus user messages. Each public action runs inside
 * withConnection, which reuses a connected client or builds a new one and runs the action from its
 * connection callback. Purchase lists from the listener and from restorePurchase pass through
 * handlePurchase. For the "vgps" item, handlePurchase calls applyEntitlement, which writes an
 * expiry into screen settings and refreshes MainActivity. Result codes not treated as success
 * become a message shown through Util.showMessage.
 */
package com.aldero.tellofpv.util;

import android.os.Bundle;

import com.android.billingclient.api.f;
import com.android.billingclient.api.h;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BillingManager implements n {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Set to true only in the connection callback a(h) and to false in a().
     */
    private boolean connected = false;
    private com.android.billingclient.api.d billingClient;

    /**
     * A new client is built when there is none, when billingClient.a() returns false, or when the
     * flag is false. In that case the action runs from the a(h) callback rather than directly. If
     * that callback never arrives, the action is dropped, and the next call builds a client again.
     */
    private void withConnection(final Runnable action) {
        if (billingClient == null || !billingClient.a() || !connected) {
            connected = false;
            billingClient = com.android.billingclient.api.d.a(TelloApp.getInstance().getApplicationContext()).a().a(this).b();
            billingClient.a(new f() {
                @Override
                public void a(h result) {
                    connected = true;
                    action.run();
                }
                @Override
                public void a() {
                    connected = false;
                }
            });
        } else {
            action.run();
        }
    }

    /**
     * With yes, the expiry is set 7 days ahead: 1000 * 3600 * 24 * 7 = 604,800,000 ms, which still
     * fits in an int. Without yes, the stored time decides. A time of 0 grants a one-day grace
     * (86,400,000 ms) with a toast. A future time keeps the override. A past time only shows the
     * out-of-sync toast.
     */
    private void applyEntitlement(boolean yes) {
        if(yes) {
            Util.overrideExpiry();
            TelloApp.getInstance().getScreenSettings().saveCheckTime(System.currentTimeMillis() + 1000 * 3600 * 24 * 7);
        } else {
            long expiryMillis = TelloApp.getInstance().getScreenSettings().getLastCheckTime();
            if (expiryMillis == 0) {
                TelloApp.getInstance().getScreenSettings().saveCheckTime(System.currentTimeMillis() + 1000 * 3600 * 24);
                Util.overrideExpiry();
                Util.toastResource(R.string.bill_grace);
            } else if (expiryMillis >= System.currentTimeMillis()) {
                Util.overrideExpiry();
            } else {
                Util.toastResource(R.string.bill_outofsync);
            }
        }
        // The instanceof check skips the refresh when the current activity is null or is not
        // MainActivity.
        if (TelloApp.getInstance().getCurrentActivity() instanceof MainActivity) {
            ((MainActivity) TelloApp.getInstance().getCurrentActivity()).refreshGpsUi();
        }
    }

    /**
     * Runs only when item.d() is false. The parameters are built from item.b(), and the result
     * passed to the callback is not inspected.
     */
    private void acknowledgePurchase(l item) {
        if (!item.d()) {
            com.android.billingclient.api.a params = com.android.billingclient.api.a.c().a(item.b()).a();
            billingClient.a(params, new com.android.billingclient.api.b() {
                @Override
                public void a(h result) {
                }
            });
        }

    }

    /**
     * Purchases are handled only for code 0 with a non-null list. Code 7 calls
     * applyEntitlement(false), so it relies on the stored expiry instead of granting a new week.
     */
    @Override
    public void a(h result, List<l> list) {
        String msg = null;
        switch (result.a()) {
            case 0: // OK
                if(list!=null) {
                    for (l item : list) {
                        handlePurchase(item);
                    }
                }
                return;
            case -3: // service timeout
            case -1: // service disconnected
            case 2: // service unavailable
                msg = Util.formatResource(R.string.bill_unavailable, result.a());
                break;
            case 7: // item already owned
                applyEntitlement(false);
                return;
            case 1: // user canceled
                msg =  Util.formatResource(R.string.bill_cancelled);
                break;
            default:
                msg = Util.formatResource(R.string.bill_error, result.a());
                break;

        }
        // Every path that reaches this line has assigned msg in its case.
        Util.showMessage(msg);
    }

    /**
     * Only the "vgps" item is handled, compared case-insensitively. State 1 applies the
     * entitlement every time, which moves the expiry a week ahead again. The dialog,
     * acknowledgement and analytics event run only when item.d() is false, so restoring a purchase
     * with d() true shows nothing. State 2 gives a pending toast, and any other state an error.
     */
    void handlePurchase(l item) {
        if ("vgps".equalsIgnoreCase(item.a())) {
            if (item.c() == 1) {
                applyEntitlement(true);
                if (!item.d()) {
                    Util.showDialogRes(R.string.vgps, R.string.bill_thank);
                    acknowledgePurchase(item);
                    TelloApp.getInstance().getAnalytics().logEvent("vgps_add_perm_paid", Bundle.EMPTY);
                }
            } else if (item.c() == 2) {
                Util.toastResource(R.string.bill_pending);
            } else {
                Util.showMessage(Util.formatResource(R.string.bill_error, "PurchaseState " + item.c()));
            }
        }
    }

    /**
     * Reads the purchase list for "inapp" from billingClient.a and proceeds only on code 0.
     * Records must equal sku exactly, and handlePurchase then also requires "vgps".
     */
    public void restorePurchase(final String sku) {
        withConnection(new Runnable() {
            @Override
            public void run() {
                l.a purchaseResult = billingClient.a("inapp");
                if (purchaseResult.b() == 0) {
                    for (l record : purchaseResult.c()) {
                        if (sku.equals(record.a())) {
                            handlePurchase(record);
                        }
                    }
                }
            }
        });

    }

    /**
     * Works in two stages: first it queries details for the one sku, then it launches the flow for
     * the matching entry on the current activity. Code 6 from the details query counts as
     * "unavailable", while an unmatched sku asks the user to check for an app update.
     */
    public void launchPurchase(final String sku) {
        withConnection(new Runnable() {
            @Override
            public void run() {
                final List<String> idList = new ArrayList<>();
                idList.add(sku);
                p.a params = p.c();
                params.a(idList).a("inapp");

                billingClient.a(params.a(), new q() {
                    @Override
                    public void a(h billingResult, List<o> skuDetailsList) {
                        String msg = null;
                        switch (billingResult.a()) {
                            case 0: // OK
                                Object selectedItem = null;
                                for(o skuDetail:skuDetailsList) {
                                    if(sku.equals(skuDetail.a())) {
                                        selectedItem = skuDetail;
                                        break;
                                    }
                                }
                                if (selectedItem != null) {
                                    com.android.billingclient.api.g flow = com.android.billingclient.api.g.j().a((o) selectedItem).a();
                                    h flowResult = billingClient.a(TelloApp.getInstance().getCurrentActivity(), flow);
                                    switch (flowResult.a()) {
                                        case 0: // OK
                                            Util.toastResource(R.string.bill_starting);
                                            return;
                                        case -3: // service timeout
                                        case -1: // service disconnected
                                        case 2: // service unavailable
                                            msg = Util.formatResource(R.string.bill_unavailable, flowResult.a());
                                            break;
                                        case 7: // item already owned
                                            applyEntitlement(false);
                                            return;
                                        default:
                                            msg = Util.formatResource(R.string.bill_error, "launchBillingFlow: " + flowResult.a());
                                            break;
                                    }
                                } else {
                                    msg = Util.formatResource(R.string.bill_error, "Check for App Update!");
                                }
                                break;
                            case -3: // service timeout
                            case -1: // service disconnected
                            case 2: // service unavailable
                            case 6: // error
                                msg = Util.formatResource(R.string.bill_unavailable, billingResult.a());
                                break;
                            default:
                                msg = Util.formatResource(R.string.bill_error, "SKUDetails: " + billingResult.a());
                                break;
                        }
                        Util.showMessage(msg);

                    }
                });
            }
        });

    }

    /**
     * The "Consuming..." message appears before connecting. Only a successful result is reported,
     * and the callback's purchaseToken parameter shadows the method's.
     */
    public void consumePurchase(final String purchaseToken) {
        Util.showMessage("Consuming...");
        withConnection(new Runnable() {
            @Override
            public void run() {
                j consumeParams = j.c().a(purchaseToken).a();
                billingClient.a(consumeParams, new k() {
                    @Override
                    public void a(h result, String purchaseToken) {
                        if (result.a() == 0)
                            Util.showMessage("Consumed " + purchaseToken);

                    }
                });
            }
        });

    }
}
