package velvovan.pdfpageeditor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import velvovan.filemanagment.preferences.PdfPreferences;
import velvovan.pdfpageeditor.util.IabHelper;
import velvovan.pdfpageeditor.util.IabResult;
import velvovan.pdfpageeditor.util.Inventory;
import velvovan.pdfpageeditor.util.Purchase;

import java.util.Collections;

/**
 * Base of the screens that sell the gold version. It sets up the billing helper on create, and
 * only the store sets the gold flag: from its record of what is owned, or from a finished purchase.
 */
public abstract class PurchaseActivity extends AppCompatActivity {
    static final String SKU_GOLD = "pdf_gold_version";
    static final int RC_REQUEST = 10002; // arbitrary request code for the purchase UI
    /**
     * Null once the activity is destroyed, so late billing callbacks do nothing.
     */
    protected IabHelper mHelper;

    protected final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null) return;
            if (result.isFailure()) {
                complain(getString(R.string.billing_purchase_failed));
            } else if (purchase != null && SKU_GOLD.equals(purchase.getSku())) {
                PdfPreferences.newInstance(PurchaseActivity.this).setGoldApp(true);
            }
        }
    };

    /**
     * The store's answer reaches getPrices: the inventory, or null when the store cannot answer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new IabHelper(this);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (mHelper == null) return;
                if (result.isFailure()) {
                    getPrices(null);
                    return;
                }
                mHelper.queryInventoryAsync(true, Collections.singletonList(SKU_GOLD),
                        new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult queryResult, Inventory inventory) {
                                if (mHelper == null) return;
                                if (queryResult.isFailure()) {
                                    getPrices(null);
                                    return;
                                }
                                PdfPreferences.newInstance(PurchaseActivity.this)
                                        .setGoldApp(inventory.hasPurchase(SKU_GOLD));
                                getPrices(inventory);
                            }
                        });
            }
        });
    }

    /**
     * Screens that show the price override this. The inventory is null when the store could not
     * answer.
     */
    public void getPrices(Inventory inventory) {
    }

    /**
     * The message shows "-" for the price until getPrices sets it.
     */
    public AlertDialog createPngFeaturePurchaseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.locked_page_move, "-"))
                .setPositiveButton(R.string.billing_buy_gold, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startPurchaseFlow();
                    }
                })
                .setNegativeButton(R.string.cancel_label, null);
        return builder.create();
    }

    public void startPurchaseFlow() {
        onStartPurchase(SKU_GOLD);
    }

    /**
     * An IllegalStateException from the billing helper is reported as a network error.
     */
    public void onStartPurchase(String skuID) {
        try {
            mHelper.launchPurchaseFlow(this, skuID, RC_REQUEST, mPurchaseFinishedListener,
                    getString(R.string.app_status));
        } catch (IllegalStateException e) {
            complain(getString(R.string.error_network));
        }
    }

    public void complain(String message) {
        DialogBuilder.showError(this, message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
}
