/*
 * Connects to the Play Billing library as soon as it is constructed and keeps the stored "ads
 * disabled" flag in line with the user's in-app purchases. On connect it reads the owned
 * purchases. If the flag is set while nothing is owned, it clears the flag; each owned purchase
 * then goes through handlePurchase. Purchases from the buy flow come back through
 * onPurchasesUpdated and take the same path. Every change to the flag goes through
 * AdsUtil.disableAds, and destroy must be called to close the connection.
 */
package ru.aldenix.radio05.util;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import ru.aldenix.radio05.R;
import ru.aldenix.radio05.activity.MainActivity;

/**
 * Управление отключением рекламы в приложении. Есть два варианта - отключить полностью, и подписка
 *
 */

public class BillingUtil implements PurchasesUpdatedListener {

	/**
	 * The activity is used as the billing context, as the host for the buy flow and for toasts.
	 */
	private final MainActivity activity;
	private BillingClient billingClient;


	public BillingUtil(MainActivity activity) {
		this.activity = activity;
		startSetup();
	}

	private void startSetup(){

		// This object is passed as the purchases listener, so results of launchBillingFlow arrive
		// in onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();

		//инициализация клиента GooglePlay
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Owned purchases are read only after a successful connect; on any other code the
				// flag is left as stored.
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
					billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, list) -> {

						// If the query returns no in-app purchases, a flag left set from earlier
						// is cleared.
						if(list.isEmpty() && AdsUtil.isAdsDisabled(activity)){
							AdsUtil.disableAds(activity, false);
						}

						for(Purchase purchase : list){
							handlePurchase(purchase);
						}
					});
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	public void launchPurchaseFlow(String mainSku, String subsSku){

		if(!billingClient.isReady()){
			MainUtil.showToast(activity, R.string.error_try_later, true);
			return;
		}

		//запрашиваем данные о товаре
		List<String> skuList = new ArrayList<>();
		skuList.add(mainSku);

		SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

		// Only the first SKU returned is used; an empty or null list means nothing is launched and
		// no message is shown.
		billingClient.querySkuDetailsAsync(builder.build(), (result, list) -> {
			if(list!=null && !list.isEmpty()) {
				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
				billingClient.launchBillingFlow(activity, billingFlowParams);
			}
		});
	}


	public void destroy(){
		// Closes the connection opened in startSetup.
		billingClient.endConnection();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Anything other than OK, cancel or already owned shows the generic "try later" toast.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// пользователь отменил покупку - ошибку не показываем
		} else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
			// товар уже куплен - ошибку не показываем
		} else {
			MainUtil.showToast(activity, R.string.error_try_later, true);
		}
	}

	/**
	 * Moves the flag in one direction per purchase. A purchase that is not yet PURCHASED, such as
	 * a pending one, clears it. A completed one for a known SKU sets it, acknowledging first if
	 * needed.
	 */
	private void handlePurchase(Purchase purchase) {

		//если покупка не завершена
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			if(AdsUtil.isAdsDisabled(activity)){
				AdsUtil.disableAds(activity, false);
			}
			return;
		}

		//если реклама уже отключена - ничего не делаем
		if(AdsUtil.isAdsDisabled(activity)){
			// An already set flag means the purchase needs no further work, including no
			// acknowledgement.
			return;
		}

		ArrayList<String> products = purchase.getSkus();

		for(String sku : products) {
			//для подписки и полного отключения
			switch (sku) {
				case "ads_disable_subscription":
				case "ads_disable":
					// An acknowledged purchase sets the flag at once. disableAds(true) then calls
					// loadAds, which removes the banner.
					if (purchase.isAcknowledged()) {
						AdsUtil.disableAds(activity, true);
						continue;
					}
					AcknowledgePurchaseParams acknowledgePurchaseParams =
							AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
					// An unacknowledged purchase sets the flag only after the acknowledgement
					// succeeds; on failure the flag stays off and an error toast is shown.
					billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {

						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							MainUtil.showToast(activity, "Реклама успешно отключена", true);

							AdsUtil.disableAds(activity, true);

						} else {

							MainUtil.showToast(activity, "Ошибка при отключении рекламы", true);
						}
					});
					// This break leaves only the switch, so the loop goes on to the next SKU of
					// the same purchase.
					break;
			}
		}
	}
}
